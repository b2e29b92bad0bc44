/*
 * Hosts a driver registration web form in a WebView and lets the page take photos with the camera
 * for its file inputs. onCreate registers the activity-result launcher, reads an optional
 * registration id from the intent, and calls openNewDriverForm. That method builds the form URL
 * from a branding string resource, configures the WebView and loads it. When the page asks for a
 * file, onShowFileChooser creates an empty JPEG, stores the page's callback and the file's content
 * URI in fields, and launches the camera; the launcher's handler then returns that URI or null and
 * clears both fields. The JsBridge, exposed as Android, lets the page reload, or open settings
 * only while the WebView shows the form's origin.
 */
package su.zenlebex.client54_deliveio.ui;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.FileProvider;

import com.nabinbhandari.android.permissions.PermissionHandler;
import com.nabinbhandari.android.permissions.Permissions;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;

import su.zenlebex.client54_deliveio.R;
import su.zenlebex.client54_deliveio.ui.base.BaseActivity;
import su.zenlebex.client54_deliveio.ui.settings.PreferencesActivity;
import su.zenlebex.client54_deliveio.util.AppLog;
import su.zenlebex.client54_deliveio.util.StringUtils;

public class DriverFormActivity extends BaseActivity {
    public static final String TAG3 = DriverFormActivity.class.getSimpleName();

    /**
     * AndroidX requires launchers to be registered before the activity is started, so this is set
     * in onCreate and only used later by onShowFileChooser.
     */
    private ActivityResultLauncher<Intent> launcher;
    /**
     * Callback of the pending file request; it is non-null only between onShowFileChooser and the
     * camera result.
     */
    public ValueCallback<Uri[]> filePathCallback;
    /**
     * Holds the single photo URI handed back to the page, and is reset to a fresh one-element
     * array after each request.
     */
    public Uri[] fileUris = new Uri[1];

    private String registrationId = null;
    /**
     * Parsed configured form URL, used by isFormOrigin; it stays null until openNewDriverForm
     * finds a URL.
     */
    private Uri formUri = null;

    private boolean isFormOrigin(String url) {
        if (url == null || formUri == null || formUri.getHost() == null) return false;
        Uri uri = Uri.parse(url);
        return formUri.getHost().equalsIgnoreCase(uri.getHost())
                && formUri.getScheme() != null && formUri.getScheme().equalsIgnoreCase(uri.getScheme())
                && formUri.getPort() == uri.getPort();
    }

    public static void requestCameraPermission(Activity activity) {
        // The request does not block the form: onGranted does nothing, and on denial a long toast
        // is shown and the activity is backed out of.
        Permissions.check(activity/*context*/, Manifest.permission.CAMERA/*permission*/, null/*rationale*/, new PermissionHandler() {
            @Override
            public void onGranted() {}
            @Override
            public void onDenied(Context context, ArrayList<String> deniedPermissions) {
                super.onDenied(context, deniedPermissions);
                // Сообщаем, что разрешения недостаточно
                Toast.makeText(context, context.getString(R.string.insufficient_permissions), Toast.LENGTH_LONG).show();
                activity.onBackPressed();
            }
        });
    }

