/*
 * Shows one article, chosen by the "articleId" intent extra or by saved state, as a title view
 * plus a WebView. setArticleId stores the id and fetches at once when the service is already
 * bound. Otherwise onServiceConnected2 registers the callback and fetches if nothing is shown yet.
 * Both the direct fetch and pushed onArticle updates end in showArticle. It fills the HTML asset
 * template, styled from theme attributes, and switches between the loading panel and the WebView;
 * the WebView client switches back once the page is visible.
 */
package su.zenlebex.client54_deliveio.ui.articles;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.commonsware.cwac.anddown.AndDown;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import su.zenlebex.client54_deliveio.R;
import su.zenlebex.client54_deliveio.model.Article;
import su.zenlebex.client54_deliveio.service.ArticleCallback;
import su.zenlebex.client54_deliveio.ui.base.BaseStatusPanelActivity;
import su.zenlebex.client54_deliveio.util.AssetUtil;
import su.zenlebex.client54_deliveio.util.StringUtils;
import su.zenlebex.client54_deliveio.util.ThemeUtil;

public class ArticleActivity extends BaseStatusPanelActivity {

	Handler uiHandler3;
	ArticleCallback.Stub articleListener;
	Integer articleId;
	Article article;
	/**
	 * Built once per activity instance, on the first buildHtml call. A theme change recreates the
	 * activity, so the cached style stays in step with the current theme.
	 */
	String cachedTemplate = null;
	AndDown markdown = new AndDown();

	/**
	 * Replaces {{name}} placeholders in the CSS asset with current theme values; e.g. {{textSize}}
	 * becomes the baseFontSize attribute as ThemeUtil formats it. An empty or missing asset yields
	 * "", so the template's {{style}} slot ends up empty.
	 */
	private String buildStyleSheet() {
		String stylesheet = AssetUtil.readAsset("notifications.css", this);
		if (StringUtils.isEmpty(stylesheet)) {
			return "";
		}
		Map<String, String> patterns = new HashMap<>();
		patterns.put("textSize", ThemeUtil.getSizeAttr(R.attr.baseFontSize));
		patterns.put("largeTextSize", ThemeUtil.getSizeAttr(R.attr.largeFontSize));
		patterns.put("textColor", ThemeUtil.getColorAttr(R.attr.baseFontColor));
		patterns.put("backColor", ThemeUtil.getColorAttr(R.attr.backColor));
		patterns.put("linkColor", ThemeUtil.getColorAttr(R.attr.primaryButtonBackground));
		patterns.put("linkActiveColor", ThemeUtil.getColorAttr(R.attr.primaryButtonActiveBackground));

		for (Map.Entry<String, String> e : patterns.entrySet()) {
			// The key is wrapped in escaped braces because replaceAll treats its first argument as
			// a regular expression.
			stylesheet = stylesheet.replaceAll("\\{\\{" + e.getKey() + "\\}\\}", e.getValue());
		}

		return stylesheet;
	}

	private String buildHtml(String title, String messageBody) {
		if (cachedTemplate == null) {
			cachedTemplate = AssetUtil.readAsset("notifications.html", this).replace("{{style}}", buildStyleSheet());
		}

		// The body is substituted before the title. When the title is null, the {{title}}
		// placeholder stays in the output.
		String data = cachedTemplate.replace("{{body}}", messageBody);
		if (title != null) {
			data = data.replace("{{title}}", title);
		}
		return data;
	}

	@Override
	protected void onServiceConnected2() {
		super.onServiceConnected2();
		try {
			service.registerArticleCallback(articleListener);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		if (article == null) {
			loadArticle();
		}
	}

	@Override
	protected void onServiceDisconnected2() {
		super.onServiceDisconnected2();
		// The base connection callback clears service before this hook runs, so this hook
		// unregisters only when unbindFromService calls it directly while service is still set.
		if (service == null)
			return;

		try {
			service.unregisterArticleCallback(articleListener);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		uiHandler3 = new Handler(getApplicationContext().getMainLooper());

		WebView webView = findViewById(R.id.webView);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageCommitVisible(WebView view, String url) {
				showLoading(false);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				showLoading(false);
			}
		});

		createListener();

		// Sends the launch intent through the same path as later intents, so the id is stored
		// before any connection callback tries to load.
		onNewIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent != null && intent.getExtras() != null) {
			// getInt yields 0 when the key is absent.
			Integer articleId = intent.getExtras().getInt("articleId");
			setArticleId(articleId);
		}
	}

	@Override
	public void onRestoreInstanceState(Bundle savedState) {
		super.onRestoreInstanceState(savedState);
		Integer articleId = savedState.getInt("articleId");
		setArticleId(articleId);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saved so that a recreated activity, e.g. after a theme or language change, reloads the
		// same article in onRestoreInstanceState.
		outState.putInt("articleId", articleId);

		super.onSaveInstanceState(outState);
	}

	public void createListener() {
		articleListener = new ArticleCallback.Stub() {
			@Override
			public void onArticle(final Article newArticle) throws RemoteException {
				// Posts to the main-looper handler because showArticle touches views.
				uiHandler3.post(new Runnable() {
					@Override
					public void run() {
						showArticle(newArticle);
					}
				});
			}

			@Override
			public void onArticles(List<Article> articles) throws RemoteException {
			}
		};
	}

	protected void loadArticle() {
		try {
			// A RemoteException leaves the article that is currently shown unchanged.
			showArticle(service.getArticle(articleId));
		} catch (RemoteException e) {
		}
	}

	protected void showArticle(Article article) {
		// Stored even when null, so a later onServiceConnected2 tries the fetch again.
		this.article = article;
		if (article == null) {
			return;
		}

		String title = article.getTitle();
		String messageBody = article.getBody();
		if (messageBody != null) {
			// Turns the two-character sequence backslash-n into a real line break before the body
			// is passed on.
			messageBody = messageBody.replace("\\n", "\n");
		}

		TextView titleView = findViewById(R.id.titleTextView);
		titleView.setText(article.getTitle());

		WebView webView = findViewById(R.id.webView);
		// Stops any page still loading, so an older load cannot replace the newer article.
		webView.stopLoading();
		if (messageBody == null) {
			// A null body shows the loading panel. The WebView stays hidden until a later
			// showArticle call loads a page.
			showLoading(true);
		} else {
			String html = buildHtml(title, markdown.a(messageBody));
			// The asset base URL lets relative references in the template resolve to files in the
			// app's assets.
			webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html; charset=utf-8", "utf-8", null);
		}
	}

	protected void setArticleId(Integer articleId) {
		this.articleId = articleId;
		if (this.service != null) {
			loadArticle();
		}
	}

	protected void showLoading(boolean show) {
		WebView webView = findViewById(R.id.webView);
		LinearLayout loadingLayout = findViewById(R.id.loadingLayout);
		if (show) {
			webView.setVisibility(View.GONE);
			loadingLayout.setVisibility(View.VISIBLE);
		} else {
			webView.setVisibility(View.VISIBLE);
			loadingLayout.setVisibility(View.GONE);
		}
	}

	@Override
	protected int getContentLayoutId() {
		return R.layout.activity_article;
	}
}
