/*
 * Shows a web page in a WebView and logs the user in by POSTing stored credentials to the server.
 * reloadPage runs from onCreateView and again from onServiceReady. It reads the username and
 * password from the service, or from preferences if the remote call throws. The "cabinet_enabled"
 * preference then picks between the cabinet page, which also gets a language, and the mobile login
 * form. The WebView client keeps http and https links inside the view and hands any other scheme
 * to other apps.
 */
package su.zenlebex.client54_deliveio.foreground.authorized.mainMenu;

import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Objects;

import app.util2.AppUtils;
import app.util2.CryptoUtils;
import app.util2.DialogWebChromeClient;
import app.util2.LocaleUtils;
import app.util2.LogUtils;

import su.zenlebex.client54_deliveio.R;
import su.zenlebex.client54_deliveio.foreground.BaseFragment;

public class CabinetFragment extends BaseFragment {
    View rootView;

    /**
     * Does nothing until onCreateView has set rootView; unlike loadLoginForm, it does not check
     * for a blank server URL.
     */
    private void loadCabinetPage(String orderId, String password) {
        if (rootView != null) {
            WebView wv = rootView.findViewById(R.id.webView);
            wv.setBackgroundColor(getResources().getColor(R.color.mainBackground));

            String serverUrl = getWebUrl();
            // The stored "locale" preference wins; the value LocaleUtils reports is used only when
            // none is saved.
            String locale = prefs.getString("locale", LocaleUtils.getSupportedLanguage(requireContext()));

            String postData;
            try {
                // Username and password are form-encoded, so "a b" becomes "a+b" and "x&y" becomes
                // "x%26y", but the locale is inserted as is.
                postData = String.format("username=%s&password=%s&lang=%s",
                        URLEncoder.encode(orderId, "UTF-8"),
                        URLEncoder.encode(password, "UTF-8"),
                        locale);

                LogUtils.logDebug("CabinetFragment", serverUrl + "/cabinet/");

                wv.postUrl(serverUrl + "/cabinet/", postData.getBytes());
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    private void loadLoginForm(String orderId, String password) {
        if (rootView != null) {
            String serverUrl = getWebUrl();
            // A blank server URL stops the request with a toast instead of posting to a relative
            // path.
            if (AppUtils.isBlank(serverUrl)) {
                Toast.makeText(requireContext(), R.string.setup_server_first, Toast.LENGTH_SHORT).show();
                return;
            }

            WebView wv = rootView.findViewById(R.id.webView);

            String mobileUrl = serverUrl + "/mobile/";
            String postData;
            try {
                // The extra this_is_the_login_form=1 field is the only difference from the cabinet
                // body, apart from having no lang field.
                postData = String.format("username=%s&password=%s&this_is_the_login_form=1",
                        URLEncoder.encode(orderId, "UTF-8"),
                        URLEncoder.encode(password, "UTF-8"));

                LogUtils.logDebug("CabinetFragment", mobileUrl);

                wv.postUrl(mobileUrl, postData.getBytes());
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    private void setupWebView() {
        WebView w = rootView.findViewById(R.id.webView);
        w.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("http://") || url.startsWith("https://")) {
                    // Returning false lets the WebView load ordinary web links itself.
                    return false;
                } else {
                    // Non-web links are handed over to other apps as intents
                    try {
                        // URI_INTENT_SCHEME also accepts intent: URIs; a parse failure or a
                        // missing target app is swallowed, and true is still returned so the
                        // WebView does not try to load the link.
                        final Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        // Clearing the component and selector means the intent resolves only
                        // through intent filters that accept the BROWSABLE category, never a named
                        // component.
                        intent.setComponent(null);
                        intent.setSelector(null);
                        startActivity(intent);
                    } catch (Exception e) {
                        // ignore
                    }

                    return true;
                }
            }
        });
        w.setWebChromeClient(new DialogWebChromeClient());

        WebSettings webSettings = w.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // Overview mode together with a wide viewport lays the page out at its viewport width and
        // zooms it out to fit the screen.
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
    }

    @Override
    protected void onServiceReady() {
        super.onServiceReady();
        reloadPage();
    }

    protected void reloadPage() {
        // Without a service nothing is loaded; the page appears when onServiceReady calls this
        // again.
        if (service != null) {
            String orderId, password;
            try {
                // Index 0 holds the username and index 1 the password, so the list needs at least
                // two entries.
                List<String> credentials = service.getCredentials();
                orderId = credentials.get(0);
                password = credentials.get(1);
                password = CryptoUtils.decodeIfHashed(prefs, password);
            } catch (RemoteException e) {
                e.printStackTrace();
                // The fallback reads the "login" preference, or "" if it is unset, and the
                // password that CryptoUtils keeps in preferences.
                orderId = prefs.getString("login", "");
                password = CryptoUtils.getStoredPassword(prefs);
            }

            // Only the exact string "1" selects the cabinet page; the default "0" or any other
            // value shows the login form.
            String cabinetEnabled = prefs.getString("cabinet_enabled", "0");
            if (Objects.equals(cabinetEnabled, "1"))
                loadCabinetPage(orderId, password);
            else
                loadLoginForm(orderId, password);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_cabinet, container, false);

        // Clients and settings are applied before reloadPage, so the first load already uses them.
        setupWebView();
        reloadPage();

        return rootView;
    }
}
