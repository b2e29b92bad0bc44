/*
 * Shows one article, chosen by the "articleId" argument, as a Markdown page in a WebView. The
 * article comes either straight from service.getArticle in fetchArticle or later through
 * articleListener, and both paths end in showArticle. showArticle stores the article, sets the
 * title and renders the Markdown on a background thread. That thread fills a cached HTML template
 * styled from theme attributes and posts the page back to the view, where renderGeneration drops
 * any render that a newer showArticle call has overtaken. The WebView client hides the loading
 * view once a page shows and sends links to other hosts to an outside viewer.
 */
package su.zenlebex.client54_deliveio.foreground.authorized.mainMenu.articles;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.commonsware.cwac.anddown.AndDown;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.util2.AppUtils;
import app.util2.AssetReader;
import app.util2.LogUtils;
import app.util2.ThemeUtils;

import su.zenlebex.client54_deliveio.R;
import su.zenlebex.client54_deliveio.event.EventReceiver;
import su.zenlebex.client54_deliveio.foreground.BaseFragment;
import su.zenlebex.client54_deliveio.model.Article;
import su.zenlebex.client54_deliveio.service.ArticlesCallback;

public class ArticleFragment extends BaseFragment {
    View rootView;
    Integer articleId;
    Handler handler;
    ArticlesCallback.ArticlesCallbackStub articleListener;
    Article article;
    /**
     * Styled page template. The first buildHtml call fills it and every later article reuses it.
     */
    String htmlTemplate = null;
    /**
     * Each render in showArticle bumps this counter; a posted page loads only if its number is
     * still the latest.
     */
    int renderGeneration = 0;
    AndDown markdown = new AndDown();

    /**
     * Reads the CSS asset and swaps each {{key}} placeholder for a theme value, e.g. {{textSize}}
     * becomes the pixel string of baseFontSize. A blank asset yields an empty style, so {{style}}
     * is simply removed from the page.
     */
    private String buildStyle() {
        String template = AssetReader.readAsset("notifications.css", requireContext());
        if(AppUtils.isBlank(template)) {
            return "";
        }

        Map<String, String> replacementMap = new HashMap<>();
        replacementMap.put("textSize", ThemeUtils.getDimensionPxString(requireContext(), R.attr.baseFontSize));
        replacementMap.put("largeTextSize", ThemeUtils.getDimensionPxString(requireContext(), R.attr.largeFontSize));
        replacementMap.put("textColor", ThemeUtils.getHexColor(R.attr.baseFontColor));
        replacementMap.put("backColor", ThemeUtils.getHexColor(R.attr.backColor));
        replacementMap.put("linkColor", ThemeUtils.getHexColor(R.attr.primaryButtonBackground));
        replacementMap.put("linkActiveColor", ThemeUtils.getHexColor(R.attr.primaryButtonActiveBackground));

        for(Map.Entry<String, String> entry : replacementMap.entrySet()) {
            // replaceAll treats the key pattern as a regex, hence the escaped braces; every
            // occurrence of the placeholder is replaced.
            template = template.replaceAll("\\{\\{" + entry.getKey() + "\\}\\}", entry.getValue());
        }

        return template;
    }

    /**
     * requireContext throws IllegalStateException when the fragment is detached. That can only
     * happen while the template is not yet cached, and the render thread in showArticle catches
     * it.
     */
    private String buildHtml(String title, String text) {
        // The styled template is read once and cached
        if(htmlTemplate == null) {
            String template = AssetReader.readAsset("notifications.html", requireContext());
            htmlTemplate = template.replace("{{style}}", buildStyle());
        }

        String html = htmlTemplate;
        html = html.replace("{{body}}", text);

        if(title != null) {
            html = html.replace("{{title}}", title);
        }

        return html;
    }

    @Override
    protected void onServiceReady() {
        super.onServiceReady();
        try {
            service.registerArticleCallback(articleListener);
        } catch(RemoteException e) { e.printStackTrace(); }

        // Only a binding with no article held fetches; otherwise it just registers for pushed
        // updates.
        if(article == null) {
            fetchArticle();
        }
    }

    @Override
    protected void onServiceDisconnected() {
        super.onServiceDisconnected();

        // The service may already be gone here, and unregistering is then skipped.
        if(service != null) {
            try {
                service.unregisterArticleCallback(articleListener);
            } catch(RemoteException e) { e.printStackTrace(); }
        }
    }

