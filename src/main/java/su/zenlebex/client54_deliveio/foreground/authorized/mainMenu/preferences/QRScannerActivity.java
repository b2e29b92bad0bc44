/*
 * Runs a full-screen camera scanner. It places a SurfaceView inside a PreviewView and feeds camera
 * frames from a CameraSource to a Mobile Vision BarcodeDetector set to all formats. The camera
 * starts when the surface is created if permission is granted; otherwise permission is requested.
 * The first detected barcode is returned as the "data" extra with RESULT_OK, after a beep, and the
 * activity finishes. onPause releases the camera source, and onResume rebuilds the whole setup
 * when that has happened.
 */
package su.zenlebex.client54_deliveio.foreground.authorized.mainMenu.preferences;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import app.util2.LogUtils;

import su.zenlebex.client54_deliveio.R;

public class QRScannerActivity extends ComponentActivity {

    private BarcodeDetector barcodeDetector;
    private CameraSource cameraSource;
    private SurfaceView surfaceView;
    private ToneGenerator toneGenerator;
    private PreviewView previewView;
    /**
     * Set when onPause releases the camera source, so that onResume builds a new detector and
     * source. It is false on the first onResume after onCreate, so no rebuild happens then.
     */
    private boolean cameraReleased;

    private void setupCamera() {

        // The tone generator is created once and kept across rebuilds; onDestroy releases it.
        if (toneGenerator == null) {
            toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 100);
        }

        previewView = new PreviewView(this);
        previewView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        surfaceView = new SurfaceView(this);
        surfaceView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        previewView.addView(surfaceView);

        // Each setup replaces the whole content view, so a rebuild gets a fresh surface whose
        // callback starts the new camera source.
        setContentView(previewView);

        barcodeDetector =
                new BarcodeDetector.Builder(this)
                        .setBarcodeFormats(Barcode.ALL_FORMATS)
                        .build();

        cameraSource = new CameraSource
                .Builder(this, barcodeDetector)
                .setRequestedPreviewSize(1920, 1080)
                .setAutoFocusEnabled(true)
                .build();

        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {

            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            public void surfaceCreated(SurfaceHolder holder) {
                try {
                    // Without the camera permission, only a request is made, and the camera is not
                    // started in this callback.
                    if (ContextCompat.checkSelfPermission(QRScannerActivity.this,
                            Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        cameraSource.start(surfaceView.getHolder());
                    } else {
                        ActivityCompat.requestPermissions(QRScannerActivity.this, new
                                String[]{Manifest.permission.CAMERA}, 201);
                    }

                    // The hint toast is shown whether or not the camera was started.
                    Toast.makeText(QRScannerActivity.this, R.string.qrcode_hint, Toast.LENGTH_LONG).show();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            public void surfaceDestroyed(SurfaceHolder holder) {
                // Stops the preview when the surface goes away; the camera source itself is
                // released in onPause.
                cameraSource.stop();
            }
        });

        barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {
            // Detections can keep arriving until finish takes effect; this flag lets only the
            // first non-empty batch deliver a result. It belongs to this processor instance, so a
            // rebuilt detector starts with it false.
            private boolean delivered;

            public void release() {
            }

            public void receiveDetections(Detector.Detections<Barcode> detections) {

                final SparseArray<Barcode> barcodes = detections.getDetectedItems();

                if (barcodes.size() != 0 && !delivered) {
                    delivered = true;
                    // beep
                    finishWithResult(barcodes.valueAt(0).rawValue);
                }
            }
        });

    }

    public void finishWithResult(String data) {
        LogUtils.logDebug("skat", data);
        // The beep lasts 150 ms.
        toneGenerator.startTone(44, 150);
        Intent intent = new Intent();
        intent.putExtra("data", data);
        // PreferencesFragment's launcher callback receives this result and reads it from the
        // "data" extra.
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupCamera();
    }

    @Override
    public void onDestroy() {
        toneGenerator.release();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The camera source is released on every pause, so it cannot simply be restarted;
        // cameraReleased tells onResume to rebuild it.
        cameraSource.release();
        cameraReleased = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (cameraReleased) {
            cameraReleased = false;
            setupCamera();
        }
    }
}
