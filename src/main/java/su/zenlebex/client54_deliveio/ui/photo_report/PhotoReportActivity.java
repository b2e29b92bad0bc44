/*
 * Runs a step-by-step photo report: step prompts come from a JSON preference or three default
 * strings, the camera is launched for each step in turn and writes into a file from
 * PhotoFileStore, the shots fill a grid, and then they are uploaded one at a time under a report
 * uuid before the report is closed. A single button changes its listener and label in updateView
 * as the report moves from start to continue to send. Control passes from onServiceConnected2 to
 * authorize, onServerReady enables shooting, a button press requests a uuid, onUuidAssigned starts
 * step 0, and each onPhotoCaptured launches the next step. Uploads chain the same way through
 * onPhotoUploaded until closeReport, and onReportSent finishes the activity. currentStep,
 * photoFiles.files, the adapter count, uuid and reportReady are the state these callbacks share.
 */
package su.zenlebex.client54_deliveio.ui.photo_report;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.FileProvider;

import com.nabinbhandari.android.permissions.PermissionHandler;
import com.nabinbhandari.android.permissions.Permissions;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

import su.zenlebex.client54_deliveio.R;
import su.zenlebex.client54_deliveio.prefs.PrefKeys2;
import su.zenlebex.client54_deliveio.ui.base.BaseStatusPanelActivity;
import su.zenlebex.client54_deliveio.util.AppLog;

public class PhotoReportActivity extends BaseStatusPanelActivity {

    private final static String TAG6 = PhotoReportActivity.class.getSimpleName();

    private GridView gridView;
    private PhotoGridAdapter photoAdapter;

    private Button shootButton;

    /**
     * Report id; null until onUuidAssigned sets it, and cleared again by resetUpload before a new
     * one is requested.
     */
    private String uuid = null;
    /**
     * Set by onServerReady and cleared by onReportFailed; while false, updateView keeps the button
     * disabled whatever the photo count.
     */
    private boolean reportReady = false;
    /**
     * True from the moment the camera intent is launched until a result arrives or the launch
     * throws; saved and restored across recreation.
     */
    private boolean waitingPhoto = false;
    // открыть сразу камеру для задания с фотоотчетом
    private boolean startCameraOnOpen = false;

    /**
     * One Toast is reused by showMessage and showStepMessage, so a new message replaces the text
     * of the one on screen instead of queuing another.
     */
    private Toast toast;
    /**
     * Prompt text per step; its size is the number of photos a complete report needs.
     */
    private List<String> steps = new ArrayList<>();
    /**
     * Index of the step being shot or to be shot next; saved across recreation so a camera result
     * still maps to its step.
     */
    private int currentStep = 0;

    private PhotoFileStore photoFiles;
    private PhotoReportUploader reportUploader;

    private ActivityResultLauncher<Intent> cameraLauncher;