    public void openNewDriverForm() {
        requestCameraPermission(this); // Запрашиваем разрешение на работу с камерой
        AppLog.log(TAG3, "open new driver form");
        // The URL comes from an optional string resource looked up by name; a missing resource
        // gives id 0 and thus an empty URL.
        int id = getResources().getIdentifier("branding_new_driver_url", "string", getPackageName());
        String form_url = id!=0 ? getString(id) : "";
        // The special value "None" means that no form URL is configured
        if (form_url != null && form_url.equals("None")) {
            form_url = null;
        }
        if (StringUtils.isEmpty(form_url)) {
            Toast.makeText(this, getString(R.string.setup_server_first), Toast.LENGTH_SHORT).show();
            // Не можем продолжить, потому что настроечного параметра нет
            return;
        }
        // formUri is taken before the query and fragment are added, so isFormOrigin compares
        // against the configured address.
        formUri = Uri.parse(form_url);
        String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        if (registrationId != null) {
            // The registration id goes into an encoded query parameter and the ANDROID_ID into the
            // fragment, which the page's scripts can read but HTTP does not send to the server.
            // For example, form f, id 7 and device d give f?registrationId=7#d.
            form_url = form_url + "?registrationId=" + URLEncoder.encode(registrationId) + "#" + androidId;
        } else {
            form_url = form_url + "#" + androidId;
        }
        WebView myWebView = (WebView) findViewById(R.id.browser_driver_form);
        myWebView.getSettings().setJavaScriptEnabled(true);
        myWebView.getSettings().setDomStorageEnabled(true);
        // LOAD_NO_CACHE makes the form always load from the network rather than the cache.
        myWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        myWebView.getSettings().setLoadWithOverviewMode(true);
        myWebView.getSettings().setUseWideViewPort(true);
        myWebView.getSettings().setSupportMultipleWindows(true);
        // Page scripts reach the JsBridge methods as window.Android.
        myWebView.addJavascriptInterface(new JsBridge(myWebView), "Android");
        myWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every link the page follows is loaded in this same WebView.
                view.loadUrl(url);
                return false;
            }
        });
        myWebView.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onShowFileChooser(final WebView mWebView, final ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // A request still pending is answered with null so that the page's earlier file
                // input is not left waiting.
                if (DriverFormActivity.this.filePathCallback != null) {
                    DriverFormActivity.this.filePathCallback.onReceiveValue(null);
                    DriverFormActivity.this.filePathCallback = null;
                }

                DriverFormActivity.this.filePathCallback = filePathCallback;

                // Photos go to a driver_foto folder under the app's external pictures directory,
                // which is created on first use.
                File filesDirectory = new File(DriverFormActivity.this.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "driver_foto");
                if (!filesDirectory.exists()) {
                    filesDirectory.mkdir();
                }
                File photoFile;
                try {
                    // createTempFile gives each photo a unique name; if it fails, the callback is
                    // dropped and false declines the request.
                    photoFile = File.createTempFile("foto-webview-", ".jpg", filesDirectory);
                } catch (IOException e) {
                    DriverFormActivity.this.filePathCallback = null;
                    return false;
                }

                // The camera app writes through a FileProvider content URI, and this authority
                // must match the one registered for the provider.
                Uri photoURI = FileProvider.getUriForFile(DriverFormActivity.this, "su.zenlebex.client54_deliveio.fileProvider", photoFile);
                DriverFormActivity.this.fileUris[0] = photoURI;

                Intent pickPhoto = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The camera app gets read permission on the URI, and EXTRA_OUTPUT tells it which
                // file to write the picture to.
                pickPhoto.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                pickPhoto.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                pickPhoto.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 50485760L);
                try {
                    // Returning true promises the WebView that the callback will be answered
                    // later, from the launcher's result handler.
                    launcher.launch(pickPhoto);
                    return true;
                } catch (ActivityNotFoundException e) {
                    // With no camera app available, the fields are reset and false declines the
                    // request.
                    DriverFormActivity.this.filePathCallback = null;
                    DriverFormActivity.this.fileUris = new Uri[1];
                    Toast.makeText(DriverFormActivity.this, "Cannot open file chooser", Toast.LENGTH_LONG).show();
                    return false;
                }
            }
        });
        myWebView.loadUrl(form_url);
        myWebView.reload();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_driver_form);

        launcher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        // A cancelled capture answers the page with null; any other result code
                        // sends the URI of the file made in onShowFileChooser.
                        if (result.getResultCode() == Activity.RESULT_CANCELED) {
                            if (DriverFormActivity.this.filePathCallback != null) {
                                DriverFormActivity.this.filePathCallback.onReceiveValue(null);
                            }
                        } else {
                            // If no request is pending, the result is ignored and the fields are
                            // left unchanged.
                            if (DriverFormActivity.this.filePathCallback == null) {
                                return;
                            }
                            DriverFormActivity.this.filePathCallback.onReceiveValue(DriverFormActivity.this.fileUris);
                        }
                        // Clearing both fields ends the request, so the next chooser starts fresh.
                        DriverFormActivity.this.filePathCallback = null;
                        DriverFormActivity.this.fileUris = new Uri[1];
                    }
                }
        );

        // Optional extra; when it is absent the form URL gets no query parameter.
        registrationId = getIntent().getStringExtra("REGISTRATION_ID");

        openNewDriverForm();
    }

    public class JsBridge {
        WebView webView;
        DriverFormActivity activity = DriverFormActivity.this;
        Context context = DriverFormActivity.this;

        JsBridge(WebView webView) {
            this.webView = webView;
        }

        /**
         * The origin check runs inside the posted Runnable because WebView.getUrl must be called
         * on the UI thread, and calls from any other page are ignored. On a match,
         * PreferencesActivity receives the JSON as the settings extra and this activity finishes.
         */
        @JavascriptInterface
        public void applySettings(final String json) {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    if (!isFormOrigin(webView.getUrl())) {
                        return;
                    }
                    Intent intent = new Intent(context, PreferencesActivity.class);
                    intent.putExtra("settings", json);
                    activity.startActivity(intent);
                    activity.finish();
                }
            });
        }

        @JavascriptInterface
        public void reload() {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    webView.reload();
                }
            });
        }
    }
}
