/*
 * Shows the settings screen, which hosts PreferencesListFragment and offers two ways to get a
 * server configuration. One way is a code typed into a dialog and handed to
 * PreferencesDownloadTask, which is given this fragment as its ConfigReceiver. The other is a QR
 * scan in QRScannerActivity, whose "data" result extra is passed on. A configuration can also
 * arrive in the "settings" argument. Every path ends in onConfigReceived, which imports the
 * configuration through ServerSettings and, when that reports success, pops back to the loader
 * screen.
 */
package su.zenlebex.client54_deliveio.foreground.authorized.mainMenu.preferences;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import app.settings.ConfigReceiver;
import app.settings.PreferencesDownloadTask;
import app.settings.PreferencesListFragment;

import app.util2.AppUtils;
import app.util2.LogUtils;
import app.util2.ServerSettings;

import su.zenlebex.client54_deliveio.R;
import su.zenlebex.client54_deliveio.foreground.BaseFragment;

public class PreferencesFragment extends BaseFragment implements ConfigReceiver {
    private ActivityResultLauncher<Intent> scanLauncher;
    View rootView;
    /**
     * Filled from the "scrollTo" argument in onCreate; it stays null when the argument is absent.
     */
    public String scrollTo;

    public void showDownloadDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle(R.string.code);
        builder.setMessage(R.string.enter_code);
        // A plain EditText is the dialog's only content; its text is read when OK is pressed.
        EditText codeInput = new EditText(requireContext());
        builder.setView(codeInput);

        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // The code is lowercased before use, so "AbC1" and "abc1" are submitted the same
                // way.
                String codeRaw = codeInput.getText().toString().toLowerCase();
                LogUtils.logDebug("PreferencesFragment", "Введен код для скачивания " + codeRaw);
                // The task receives this fragment as the receiver for the configuration it
                // downloads.
                new PreferencesDownloadTask(requireContext(), PreferencesFragment.this).execute(codeRaw);
            }

        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });

        builder.show();
    }

    public void startScan() {
        Intent intent = new Intent(getContext(), QRScannerActivity.class);
        // The launcher is registered in onCreate, and the scan result is handled in the callback
        // given there.
        scanLauncher.launch(intent);
    }

    @Override
    public void onConfigReceived(String base64config) {

        LogUtils.logDebug("PreferencesFragment", "settings: " + base64config);

        // import settings
        if (ServerSettings.importSettings(getContext(), base64config)) {
            // go back to the loader screen
            navController.popBackStack(R.id.loaderFragment, false);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The list is added only on first creation; after recreation the child fragment manager
        // restores it, so adding it again would stack a second copy.
        if (savedInstanceState == null) {
            getChildFragmentManager().beginTransaction().replace(R.id.settings, new PreferencesListFragment()).commit();
        }

        // The Activity Result API requires registration while the fragment is being created, which
        // is why this happens here and not on click.
        scanLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                // A result other than OK, or an OK result without extras, falls through to the
                // failure log and toast.
                if (result.getResultCode() == Activity.RESULT_OK) {
                    //noinspection ConstantConditions
                    Intent intent = result.getData();
                    if ((intent != null) && (intent.getExtras() != null)) {
                        // found config
                        onConfigReceived(intent.getExtras().getString("data"));
                        return;
                    }
                }

                LogUtils.logDebug("PreferencesFragment", "Scan failed");
                Toast.makeText(requireContext(), R.string.settings_scan_failed, Toast.LENGTH_SHORT).show();

            }
        });

        if (getArguments() != null) {
            String settings = getArguments().getString("settings", null);
            // A missing or blank "settings" argument is skipped; a non-blank one is imported right
            // away, during onCreate.
            if (!AppUtils.isBlank(settings)) {
                onConfigReceived(settings);
            }
            scrollTo = getArguments().getString("scrollTo", null);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_preferences, container, false);
        Button download = rootView.findViewById(R.id.download);
        download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDownloadDialog();
            }
        });

        Button scan = rootView.findViewById(R.id.scan);
        scan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startScan();
            }
        });

        return rootView;
    }
}
