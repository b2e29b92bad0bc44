/*
 * Opens the payment page in a WebView, posting the user's credentials and language once the base
 * activity reports that the service is connected. onServiceConnected2 gets the username and
 * decrypted password from the service, or from preferences if the remote call fails. loadPayment
 * then configures the layout's webView and POSTs a form-encoded body to /mobile/pay/ under the
 * base URL.
 */
package su.zenlebex.client54_deliveio.ui;

import android.annotation.SuppressLint;
import android.os.RemoteException;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import su.zenlebex.client54_deliveio.R;
import su.zenlebex.client54_deliveio.e.PrefKeys;
import su.zenlebex.client54_deliveio.ui.base.BaseStatusPanelActivity;
import su.zenlebex.client54_deliveio.util.AppLog;
import su.zenlebex.client54_deliveio.util.CredentialUtil;
import su.zenlebex.client54_deliveio.util.DefaultWebChromeClient;
import su.zenlebex.client54_deliveio.util.LanguageUtil;

public class PaymentActivity extends BaseStatusPanelActivity {

	private final static String TAG4 = PaymentActivity.class.getSimpleName();

	@Override
	protected int getContentLayoutId() {
	    return R.layout.activity_payment;
	}

	/** POST <base url>/mobile/pay/ **/
	private void loadPayment(String username, String password) {
		WebView myWebView = (WebView) configureWebView();
		myWebView.setBackgroundColor(getResources().getColor(R.color.mainBackground));
		String url1 = getBaseUrl();
		// The language falls back to the device default and is sent without URL encoding, unlike
		// the credentials.
		String lang = prefs.getString(PrefKeys.LANGUAGE, LanguageUtil.defaultLanguage(this)); // defaultLanguage
		String url2 = url1 + "/mobile/pay/";

		try {
			// Encoding stops an & or = in a password from breaking the body; e.g. a&b is sent as
			// a%26b.
			String uri = String.format("username=%s&password=%s&lang=%s",
					URLEncoder.encode(username, "UTF-8"),
					URLEncoder.encode(password, "UTF-8"),
					lang);
			AppLog.log(TAG4, url2);
			myWebView.postUrl(url2, uri.getBytes());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	private WebView configureWebView() {
		WebView myWebView = (WebView) findViewById(R.id.webView);
		// A plain WebViewClient keeps navigation inside this WebView.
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
		// Nothing is loaded when no service is bound.
		if (service == null) return;

		String username, password;
		try {
			// Index 0 holds the username and index 1 the encrypted password; both preference
			// fallbacks below apply only when the remote call throws.
			List<String> res = service.getCredentials();
			username = res.get(0);
			password = CredentialUtil.decrypt(prefs, res.get(1));
		} catch (RemoteException e) {
			e.printStackTrace();
			username = prefs.getString(PrefKeys.USERNAME, "");
			password = CredentialUtil.getDefaultPassword(prefs);
		}
		loadPayment(username, password);
	}

}