    public void createListener() {
        // onArticleReceived hands the article to handler, so showArticle runs on the main looper;
        // list pushes are ignored here.
        articleListener = new ArticlesCallback.ArticlesCallbackStub() {
            @Override
            public void onArticlesLoaded(List articles) { }

            @Override
            public void onArticleReceived(Article receivedArticle) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showArticle(receivedArticle);
                    }
                });
            }
        };
    }

    /**
     * Does nothing until both an id and a bound service exist, so calls from onCreate,
     * onServiceReady, refresh and the state event only fetch once both are set. A null result
     * reaches showArticle, which clears article and leaves the view as it is. On a RemoteException
     * only the pull-to-refresh spinner is stopped.
     */
    protected void fetchArticle() {
        if(articleId == null || service == null) { return; }
        LogUtils.logDebug("ArticleFragment", String.format(Locale.US, "Fetching article #%d", articleId));

        try {
            showArticle(service.getArticle(articleId));
        } catch(RemoteException e) {
            e.printStackTrace();
            if(rootView != null) {
                ((SwipeRefreshLayout) rootView.findViewById(R.id.webViewWrapper)).setRefreshing(false);
            }
        }
    }

    protected void showArticle(Article article) {
        LogUtils.logDebug("ArticleFragment", String.format(Locale.US, "Loading article %s", article != null ? article.toJson().toString() : null));
        // The article is stored before the view check, so one arriving before onCreateView is kept
        // and shown from there.
        this.article = article;
        if(article == null || rootView == null) { return; }
        String text = article.getText();
        if(text != null) {
            // Turns the two-character sequence backslash-n into a real line break, so text sent as
            // a\nb is parsed as two lines.
            text = text.replace("\\n", "\n");
        }

        TextView titleView = (TextView) rootView.findViewById(R.id.titleTextView);
        titleView.setText(article.getTitle());

        WebView webView = (WebView) rootView.findViewById(R.id.webView);
        // A page still loading from an earlier article is stopped before the new one is set up.
        webView.stopLoading();

        // A null text shows the loading layout with the spinner; a later onArticleReceived with
        // text replaces it.
        if(text == null) {
            showLoading(true);
            LogUtils.logDebug("ArticleFragment", "Article text is null, waiting for article updated");
            return;
        }

        final String markdownText = text;
        // Example: two quick calls take generations 1 and 2; if the first thread finishes last,
        // its posted check sees 1 != 2 and skips the load.
        final int generation = ++renderGeneration;
        // Markdown is rendered off the main thread, the page is loaded back on the view's thread
        new Thread(() -> {
            String content = markdown.markdownToHtml(markdownText);
            final String html;
            try {
                html = buildHtml(article.getTitle(), content);
            } catch(IllegalStateException e) {
                // The fragment is no longer attached, so the page is not shown.
                return;
            }
            // The load is posted back to the main thread through the view, where renderGeneration
            // is also written.
            rootView.post(() -> {
                if(generation != renderGeneration) { return; }
                // Relative references in the page resolve against the assets folder, and this URL
                // is what the link handler compares hosts against.
                webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html; charset=utf-8", "utf-8", null);
                LogUtils.logDebug("ArticleFragment", "Article text shown");
            });
        }).start();
    }

    /**
     * Swaps between the WebView wrapper and loadingLayout and sets the spinner to match; rootView
     * must already be inflated.
     */
    protected void showLoading(boolean show) {
        final SwipeRefreshLayout webViewWrapper = (SwipeRefreshLayout) rootView.findViewById(R.id.webViewWrapper);
        webViewWrapper.setRefreshing(show);

        LinearLayout loadingLayout = (LinearLayout) rootView.findViewById(R.id.loadingLayout);
        if(show) {
            webViewWrapper.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.VISIBLE);
        } else {
            webViewWrapper.setVisibility(View.VISIBLE);
            loadingLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The spinner started here is stopped by showLoading(false) once a page shows, or by
     * fetchArticle on a RemoteException.
     */
    public void refresh() {
        final SwipeRefreshLayout webViewWrapper = (SwipeRefreshLayout) rootView.findViewById(R.id.webViewWrapper);
        webViewWrapper.setRefreshing(true);
        fetchArticle();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Created first, so both are set whenever onServiceReady registers the listener or the
        // listener posts.
        handler = new Handler(requireContext().getMainLooper());
        createListener();
        super.onCreate(savedInstanceState);

        Bundle extras = getArguments();
        // A missing argument gives id 0, so articleId is not null after this; the fetch below
        // returns early while no service is bound.
        articleId = extras.getInt("articleId", 0);

        fetchArticle();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_article, container, false);

        WebView webView = (WebView) rootView.findViewById(R.id.webView);
        webView.setBackgroundColor(Color.TRANSPARENT);

        webView.setVerticalScrollBarEnabled(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageCommitVisible(WebView view, String url) {
                showLoading(false);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                showLoading(false);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest url) {
                if(view.getUrl() != null && url.getUrl() != null && url.getUrl().getHost() != null && view.getUrl().contains(url.getUrl().getHost())) {
                    return false;
                }

                // Links to other hosts are opened outside the app
                if(url.getUrl() != null && "file".equals(url.getUrl().getScheme())) {
                    // Local file links, such as other assets, also load in place.
                    return false;
                }
                Intent intent = new Intent(Intent.ACTION_VIEW, url.getUrl());
                // Every other link, including one without a host but not a local file, is handed to an outside viewer.
                try {
                    view.getContext().startActivity(intent);
                } catch(ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                // Returning true keeps the WebView from loading the link itself, even when no app
                // could open it.
                return true;
            }
        });

        final SwipeRefreshLayout webViewWrapper = (SwipeRefreshLayout) rootView.findViewById(R.id.webViewWrapper);
        webViewWrapper.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });

        // Pull-to-refresh is only allowed while the page is scrolled to the top
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            webView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                @Override
                public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    webViewWrapper.setEnabled(scrollY == 0);
                }
            });
        } else {
            // Below Android M no scroll listener is set, so pull-to-refresh is turned off
            // entirely.
            webViewWrapper.setEnabled(false);
        }

        // Shows an article that arrived while no view existed, or the held one when the view is
        // recreated.
        if(article != null) {
            showArticle(article);
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        runOnActivity(new Runnable() {
            @Override
            public void run() {
                // Each result on "SkatServiceState" with code 8 triggers another fetch; the result
                // values are ignored.
                eventReceiver.subscribe("SkatServiceState", 8, new EventReceiver.ResultListener() {
                    @Override
                    public void onResult(int resultCode, Bundle resultData) {
                        fetchArticle();
                    }
                });
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("articleId", articleId);
        super.onSaveInstanceState(outState);
    }
}
