/*
 * Shows a payment web page in a WebView and opens it by POSTing the user's login, password and
 * language as a form to getWebUrl() + "/mobile/pay/". reloadPayment is called from onCreateView
 * and from onServiceReady, so the post happens whether the service binds before or after the view
 * exists. It only posts when the fragment was created without saved state and a service is
 * present. On recreation, the WebView's history is saved in onSaveInstanceState and restored in
 * setupWebView.
 */
package su.zenlebex.client54_deliveio.foreground.authorized.mainMenuAdvanced;

import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import app.util2.CryptoUtils;
import app.util2.DialogWebChromeClient;
import app.util2.LocaleUtils;
import app.util2.LogUtils;

import su.zenlebex.client54_deliveio.R;
import su.zenlebex.client54_deliveio.foreground.BaseFragment;

public class PaymentFragment extends BaseFragment {
    /**
     * Set once in onCreate: true only when there is no saved state, so a restored fragment shows
     * its restored page instead of re-posting the form.
     */
    boolean isFirstStart = false;
    View rootView;
    WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isFirstStart = (savedInstanceState == null);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Puts the WebView history into the fragment's bundle; setupWebView passes that same
        // bundle to restoreState.
        if (webView != null)
            webView.saveState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_payment, container, false);
        setupWebView(savedInstanceState);
        // Covers the case where the service is already bound when the view is created;
        // onServiceReady covers a later bind.
        reloadPayment();
        return rootView;
    }

    private void setupWebView(Bundle savedInstanceState) {
        webView = rootView.findViewById(R.id.webView);
        webView.setWebChromeClient(new DialogWebChromeClient());
        // Links the page opens are loaded into this same WebView rather than being handed to
        // another app.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return false;
            }
        });
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        // Uses cached resources when they exist, even stale ones, and goes to the network only for
        // resources that are not cached.
        settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webView.restoreState(savedInstanceState);
    }

    @Override
    protected void onServiceReady() {
        super.onServiceReady();
        reloadPayment();
    }

    private void postPaymentForm(String login, String password) {
        // onServiceReady can fire before onCreateView, when there is no view to load into yet.
        if (rootView == null)
            return;
        WebView webView = rootView.findViewById(R.id.webView);
        webView.setBackgroundColor(getResources().getColor(R.color.mainBackground));
        final String webUrl = getWebUrl();
        // The "locale" preference wins; the supported device language is the default.
        final String language = prefs.getString("locale", LocaleUtils.getSupportedLanguage(requireContext()));
        final String url = webUrl + "/mobile/pay/";
        try {
            // Login and password are URL-encoded, so "a b&c" becomes "a+b%26c" and cannot break
            // the field split; the language is inserted unencoded.
            final String body = String.format("username=%s&password=%s&lang=%s", URLEncoder.encode(login, "UTF-8"), URLEncoder.encode(password, "UTF-8"), language);
            LogUtils.logDebug("PaymentFragment", url);
            webView.postUrl(url, body.getBytes());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    protected void reloadPayment() {
        if (isFirstStart && service != null) {
            String login, password;
            // Credentials come from the service; stored preferences are the fallback
            try {
                // Index 0 is the login and index 1 the password, so the list needs at least two
                // entries.
                List<String> credentials = service.getCredentials();
                login = credentials.get(0);
                password = CryptoUtils.decodeIfHashed(prefs, credentials.get(1));
            } catch (RemoteException e) {
                e.printStackTrace();
                // Stored preferences are used when the remote call fails; the login defaults to
                // "".
                login = prefs.getString("login", "");
                password = CryptoUtils.getStoredPassword(prefs);
            }
            postPaymentForm(login, password);
        }
    }
}
