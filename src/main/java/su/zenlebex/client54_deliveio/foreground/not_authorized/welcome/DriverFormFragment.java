/*
 * Shows a web driver-registration form in a WebView and tags the form URL with a device identifier
 * after its "#". When the view is created the identifier is resolved in order: a value restored
 * from saved state, then the advertising ID if a provider exists, then the secure Android ID on
 * Android 10 and later, and otherwise the telephony device ID once READ_PHONE_STATE is granted.
 * Once an identifier is stored, the form load is posted to the root view; it reads the form URL
 * from a branding resource, configures the WebView and installs a JavaScript bridge. File requests
 * from the page become camera captures, whose result is sent back to the page through
 * captureLauncher. Both launchers are registered in onCreate, before any view or identifier
 * exists.
 */
package su.zenlebex.client54_deliveio.foreground.not_authorized.welcome;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import androidx.ads.identifier.AdvertisingIdClient;
import androidx.ads.identifier.AdvertisingIdInfo;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import navigation.BackHandler;

import app.util2.AppUtils;
import app.util2.LogUtils;

import su.zenlebex.client54_deliveio.R;
import su.zenlebex.client54_deliveio.foreground.BaseFragment;

public class DriverFormFragment extends BaseFragment implements BackHandler {
    /**
     * Identifier placed after the "#" of the form URL; blank until a lookup succeeds, and saved
     * and restored under the "uuid" key.
     */
    private String deviceUuid;
    /**
     * Push token from the "registrationId" argument; when non-null it is URL-encoded into the
     * query string.
     */
    private String registrationId = null;
    /**
     * One-slot array holding the content URI the camera writes to; on a non-cancelled capture this
     * same array is handed to the page, and a fresh empty array replaces it after each result or
     * failed launch.
     */
    public Uri[] fileUris = new Uri[1];
    /**
     * One launcher serves both the CAMERA and the READ_PHONE_STATE requests.
     */
    private ActivityResultLauncher permissionLauncher;
    private ActivityResultLauncher
        captureLauncher;
    /**
     * Pending page callback from onShowFileChooser; at most one is kept at a time.
     */
    public ValueCallback filePathCallback;
    View rootView;

