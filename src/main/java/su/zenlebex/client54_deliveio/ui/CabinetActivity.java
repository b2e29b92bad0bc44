/*
 * Shows a web cabinet in a WebView, logging in with the stored credentials once the base activity
 * reports that the service is connected. onServiceConnected2 gets the username and the encrypted
 * password from the service, or reads them from preferences if the remote call fails. It then
 * picks one of two POST requests based on the CABINET_MODE preference. Both requests go through
 * configureWebView, which sets up the layout's webView with JavaScript and DOM storage before a
 * form-encoded body is posted.
 */
package su.zenlebex.client54_deliveio.ui;

import android.annotation.SuppressLint;
import android.os.RemoteException;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Objects;

import su.zenlebex.client54_deliveio.R;
import su.zenlebex.client54_deliveio.e.PrefKeys;
import su.zenlebex.client54_deliveio.e.PrefKeys2;
import su.zenlebex.client54_deliveio.ui.base.BaseStatusPanelActivity;
import su.zenlebex.client54_deliveio.util.AppLog;
import su.zenlebex.client54_deliveio.util.CredentialUtil;
import su.zenlebex.client54_deliveio.util.DefaultWebChromeClient;
import su.zenlebex.client54_deliveio.util.LanguageUtil;
import su.zenlebex.client54_deliveio.util.StringUtils;

public class CabinetActivity extends BaseStatusPanelActivity {

	private final static String TAG2 = CabinetActivity.class.getSimpleName();

	@Override
	protected int getContentLayoutId() {
	    // Layout that supplies the webView looked up in configureWebView.
	    return R.layout.activity_cabinet;
	}

	/** POST <base url>/cabinet/ with username=...&password=...&lang=... **/
	private void loadCabinet(String username, String password) {
		WebView myWebView = (WebView) configureWebView();
		myWebView.setBackgroundColor(getResources().getColor(R.color.mainBackground));
		String url2 = getBaseUrl();
		// The language falls back to the device default from LanguageUtil when none is stored, and
		// it is inserted without URL encoding, unlike the credentials.
		String lang = prefs.getString(PrefKeys.LANGUAGE, LanguageUtil.defaultLanguage(this)); // defaultLanguage

		try {
			// Username and password are URL-encoded so that an & or = inside them cannot split the
			// form body; e.g. a password a&b is sent as a%26b.
			String params = String.format("username=%s&password=%s&lang=%s",
					URLEncoder.encode(username, "UTF-8"),
					URLEncoder.encode(password, "UTF-8"),
					lang);
			AppLog.log(TAG2, url2 + "/cabinet/");
			// postUrl sends these bytes as the request body of a POST, not as a query string.
			myWebView.postUrl(url2 + "/cabinet/", params.getBytes());
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a charset every Java platform must support, so this branch is not expected;
			// if it were hit, nothing would be loaded.
			e.printStackTrace();
		}
	}

	private void postMobileLogin(String username, String password) {
		String base_url = getBaseUrl();
		// Without a base URL there is no server to post to, so the user is asked to set one up.
		if (StringUtils.isEmpty(base_url)) {
			Toast.makeText(this, R.string.setup_server_first, Toast.LENGTH_SHORT).show();
			// Не можем продолжить, потому что настроечного параметра нет
			return;
		}
		WebView myWebView = (WebView) configureWebView();
		String url = base_url + "/mobile/";

		try {
			// The fixed field this_is_the_login_form=1 travels with the credentials to /mobile/;
			// no language is sent on this path.
			String params = String.format(
					"username=%s&password=%s&this_is_the_login_form=1",
					URLEncoder.encode(username, "UTF-8"),
					URLEncoder.encode(password, "UTF-8")
			);
			AppLog.log(TAG2, url);
			myWebView.postUrl(url, params.getBytes());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	private WebView configureWebView() {
		WebView myWebView = (WebView) findViewById(R.id.webView);
		// A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
		// another app.
		myWebView.setWebViewClient(new WebViewClient());
		myWebView.setWebChromeClient(new DefaultWebChromeClient());
		WebSettings webSettings = myWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(true);
		return myWebView;
	}

	@Override
	protected void onServiceConnected2() {
		super.onServiceConnected2();
		// When the base class reports a connection but no service is bound, nothing is loaded.
		if (service == null) return;

		String username, password;
		try {
			// Index 0 holds the username and index 1 the encrypted password, which CredentialUtil
			// decrypts using the preferences.
			List<String> res = service.getCredentials();
			username = res.get(0);
			password = CredentialUtil.decrypt(prefs, res.get(1));
		} catch (RemoteException e) {
			e.printStackTrace();
			username = prefs.getString(PrefKeys.USERNAME, "");
			password = CredentialUtil.getDefaultPassword(prefs);
		}

		// A CABINET_MODE of "1" opens the /cabinet/ page; any other value, including the default
		// "0" when unset, posts to the mobile login form.
		if (Objects.equals(prefs.getString(PrefKeys2.CABINET_MODE, "0"), "1")) {
			loadCabinet(username, password);
		} else {
			postMobileLogin(username, password);
		}
	}

}
