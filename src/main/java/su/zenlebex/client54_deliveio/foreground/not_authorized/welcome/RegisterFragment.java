/*
 * Shows the register screen with a login button and a driver-form button, and relabels the
 * driver-form button from a status the form server returns for this device. On each resume, while
 * the button still reads driver_form, StatusCheckTask sends the secure Android ID to the status
 * endpoint in the background and parses the first line of the reply as JSON. A status of reject,
 * accept or consideration switches the label to driver_form_status; any other value, or any
 * network or parse error, sets driver_form. Once relabelled, later resumes skip the check because
 * the text no longer matches.
 */
package su.zenlebex.client54_deliveio.foreground.not_authorized.welcome;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONObject;

import app.util2.LogUtils;

import su.zenlebex.client54_deliveio.R;
import su.zenlebex.client54_deliveio.foreground.BaseFragment;

public class RegisterFragment extends BaseFragment {
    View rootView;
    /**
     * Latest status check; starting a new one cancels it first.
     */
    AsyncTask statusTask;

    /**
     * Runs only while the button shows driver_form, so after a recognised status the server is not
     * asked again.
     */
    private void refreshStatus() {
        Button button = rootView.findViewById(R.id.handleRegister);

        if (button == null || !button.getText().equals(getString(R.string.driver_form))) {
            return;
        }

        String deviceUuid = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        startStatusCheck(deviceUuid);
    }

    private void startStatusCheck(String uid) {
        if (statusTask != null && !statusTask.isCancelled()) {
            statusTask.cancel(true);
        }

        Button button = rootView.findViewById(R.id.handleRegister);

        // Context and button are held weakly by the task, so a closed screen is not kept in memory
        // by a slow request.
        statusTask = new StatusCheckTask(getContext(), button);
        statusTask.execute(new String[]{uid});
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_register, container, false);

        // 1dp в пикселях.
        long buttonGroup = Math.round( Math.ceil( TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, requireContext().getResources().getDisplayMetrics()) ) );

        // Same rule as the login screen: a logo taller than ceil(1dp) in pixels hides the appLogo
        // view.
        ImageView welcomeLogo = rootView.findViewById(R.id.welcomeLogo);
        long welcomeLogoHeight = welcomeLogo.getDrawable().getIntrinsicHeight();

        if (welcomeLogoHeight > buttonGroup) {
            // не показываем іконку
            rootView.findViewById(R.id.appLogo).setVisibility(View.GONE);
        }

        Button loginButton = rootView.findViewById(R.id.handleLogin);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navController.navigate(R.id.action_registerFragment_to_loginFragment);
            }
        });

        Button registerButton = rootView.findViewById(R.id.handleRegister);
        // Registration goes through RegisterClickListener, which takes this fragment for
        // navigation.
        registerButton.setOnClickListener(new RegisterClickListener(this));
        return rootView;
    }

    /**
     * Checking on every resume refreshes the label when the user comes back from the driver form.
     */
    @Override
    public void onResume() {
        super.onResume();
        refreshStatus();
    }

    private static class StatusCheckTask extends AsyncTask<String, Void, String> {
        private final WeakReference<Context> contextRef;
        private final WeakReference<Button> buttonRef;

        public StatusCheckTask(Context context, Button button) {
            contextRef = new WeakReference<>(context);
            buttonRef = new WeakReference<>(button);
        }

        @Override
        protected String doInBackground(String... uid) {
            return fetchStatus(uid);
        }

        @Override
        protected void onPostExecute(String result) {
            showStatus(result);
        }

        /**
         * Returns "" when the context is gone, the uid is empty, or any exception occurs, which
         * includes a null uid. Otherwise it returns the first line of the reply, or null if the
         * body is empty. Example: form URL B and uid X request B/status?uid=X.
         */
        protected String fetchStatus(String... uid) {
            Context context = contextRef.get();
            if (context == null) {
                return "";
            }

            try {
                if (uid[0].equals("")) {
                    return "";
                }

                // The form URL is read here by its generated resource id, not looked up by name.
                String requestUrl = context.getString(R.string.branding_new_driver_url) + "/status?uid=" + uid[0];

                URL url = new URL(requestUrl);
                URLConnection connection = url.openConnection();
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                try {
                    String response = reader.readLine();
                    return response;
                } finally {
                    reader.close();
                }

            } catch (Exception e) {
                LogUtils.logDebug("RegisterFragment", "Ошибка проверки обновлений");
                LogUtils.logError("RegisterFragment", e.toString() + " " + e.getMessage());
                return "";
            }
        }

        /**
         * Runs on the UI thread with fetchStatus's result. An empty or null result fails parsing
         * and falls into the catch, which sets driver_form. Example: {"status":"accept"} gives
         * driver_form_status, while {"status":"new"} gives driver_form.
         */
        protected void showStatus(String status) {
            Context context = contextRef.get();
            if (context == null) return;

            Button button = buttonRef.get();
            if (button == null) return;

            try {
                LogUtils.logDebug("RegisterFragment", "Результат " + status);
                JSONObject jsonData = new JSONObject(status);
                String finalStatus = jsonData.getString("status");

                if (!finalStatus.equals("reject") && !finalStatus.equals("accept") && !finalStatus.equals("consideration")) {
                    button.setText(context.getString(R.string.driver_form));
                } else {
                    button.setText(context.getString(R.string.driver_form_status));
                }
            } catch (Exception e) {
                LogUtils.logError("RegisterFragment", e.toString() + " " + e.getMessage());
                button.setText(context.getString(R.string.driver_form));
            }
        }
    }
}
