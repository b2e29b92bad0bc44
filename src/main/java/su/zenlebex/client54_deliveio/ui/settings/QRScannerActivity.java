/*
 * Opens the camera as a barcode scanner and returns the first decoded text to the caller under the
 * "data" extra with RESULT_OK, which PreferencesActivity's launcher reads. The camera starts in
 * onResume, only once the camera permission is granted, and stops in onPause. If the permission is
 * denied, the activity closes without setting a result.
 */
package su.zenlebex.client54_deliveio.ui.settings;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.google.zxing.Result;
import com.nabinbhandari.android.permissions.PermissionHandler;
import com.nabinbhandari.android.permissions.Permissions;

import java.util.ArrayList;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import su.zenlebex.client54_deliveio.R;
import su.zenlebex.client54_deliveio.ui.base.BaseActivity;
import su.zenlebex.client54_deliveio.util.AppLog;

public class QRScannerActivity
        extends BaseActivity
        implements ZXingScannerView.ResultHandler {

    private ZXingScannerView scannerView;

    @Override
    public void handleResult(Result result) {
        // Only logs the decoded text and format; the format does not affect the result.
        AppLog.log("skat", result.getText());
        AppLog.log("skat", result.getBarcodeFormat().toString());
        Intent data = new Intent();
        data.putExtra("data", result.getText());
        // The caller treats any code other than RESULT_OK as a failed scan.
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        scannerView = new ZXingScannerView(this);
        setContentView(scannerView);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releases the camera while the screen is not visible; onResume starts it again.
        scannerView.stopCamera();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The permission is checked on every resume, and the result handler and camera are set
        // only after it is granted.
        Permissions.check(
                this,
                Manifest.permission.CAMERA,
                null,
                new PermissionHandler() {
                    @Override
                    public void onGranted() {
                        scannerView.setResultHandler(QRScannerActivity.this);
                        scannerView.setAutoFocus(true);
                        scannerView.startCamera();
                    }

                    @Override
                    public void onDenied(Context context, ArrayList<String> deniedPermissions) {
                        Toast.makeText(
                                QRScannerActivity.this,
                                getString(R.string.insufficient_permissions),
                                Toast.LENGTH_LONG
                        ).show();
                        // Finishing without setResult leaves RESULT_CANCELED, so the caller shows
                        // its scan-failed toast.
                        finish();
                    }
                }
        );
    }
}