    @SuppressLint("ShowToast")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered in onCreate, before the activity starts, as the result API requires. On a
        // cancelled or failed capture the last entry of photoFiles.files is dropped and the grid
        // resynced through updateView.
        cameraLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        AppLog.d(TAG6, "Camera intent OK for step " + currentStep);
                        onPhotoCaptured();
                    } else {
                        AppLog.d(TAG6, "Camera intent FAIL for step " + currentStep);
                        photoFiles.files.remove(photoFiles.files.size() - 1);
                        updateView(false);
                    }
                }
            });

        toast = Toast.makeText(getApplicationContext(), "", Toast.LENGTH_LONG);
        gridView = findViewById(R.id.gridview);
        photoAdapter = new PhotoGridAdapter(this);
        gridView.setAdapter(photoAdapter);

        // Tapping a cell relaunches the camera for that position; onPhotoCaptured treats the
        // result as a replacement when the cell already exists.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                launchCamera(position);
            }
        });

        shootButton = findViewById(R.id.shootingButton);
        shootButton.setOnClickListener(shootClickListener);
        shootButton.setEnabled(false);

        // The camera opens on its own only on a fresh start with a start_camera extra; after
        // recreation the flag stays false so the camera is not relaunched.
        Intent intent = getIntent();
        startCameraOnOpen = savedInstanceState == null && intent.getStringExtra("start_camera") != null;

        // A recreated activity passes false, so its existing photo files are kept for
        // onRestoreInstanceState to re-list.
        init(savedInstanceState == null);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        AppLog.d(TAG6, "onRestoreInstanceState");
        // Runs after onCreate, so init has already built photoFiles and loaded steps; the saved
        // steps then replace the loaded ones.
        uuid = savedInstanceState.getString("uuid");
        waitingPhoto = savedInstanceState.getBoolean("waitingPhoto");
        currentStep = savedInstanceState.getInt("currentStep");
        steps = savedInstanceState.getStringArrayList("steps");

        ArrayList<String> files = savedInstanceState.getStringArrayList("files");
        // Saved absolute paths become File objects again and are pushed into the empty adapter
        // with startingWithFiles set to true.
        if (files != null) {
            for (String path : files) {
                File f = new File(path);
                photoFiles.files.add(f);
            }
            updateView(true);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("uuid", uuid);
        outState.putBoolean("waitingPhoto", waitingPhoto);
        // The cast holds because steps is only ever assigned an ArrayList, either by its
        // initializer or from getStringArrayList.
        outState.putStringArrayList("steps", (ArrayList<String>)steps);
        outState.putInt("currentStep", currentStep);

        ArrayList<String> files = new ArrayList<>();
        for (File f : photoFiles.files) {
            files.add(f.getAbsolutePath());
        }
        outState.putStringArrayList("files", files);

        super.onSaveInstanceState(outState);
    }

    /**
     * Resets the report to its first step: the uploader is built once and kept across calls, steps
     * are reloaded, a new PhotoFileStore is made and the grid emptied. The button stays disabled
     * until updateView enables it.
     */
    private void init(boolean clearDir) {
        currentStep = 0;

        if (reportUploader == null) { // один раз
            final String url = getBaseUrl();
            AppLog.d("skat", "Photo URL: " + url);
            reportUploader = new PhotoReportUploader(this, url);
        }

        loadSteps();

        photoFiles = new PhotoFileStore(clearDir, this);
        // очищаем директорию при первом открытии через интент
        photoAdapter.clear();
        shootButton.setEnabled(false);
    }

    protected View.OnClickListener shootClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Starts a new report from scratch: the store is rebuilt with clearDir true and a
            // fresh uuid is requested; shooting begins only once onUuidAssigned receives it.
            init(true);
            resetUpload();
        }
    };

    protected  View.OnClickListener continueClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Resumes at currentStep, which onPhotoCaptured leaves just past the last photo taken
            // in sequence.
            if (currentStep < steps.size()) {
                launchCamera(currentStep);
            }
        }
    };

    protected View.OnClickListener uploadClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                // Uploads start at step 0 and onPhotoUploaded chains the rest; disabling the
                // button first keeps a second tap from starting a parallel chain.
                shootButton.setEnabled(false);
                sendPhoto(uuid, photoAdapter.getPhoto(0).file,0);
            } catch (Exception e) {
                final String msg = "Ошибка отправки изображений:\n" + e.getLocalizedMessage();
                AppLog.d(TAG6, msg);
                showMessage(msg);
            }
        }
    };

    /*
     * Шаги для фотоотчета берутся из JSON в настройках
     */
    private void loadSteps() {
        // An empty preference, an empty array or any parse failure all fall back to the three
        // default prompts; clearing first keeps repeated init calls from appending duplicates.
        steps.clear();
        final String strJson = prefs.getString(PrefKeys2.PHOTO_REPORT_STEPS, "");
        if (!strJson.equals("")) {
            try {
                AppLog.d(TAG6, "photo json " + strJson);
                JSONArray array = new JSONArray(strJson);
                if (array.length() == 0) {
                    loadDefaultSteps();
                } else {
                    for (int i = 0; i < array.length(); i++) {
                        steps.add(array.getString(i));
                    }
                }
            } catch (Exception ex) {
                AppLog.e(TAG6, "Ошибка при загрузке JSON для фотоотчета");
                loadDefaultSteps();
            }
        } else {
            loadDefaultSteps();
        }
    }

    private void loadDefaultSteps() {
        steps.clear();
        steps.add(getString(R.string.default_photo_message_one));
        steps.add(getString(R.string.default_photo_message_two));
        steps.add(getString(R.string.default_photo_message_three));
    }

    /*
     * -----------------------------------------------------------------------------------------
     * Фотоотчет
     * -----------------------------------------------------------------------------------------
     */

    public void uploadReport() {
        reportUploader.authorize(getLogin(), getAddress());
    }

    /**
     * Clearing both the adapter and the file list lets updateView see two empty collections and,
     * with reportReady set, put the start listener on the button before the camera opens for step
     * 0.
     */
    public void onUuidAssigned(String uuid) {
        this.uuid = uuid;
        photoAdapter.clear();
        photoFiles.files.clear();
        updateView(false);
        launchCamera(0);
    }

    public void onUuidError(String reason) {
        final String msg = "Ошибка получения uuid:\n" + reason;
        AppLog.d(TAG6, msg);
        showMessage(msg);
        // Re-enables the button so a new uuid can be requested.
        shootButton.setEnabled(true);
    }

    public void sendPhoto(String uuid, File file, int position) {
        photoAdapter.showProgress(position);
        reportUploader.uploadPhoto(uuid, file, position);
    }

    /**
     * Brings the adapter up to the length of photoFiles.files, appending only the missing tail, or
     * everything when the adapter is empty; an adapter longer than the list is left alone. The
     * button's role then follows the count against steps.size(): zero starts, fewer than all
     * continues, all sends. With 3 steps and 2 photos, for example, the button gets
     * continueClickListener and the continue label.
     */
    public void updateView(boolean startingWithFiles) {
        if (photoAdapter.getCount() != photoFiles.files.size()) {
            if (photoAdapter.getCount() == 0) {
                AppLog.d(TAG6, "fill all photos to adapter");
                for (File file : photoFiles.files) {
                    photoAdapter.addPhoto(new PhotoItem(file), startingWithFiles);
                }
            } else if (photoAdapter.getCount() < photoFiles.files.size()) {
                AppLog.d(TAG6, "add photos to adapter");
                for (int i = photoAdapter.getCount(); i < photoFiles.files.size(); i++) {
                    File file = photoFiles.files.get(i);
                    photoAdapter.addPhoto(new PhotoItem(file), startingWithFiles);
                }
            }
        }

        // Without a ready server the button stays disabled even when photos are present.
        if (!reportReady) {
            shootButton.setEnabled(false);
            return;
        }

        if (photoAdapter.getCount() == 0) {
            shootButton.setOnClickListener(shootClickListener);
            shootButton.setText(R.string.start_capturing);
            AppLog.d(TAG6, "shootingBtnListener");
        }

        if (photoAdapter.getCount() != 0 && photoAdapter.getCount() < steps.size()) {
            shootButton.setOnClickListener(continueClickListener);
            shootButton.setText(R.string.continue_photoreport);
            AppLog.d(TAG6, "continueShootingBtnListener");
        }

        if (photoAdapter.getCount() == steps.size()) {
            shootButton.setOnClickListener(uploadClickListener);
            shootButton.setText(R.string.send_photos);
            AppLog.d(TAG6, "uploadBtnListener");
        }

        // If the count exceeds steps.size() no branch matches, so the button keeps its previous
        // listener and label.
        shootButton.setEnabled(true);
    }

    public void onUploadProgress(final int uploadIndex, int progressIndex) {
        // progressIndex is shown as a percentage; 42 becomes "42%".
        photoAdapter.setProgressText(uploadIndex, String.format("%d%%", progressIndex));
    }

    public void onUploadError(final int uploadIndex, String reason) {
        final String msg = "Ошибка загрузки изображения на сервер для шага " + uploadIndex + ": " + reason;
        AppLog.d(TAG6, msg);
        photoAdapter.hideProgress(uploadIndex);
        showMessage(msg);
        // Re-enables the button so the report can be sent again.
        shootButton.setEnabled(true);
    }

    /**
     * Each finished upload triggers the next by step index, reading the file from the adapter:
     * with 3 steps uploads go 0, 1, 2, and after step 2 nextStep is 3, which is not below 3, so
     * the report is closed instead.
     */
    public void onPhotoUploaded(String uuid, int step) {
        photoAdapter.hideProgress(step);
        int nextStep = step + 1;
        if (nextStep < steps.size()) {
            try {
                sendPhoto(uuid, photoAdapter.getPhoto(nextStep).file, nextStep);
                shootButton.setEnabled(false);
            } catch (Exception e) {
                final String msg = "Ошибка отправки изображения: " + e.getLocalizedMessage();
                AppLog.d(TAG6, msg);
                showMessage(msg);
                shootButton.setEnabled(true);
            }
        } else {
            reportUploader.closeReport(uuid);
        }
    }

    public void onReportSent(String message) {
        // Returns orientation control to the user before showing the result and finishing.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        showMessage(getString(R.string.photoreport_sent_to_review));
        finish();
    }

    public void resetUpload() {
        shootButton.setEnabled(false);
        uuid = null;
        reportUploader.requestUuid();
    }

    public void onReportFailed(String reason) {
        // Clears readiness, tells the user to try later and closes the activity.
        reportReady = false;
        final String msg = "Попробуйте сделать фотоотчет позже.\n" + reason;
        AppLog.d(TAG6, msg);
        showMessage(msg);
        finish();
    }

    /**
     * The button is enabled through updateView, and an activity opened with start_camera starts a
     * new report once; clearing the flag stops later ready calls from restarting it.
     */
    public void onServerReady(String message) {
        reportReady = true;
        updateView(false);
        if (message != null) {
            showMessage(message);
        }
        if (startCameraOnOpen) {
            resetUpload();
            startCameraOnOpen = false;
        }
    }

    public void onCloseUuidError(String reason) {
        final String msg = "Ошибка закрытия uuid:\n" + reason;
        AppLog.d(TAG6, msg);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        showMessage(msg);
        shootButton.setEnabled(true);
    }

    private void launchCamera(final int step) {

        // An empty VM policy replaces any StrictMode VM checks set earlier in the process before
        // the camera intent goes out.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        // The capture runs only after the CAMERA permission is granted; a denial closes the
        // activity.
        PermissionHandler permissionHandler = new PermissionHandler() {
            @Override
            public void onGranted() {
                try {
                    // currentStep is set here so the result callback refers to the step that was
                    // actually launched.
                    currentStep = step;
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // The camera writes straight into this step's file through a FileProvider
                    // content URI; any exception while building or launching the intent lands in
                    // the catch below.
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(PhotoReportActivity.this,
                            "su.zenlebex.client54_deliveio.fileProvider", photoFiles.getFile(step)));
                    // Size limit of 1024 * 1024 = 1,048,576 bytes passed to the camera app.
                    intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 1024L * 1024L);
                    AppLog.d(TAG6, "Запуск камеры для шага " + step);
                    showStepMessage(step);
                    waitingPhoto = true;
                    cameraLauncher.launch(intent);
                } catch (Exception e) {
                    // Cleared because a launch that failed brings no result.
                    waitingPhoto = false;
                    AppLog.d(TAG6, "Ошибка запуска камеры: " + e.getLocalizedMessage());
                    showMessage(getString(R.string.insert_sd) + e.getLocalizedMessage());
                    e.printStackTrace();
                }
            }

            @Override
            public void onDenied(Context context, ArrayList<String> deniedPermissions) {
                Toast.makeText(PhotoReportActivity.this,
                    getString(R.string.insufficient_permissions), Toast.LENGTH_LONG).show();
                finish();
            }
        };

        Permissions.check(this,
            Manifest.permission.CAMERA,null,
            permissionHandler);
    }

    public void onPhotoCaptured() {
        waitingPhoto = false;
        final int step = currentStep;
        // True when the shot is for the position right after the last grid cell, i.e. a new photo
        // in sequence; otherwise it replaces an existing cell chosen from the grid.
        boolean updateGrid = photoAdapter.getPhotos().size() == step;
        final File file;
        try {
            file = photoFiles.getFile(step);
        } catch (Exception e) {
            AppLog.d(TAG6, "Ошибка получения изображения от камеры: " + e.getLocalizedMessage());
            showMessage(getString(R.string.insert_sd) + e.getLocalizedMessage());
            return;
        }

        if (updateGrid) {
            try {
                updateView(false);
                photoAdapter.showProgress(step);
            } catch (Exception e) {
                final String msg = "Ошибка добавления изображения в интерфейс:\n" + e.getLocalizedMessage();
                AppLog.d(TAG6, msg);
                showMessage(msg);
                e.printStackTrace();
                return;
            }
        } else {
            photoAdapter.setPhoto(new PhotoItem(file), step);
            photoAdapter.showProgress(step);
        }

        // обработка снимка в фоне, затем обновление элемента в главном потоке
        final Handler handler = new Handler(getApplicationContext().getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                photoFiles.processPhoto(getContentResolver(), step);
                handler.post(new Runnable() {
                    public void run() {
                        photoAdapter.setPhoto(new PhotoItem(file), step);
                    }
                });
            }
        }).start();

        // With 3 steps, shooting step 0 into an empty grid sets currentStep to 1 and opens the
        // camera again; retaking step 1 of 3 shown photos sets it to 3 and only refreshes the
        // button, which then offers sending.
        currentStep = updateGrid ? step + 1 : photoAdapter.getCount();
        // последовательно запускаем камеру для следующего шага
        if (updateGrid && currentStep < steps.size()) {
            launchCamera(currentStep);
        } else {
            updateView(false);
        }
    }

    /**
     * currentStep must be below steps.size(), or get throws.
     */
    private void showStepMessage(int currentStep) {
        toast.setText(steps.get(currentStep));
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    private void showMessage(String message) {
        toast.setText(message);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    // BaseStatusPanelActivity
    @Override
    protected int getContentLayoutId() {
        return R.layout.activity_photo_report;
    }

    @Override
    protected void onServiceConnected2() {
        // The uploader built in init gets the base URL from getBaseUrl() again before
        // authorization starts.
        super.onServiceConnected2();
        reportUploader.setBaseUrl(getBaseUrl());
        uploadReport();
    }
}