    /**
     * Used when no advertising ID can be had. On Android 10 and later the secure Android ID is
     * used and the method returns. If that lookup throws, or on older versions, the telephony
     * device ID is read, which needs READ_PHONE_STATE. If the telephony lookup throws, the error
     * is only logged and deviceUuid stays blank.
     */
    private void fallbackToDeviceId() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                String id = Settings.Secure.getString(requireContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                setUuidAndLoadForm(id);
                return;
            } catch (Exception e) {
                LogUtils.logException("DriverFormFragment", e);
            }
        }

        // устаревший способ, требует READ_PHONE_STATE.
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            permissionLauncher.launch("android.permission.READ_PHONE_STATE");
            // The phone-state answer arrives through permissionLauncher, whose callback leaves this
            // screen on denial and runs this fallback again on grant.
            return;
        }
        try {
            TelephonyManager teleManager = (TelephonyManager) requireContext().getSystemService(Context.TELEPHONY_SERVICE);
            @SuppressWarnings("deprecation") String imei = teleManager.getDeviceId();
            setUuidAndLoadForm(imei);
        } catch (Exception e) {
            LogUtils.logException("DriverFormFragment", e);
        }
    }

    /**
     * A non-blank identifier already held (restored in onCreate) is reused without a new lookup.
     * Otherwise the advertising ID is requested asynchronously, and fallbackToDeviceId takes over
     * when no provider exists or the request fails.
     */
    private void resolveDeviceUuid() {
        if (!AppUtils.isBlank(deviceUuid)) {
            setUuidAndLoadForm(deviceUuid);
        }

        // Если провайдер рекламного идентификатора доступен, обращаемся к нему.
        else if (AdvertisingIdClient.isAdvertisingIdProviderAvailable(requireContext())) {
            // Callbacks run on a new single-thread executor, so setUuidAndLoadForm and
            // fallbackToDeviceId can be reached from a background thread here.
            ListenableFuture<AdvertisingIdInfo> info = AdvertisingIdClient.getAdvertisingIdInfo(requireContext());

            FutureCallback<AdvertisingIdInfo> callback = new FutureCallback<AdvertisingIdInfo>() {
                public void onSuccess(AdvertisingIdInfo result) {
                    // The ID is stored as given; if it is blank, loadDriverForm shows the
                    // insufficient-permissions toast instead of loading.
                    setUuidAndLoadForm(result.getId());
                }

                public void onFailure(Throwable t) {
                    LogUtils.logError("DriverFormFragment", "Failed to connect to Advertising ID provider.");
                    fallbackToDeviceId();
                }
            };

            Executor executor = Executors.newSingleThreadExecutor();
            Futures.addCallback(info, callback, executor);
        }
        else {
            fallbackToDeviceId();
        }
    }

    /**
     * Stores the identifier, then moves the form load onto the UI thread with rootView.post,
     * because callers include the advertising-ID executor thread. With no view yet, only the value
     * is kept.
     */
    private void setUuidAndLoadForm(String uuid) {
        deviceUuid = uuid;

        if (rootView == null) {
            return;
        }

        rootView.post(new Runnable() {
            @Override
            public void run() {
                loadDriverForm();
            }
        });
    }

    /**
     * Builds and opens the form URL. It needs a non-blank deviceUuid and a branding_new_driver_url
     * resource that exists, is not "None" and is not blank; otherwise a toast is shown and nothing
     * loads. Camera permission is requested on every call, before those URL checks.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public void loadDriverForm() {
        if (AppUtils.isBlank(deviceUuid)) {
            Toast.makeText(requireContext(), getString(R.string.insufficient_permissions), Toast.LENGTH_SHORT).show();
            return;
        }

        // A denial of this request pops the screen through the permission callback; a grant does
        // nothing more unless deviceUuid is blank.
        requestCameraPermission(requireContext());

        LogUtils.logDebug("DriverFormFragment", "open new driver form");
        String baseUrl;

        // ссылка на форму.
        int resID = getResources().getIdentifier("branding_new_driver_url", "string", requireContext().getPackageName());
        // The resource is looked up by name, so a build without it yields id 0 and an empty URL.
        baseUrl = (resID != 0) ? getString(resID) : "";
        if (baseUrl.equals("None")) {
            baseUrl = null;
        }

        if (AppUtils.isBlank(baseUrl)) {
            Toast.makeText(requireContext(), getString(R.string.setup_server_first), Toast.LENGTH_SHORT).show();
            return;
        }

        // Example: base B, token "a b" and identifier X give B?registrationId=a+b#X; with no token
        // the result is B#X.
        String url;
        if (registrationId != null) {
            url = baseUrl + "?registrationId=" + URLEncoder.encode(registrationId) + "#" + deviceUuid;
        }
        else {
            url = baseUrl + "#" + deviceUuid;
        }

        WebView browser = rootView.findViewById(R.id.browser_driver_form);
        browser.setBackgroundColor(Color.TRANSPARENT);
        WebSettings webSettings = browser.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // The cache is bypassed, so each load fetches the form from the server.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setSupportMultipleWindows(true);

        // Page scripts reach JsBridge as the global object "Android".
        browser.addJavascriptInterface(new JsBridge(browser), "Android");
        // Final copy captured by the WebViewClient to tell form pages from outside links.
        final String formBaseUrl = baseUrl;
        browser.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A URL that does not start with the form's base URL, by plain string prefix, is
                // handed to another app with ACTION_VIEW and is not loaded here; if no app can
                // open it, the error is only logged. URLs under the base URL load in this WebView.
                if (url == null) return false;

                if ( ! url.startsWith(formBaseUrl) ) {
                    Context context = view.getContext();
                    Intent intent = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url));
                    try {
                        context.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        LogUtils.logException("DriverFormFragment", e);
                    }

                    return true;
                }

                view.loadUrl(url);
                return false;
            }
        });

        // Every file request from the page is turned into a camera capture; fileChooserParams is
        // not consulted.
        browser.setWebChromeClient(new WebChromeClient(){
            // открытие окна камеры
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams){
                // Double check that we don't have any existing callbacks
                if (DriverFormFragment.this.filePathCallback != null) {
                    // The earlier request is answered with null, meaning no file, before it is
                    // replaced.
                    DriverFormFragment.this.filePathCallback.onReceiveValue(null);
                    DriverFormFragment.this.filePathCallback = null;
                }

                DriverFormFragment.this.filePathCallback = filePathCallback;

                // create folder
                File file = new File(requireContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "driver_foto");
                // Photos go into a driver_foto folder inside the app's external pictures
                // directory; the result of mkdir is not checked, so a missing folder shows up as
                // the IOException below.
                if (!file.exists()) {
                    file.mkdir();
                }

                // create file
                File tempFile;
                try {
                    tempFile = File.createTempFile("foto-webview-", ".jpg", file);
                    // The authority must match a FileProvider declared for this app, or
                    // getUriForFile throws.
                    Uri tempFileUri = FileProvider.getUriForFile(requireContext(), "su.zenlebex.client54_deliveio.fileProvider", tempFile);
                    DriverFormFragment.this.fileUris[0] = tempFileUri;
                }
                catch (IOException ex) {
                    LogUtils.logException("DriverFormFragment", ex);
                    DriverFormFragment.this.filePathCallback = null;
                    // Returning false after dropping the callback tells the WebView that no
                    // chooser was shown.
                    return false;
                }

                // Set up the intent to launch the image capture
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUris[0]);

                // EXTRA_SIZE_LIMIT takes a long byte count; whether it is honoured depends on the
                // camera app.
                long maxAttachSize = 50485760L;
                takePictureIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, maxAttachSize);

                try {
                    // Launch the image capture activity
                    DriverFormFragment.this.captureLauncher.launch(takePictureIntent);
                    // In case the intent launches activity -> it returns true even if user
                    // clicks the back button. In that case filepathcallback should return null.
                    // If activity launch failed, it throws ActivityNotFoundException
                    return true;
                }
                catch (ActivityNotFoundException e) {
                    // With no camera app, the callback and the URI slot are reset and false is
                    // returned below.
                    DriverFormFragment.this.filePathCallback = null;
                    DriverFormFragment.this.fileUris = new Uri[1];
                    Toast.makeText(requireContext(), "Cannot open file chooser", Toast.LENGTH_LONG).show();
                }

                return false;
            }
        });

        browser.loadUrl(url);
        browser.reload();
    }

    /**
     * The context argument is not used; the answer arrives in the shared permission callback.
     */
    public void requestCameraPermission(Context context) {
        permissionLauncher.launch(Manifest.permission.CAMERA);
    }

    /**
     * Back first walks the WebView's own history; true means the press was consumed, false leaves
     * it to the caller.
     */
    @Override
    public boolean handleBack() {
        WebView browser = rootView.findViewById(R.id.browser_driver_form);

        if (browser != null && browser.canGoBack()) {
            browser.goBack();
            return true;
        }

        return false;
    }

    /**
     * Launchers must be registered here, before the fragment starts. requireArguments throws if no
     * arguments were passed, and a missing "registrationId" leaves the token null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = this.requireArguments();
        registrationId = args.getString("registrationId");

        // A cancelled capture answers the page with null. Any other result code, not only
        // RESULT_OK, hands over fileUris with the URI set before launch. After answering, the
        // callback and slot are reset; a non-cancel result with no pending callback returns before
        // that reset.
        captureLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                if (result.getResultCode() == Activity.RESULT_CANCELED) {
                    if (filePathCallback != null) {
                        filePathCallback.onReceiveValue(null);
                    }
                }
                else {
                    if (filePathCallback == null) return;
                    filePathCallback.onReceiveValue(fileUris);
                }
                filePathCallback = null;
                fileUris = new Uri[1];
            }
        });

        // The answer does not say which permission was asked: any denial leaves the screen, and a
        // grant retries the device-ID fallback only while no identifier is held. So a camera grant
        // after a successful lookup does nothing.
        permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
            if( ! isGranted ){
                Toast.makeText(requireContext(), requireContext().getString(R.string.insufficient_permissions), Toast.LENGTH_LONG).show();
                navController.popBackStack();
            }
            else if (AppUtils.isBlank(deviceUuid)) {
                fallbackToDeviceId();
            }
        });

        // A restored identifier lets resolveDeviceUuid skip the lookups after recreation.
        if (savedInstanceState != null) {
            deviceUuid = savedInstanceState.getString("uuid");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_driver_form, container, false);
        // Must follow the inflate, since setUuidAndLoadForm returns early while rootView is null.
        resolveDeviceUuid();
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("uuid", deviceUuid);
    }

    /**
     * Script-callable methods. They run on a WebView thread, so each posts its work to the view's
     * UI thread before navigating or reloading.
     */
    public class JsBridge {
        WebView webView;

        JsBridge(WebView webView) {
            this.webView = webView;
        }

        /**
         * Passes the page's settings string to the preferences screen under "settings", the key
         * LoginFragment also uses.
         */
        @JavascriptInterface
        public void applySettings(final String settings) {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    Bundle args = new Bundle();
                    args.putString("settings", settings);
                    navController.navigate(R.id.action_driverFormFragment_to_preferencesFragment, args);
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
