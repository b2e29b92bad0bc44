/*
 * Runs a step-by-step photo report: it loads a list of step prompts, gets a report id from the
 * server through the client object, then drives the camera once per step and shows each shot in a
 * grid. Camera work is a chain: prepareStep asks for the camera permission, the permission
 * callback starts the camera for currentStep, and the camera result calls onPhotoCaptured, which
 * compresses the shot off the main thread and starts the next step. The grid adapter is kept in
 * step with fileManager.tempFiles by updateButtonState, which also switches the single button
 * between start, continue and send. Uploads run one step at a time: each onStepUploaded sends the
 * next photo, and the last one triggers the final confirmation.
 */
package su.zenlebex.client54_deliveio.foreground.authorized.mainMenuAdvanced.photo_report;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

import app.grid.GridAdapter;
import app.grid.PhotoItem;
import app.grid.PhotoReportClient;
import app.grid.TempFileHelper;

import app.util2.LogUtils;

import su.zenlebex.client54_deliveio.R;
import su.zenlebex.client54_deliveio.foreground.BaseFragment;

/**
 * The client object calls back into the public on* methods, so those run whenever the server
 * replies, and they share uuid, currentStep and the adapter with the camera chain.
 */
public class PhotoReportFragment extends BaseFragment {
    private PhotoReportClient presenter;
    private View rootView;
    private String uuid = null;
    private Button shootingButton;
    /**
     * Set only by the server callbacks; while false, updateButtonState keeps the button disabled
     * whatever the grid holds.
     */
    private boolean reportReady = false;
    /**
     * Saved and restored with the instance state, but nothing shown here reads it to choose a
     * path.
     */
    private boolean waitingPhoto = false;
    private GridAdapter adapter;
    /**
     * Holds one prompt per step; its size is the number of photos the report needs, and it is
     * compared with the grid count to pick the button mode.
     */
    private List<String> steps = new ArrayList<>();
    private TempFileHelper fileManager;

    /**
     * Index of the step the camera is working on, or of the next step to shoot; it is read later
     * by the permission and camera callbacks, so it must be set before they fire.
     */
    private int currentStep = 0;
    /**
     * A single Toast is reused, so each new message overwrites the text of the shown one.
     */
    private Toast toast;

    private boolean pendingShoot = false;

    private ActivityResultLauncher<String> permissionLauncher;
    private ActivityResultLauncher<Intent> cameraLauncher;

    /**
     * Steps come from the stored JSON array of strings; a missing key, an empty string, an empty
     * array or JSON that fails to parse all fall back to the three default prompts.
     */
    private void loadSteps() {
        steps.clear();
        String json = prefs.getString("photo_description", "");
        if (!json.equals("")) {
            try {
                LogUtils.logDebug("PhotoReportFragment","photo json "+json);
                JSONArray array = new JSONArray(json);
                // An empty array would leave the report with zero steps, so the defaults are used
                // instead.
                if (array.length() == 0) {
                    useDefaultSteps();
                    return;
                }
                for (int i = 0; i < array.length(); i++) {
                    steps.add(array.getString(i));
                }
            } catch (Exception e) {
                LogUtils.logError("PhotoReportFragment",  "Ошибка при загрузке JSON для фотоотчета");
                useDefaultSteps();
            }
        }
        else {
            useDefaultSteps();
        }
    }

    /**
     * Resets the step index, reloads the prompts and replaces the file helper; clearFiles is true
     * only for a fresh start, and the grid and button are reset when they already exist.
     */
    private void initSession(boolean clearFiles) {
        currentStep = 0;
        loadSteps();
        fileManager = new TempFileHelper(clearFiles, requireContext());

        if (adapter != null) {
            adapter.clear();
        }
        if (shootingButton != null) {
            shootingButton.setEnabled(false);
        }
    }

    private void useDefaultSteps() {
        steps.clear();
        steps.add(getString(R.string.default_photo_message_one));
        steps.add(getString(R.string.default_photo_message_two));
        steps.add(getString(R.string.default_photo_message_three));
    }

    /**
     * Throws if currentStep is outside the steps list, so callers only pass indexes below
     * steps.size().
     */
    private void showStepMessage(int currentStep) {
        toast.setText(steps.get(currentStep));
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
    
    private void showToast(String message) {
        toast.setText(message);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    @Override
    protected void onServiceReady() {
        super.onServiceReady();
        // The base URL must be set before authenticate, since the report flow starts right after.
        presenter.setBaseUrl(getWebUrl());
        startPhotoReport();
    }

    public void startPhotoReport() {
        presenter.authenticate(getLogin(), getPassword());
    }

    /**
     * Drops the current id and asks for a new one; onUuidReceived then resets the grid and starts
     * step 0.
     */
    public void cancelReport() {
        shootingButton.setEnabled(false);
        uuid = null;
        presenter.requestUuid();
    }

    /**
     * Any failure to start the report leaves the screen, so the user retries from the previous
     * one.
     */
    public void onReportFailed(String message) {
        reportReady = false;
        LogUtils.logDebug("PhotoReportFragment", "Попробуйте сделать фотоотчет позже.\n" + message);
        showToast("Попробуйте сделать фотоотчет позже.\n" + message);
        navController.popBackStack();
    }

    /**
     * Marks the session usable and refreshes the button, which is disabled until this point.
     */
    public void onReportReady(String message) {
        reportReady = true;
        updateButtonState(false);
        if (message != null) {
            showToast(message);
        }

        // A shoot request that came before the report was ready is carried out here, once.
        if (pendingShoot) {
            cancelReport();
            pendingShoot = false;
        }
    }

    /**
     * The button is enabled again so the user can repeat the request that failed.
     */
    public void onUuidError(String message) {
        LogUtils.logDebug("PhotoReportFragment", "Ошибка получения uuid:\n" + message);
        showToast("Ошибка получения uuid:\n" + message);
        shootingButton.setEnabled(true);
    }

    public void onCloseError(String message) {
        LogUtils.logDebug("PhotoReportFragment", "Ошибка закрытия uuid:\n" + message);
        showToast("Ошибка закрытия uuid:\n" + message);
        shootingButton.setEnabled(true);
    }

    /**
     * A new id starts a new report, so earlier shots are dropped from both the grid and the file
     * list before step 0 is shot.
     */
    public void onUuidReceived(String uuid) {
        this.uuid = uuid;
        adapter.clear();
        fileManager.tempFiles.clear();
        updateButtonState(false);
        prepareStep(0);
    }

    /**
     * Every camera start goes through here: the step is stored first, because the permission and
     * camera callbacks read currentStep instead of taking an argument.
     */
    private void prepareStep(int step) {
        // Replaces the VM policy with one built from an empty builder, which turns off any VM
        // checks set before, such as those on file URIs passed to other apps.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        currentStep = step;
        permissionLauncher.launch(Manifest.permission.CAMERA);
    }

    /**
     * Handles a finished shot, either a new step or a retake of a slot already in the grid.
     */
    public void onPhotoCaptured() {
        waitingPhoto = false;
        // The step is copied before currentStep is moved below, because the worker thread and the
        // posted UI update run later and must use the original index.
        final int step = currentStep;
        // A shot is new when the grid holds exactly as many items as its index; for example with
        // two items in the grid, step 2 is new and step 0 is a retake.
        final boolean isLast = adapter.getItems().size() == step;
        final File file;
        try {
            file = fileManager.getTempFile(step);
        } catch (Exception e) {
            LogUtils.logDebug("PhotoReportFragment", "Ошибка получения изображения от камеры: " + e.getLocalizedMessage());
            showToast(getString(R.string.insert_sd) + e.getLocalizedMessage());
            return;
        }
        if (isLast) {
            try {
                // Syncing the grid with tempFiles first adds an item for the new file, so
                // startLoading has a slot at this index.
                updateButtonState(false);
                adapter.startLoading(step);
            } catch (Exception e) {
                LogUtils.logDebug("PhotoReportFragment", "Ошибка добавления изображения в интерфейс:\n" + e.getLocalizedMessage());
                showToast("Ошибка добавления изображения в интерфейс:\n" + e.getLocalizedMessage());
                e.printStackTrace();
                return;
            }
        }
        else {
            // A retake already has a grid slot, so it is replaced in place and marked loading.
            adapter.replaceItem(new PhotoItem(file), step);
            adapter.startLoading(step);
        }
        // The handler posts the grid update back to the main thread, since views must not be
        // touched from the worker thread.
        Handler handler = new Handler(requireContext().getMainLooper());
        final ContentResolver resolver = requireContext().getContentResolver();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Compression runs off the main thread so the UI stays responsive while the file
                // is rewritten.
                fileManager.saveCompressedPhoto(resolver, step);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        adapter.replaceItem(new PhotoItem(file), step);
                        // While the next step is being shot its temp file exists, and the button
                        // update would add it to the grid as if it were taken.
                        if (!isLast || step + 1 >= steps.size()) {
                            updateButtonState(false);
                        }
                    }
                });
            }
        }).start();
        // After a retake, currentStep moves to the first unfilled slot and the next step is not
        // started automatically; only a new shot chains to the next step.
        currentStep = isLast ? step + 1 : adapter.getCount();
        if (isLast && currentStep < steps.size()) {
            // запускаем следующий шаг
            prepareStep(currentStep);
        }
        else {
            updateButtonState(false);
            shootingButton.setEnabled(false);
        }
    }

    /**
     * The step number is shown as a zero-based index, and the button is enabled again so the user
     * can restart sending.
     */
    public void onUploadError(int step, String message) {
        String text = "Ошибка загрузки изображения на сервер для шага " + step + ": " + message;
        LogUtils.logDebug("PhotoReportFragment", text);
        adapter.stopLoading(step);
        showToast(text);
        shootingButton.setEnabled(true);
    }

    public void updateUploadProgress(int step, int progress) {
        adapter.setProgressText(step, String.format("%d%%", progress));
    }

    /**
     * Uploads run one after another: each finished step sends the next photo; for example with
     * three steps, finishing step 1 sends step 2, and finishing step 2 confirms the report.
     */
    public void onStepUploaded(String uuid, int step) {
        adapter.stopLoading(step);
        int count = step + 1;
        if (count < steps.size()) {
            try {
                sendPhoto(uuid, adapter.getPhoto(count).file, count);
                shootingButton.setEnabled(false);
            } catch (Exception e) {
                String msg = "Ошибка отправки изображения: " + e.getLocalizedMessage();
                LogUtils.logDebug("PhotoReportFragment", msg);
                showToast(msg);
                shootingButton.setEnabled(true);
            }
        } else {
            // All photos are on the server, so the report is closed with the same id.
            presenter.confirmUpload(uuid);
        }
    }

    /**
     * The IllegalStateException is caught because the reply can come after the fragment has left
     * its activity, when getString and navigation would fail.
     */
    public void onReportSent(String message) {
        try {
            showToast(getString(R.string.photoreport_sent_to_review));
            navController.popBackStack();
        } catch (IllegalStateException exception) {
            // fragment is no longer attached
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The adapter and client are built before the base onCreate, so they exist for any
        // callback the base class makes while it runs.
        adapter = new GridAdapter(requireContext());
        presenter = new PhotoReportClient(this, null);

        super.onCreate(savedInstanceState);

        toast = Toast.makeText(requireContext(), "", Toast.LENGTH_LONG);   

        cameraLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // RESULT_OK means the camera wrote to the file passed as EXTRA_OUTPUT, so
                    // onPhotoCaptured can read it.
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        LogUtils.logDebug("PhotoReportFragment","Camera intent OK for step " + currentStep);

                        onPhotoCaptured();
                    } else {
                        LogUtils.logDebug("PhotoReportFragment", "Camera intent FAIL for step " + currentStep);
                        // A cancelled shot drops the last file entry so the grid, which is filled
                        // from tempFiles, does not show a photo that was never taken.
                        int lastIndex = fileManager.tempFiles.size() - 1;
                        fileManager.tempFiles.remove(lastIndex);
                        updateButtonState(false);
                    }              
                }
            }
        );

        // A refused permission ends the screen, since no step can be shot without the camera.
        permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), (isGranted) -> {
            if (!isGranted) {
                showToast(getString(R.string.insufficient_permissions));
                navController.popBackStack();
                return;
            }

            try {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The temp file for currentStep is shared through the app's FileProvider
                // authority, so the camera app can write into it.
                final Uri newPhotoUri = FileProvider.getUriForFile(requireContext(), requireContext().getPackageName() + ".fileProvider", fileManager.getTempFile(currentStep));
                intent.putExtra(MediaStore.EXTRA_OUTPUT, newPhotoUri);
                // 1048576 bytes is 1024 * 1024, a 1 MiB size limit requested from the camera app.
                intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 1048576L);

                LogUtils.logDebug("PhotoReportFragment", "Запуск камеры для шага " + currentStep);
                showStepMessage(currentStep);
                waitingPhoto = true;
                cameraLauncher.launch(intent);
            } catch (Exception e) {
                waitingPhoto = false;
                LogUtils.logDebug("PhotoReportFragment", "Ошибка запуска камеры: " + e.getLocalizedMessage());
                showToast(getString(R.string.insert_sd) + e.getLocalizedMessage());
                e.printStackTrace();
            }
        });

        // There is no saved state only on a fresh start, so files are cleared only then;
        // restoreState then reloads the saved paths into the new helper.
        initSession(savedInstanceState == null);
        restoreState(savedInstanceState);
    }

    /**
     * Must run after initSession, because it adds to the fileManager that initSession creates.
     */
    public void restoreState(Bundle savedInstanceState) {
        LogUtils.logDebug("PhotoReportFragment","onRestoreInstanceState");
        if (savedInstanceState != null) {
            uuid = savedInstanceState.getString("uuid");
            waitingPhoto = savedInstanceState.getBoolean("waitingPhoto");
            currentStep = savedInstanceState.getInt("currentStep");
            // Replaces the prompts loaded in initSession with the ones saved, so a restored report
            // keeps its step list.
            steps = savedInstanceState.getStringArrayList("steps");
            ArrayList<String> filesList = savedInstanceState.getStringArrayList("files");
            if (filesList != null) {
                for (String path: filesList) {
                    File file = new File(path);
                    fileManager.tempFiles.add(file);
                }
                // Passes true so the adapter is told these items are restored shots rather than
                // new ones.
                updateButtonState(true);
            }
        }
    }

    protected View.OnClickListener startListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Starts over from the login step with an empty grid.
            initSession(true);
            startPhotoReport();
        }
    };

    protected View.OnClickListener shootListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clears the session and asks for a fresh id, which then starts the camera at step 0.
            initSession(true);
            cancelReport();
        }
    };

    protected View.OnClickListener continueListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Resumes shooting at currentStep only while steps remain.
            if (currentStep < steps.size()) {
                prepareStep(currentStep);
            }
        }
    };

    protected View.OnClickListener backListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            navController.popBackStack();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_photo_report, container, false);
        GridView gridView = rootView.findViewById(R.id.gridview);
        gridView.setAdapter(adapter);
        // Tapping a grid cell retakes that step, and onPhotoCaptured then treats it as a retake
        // because the slot already exists.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                prepareStep(position);
            }
        });

        shootingButton = rootView.findViewById(R.id.shootingButton);
        shootingButton.setOnClickListener(shootListener);
        shootingButton.setEnabled(false);
        // Fills the grid from any restored files; the button stays disabled until the report is
        // ready.
        updateButtonState(false);
        return rootView;
    }

    /**
     * Sends only step 0 here; onStepUploaded chains the rest in order.
     */
    protected View.OnClickListener sendListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            try {
                shootingButton.setEnabled(false);
                sendPhoto(uuid, adapter.getPhoto(0).file, 0);
            } catch (Exception e) {
                String msg = "Ошибка отправки изображений:\n" + e.getLocalizedMessage();
                LogUtils.logDebug("PhotoReportFragment", msg);
                showToast(msg);
            }
        }
    };

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        bundle.putString("uuid", uuid);
        bundle.putBoolean("waitingPhoto", waitingPhoto);
        // The cast holds because steps is always an ArrayList, whether created here or read back
        // from the bundle.
        bundle.putStringArrayList("steps", (ArrayList<String>) steps);
        bundle.putInt("currentStep", currentStep);
        ArrayList<String> paths = new ArrayList<>();
        for (File file : fileManager.tempFiles) {
            paths.add(file.getAbsolutePath());
        }
        bundle.putStringArrayList("files", paths);
        super.onSaveInstanceState(bundle);
    }

    /**
     * Adds grid items for files in tempFiles that have no slot yet, then picks the button action
     * from the item count: none for start, fewer than the step count for continue, equal for send.
     */
    public void updateButtonState(boolean restored) {
        // Only the missing tail is added, so existing items keep their state; a grid with more
        // items than files is left as it is.
        if (adapter.getCount() != fileManager.tempFiles.size()) {
            if (adapter.getCount() == 0) {
                LogUtils.logDebug("PhotoReportFragment", "fill all photos to adapter");
                for (File file: fileManager.tempFiles) {
                    adapter.addItem(new PhotoItem(file), restored);
                }
            }
            else if (adapter.getCount() <fileManager.tempFiles.size()) {
                LogUtils.logDebug("PhotoReportFragment", "add photos to adapter");
                for (int i = adapter.getCount(); i < fileManager.tempFiles.size(); i++){
                    File file = fileManager.tempFiles.get(i);
                    adapter.addItem(new PhotoItem(file), restored);
                }
            }
        }
        if (shootingButton == null) {
            return;
        }
        // The grid is still synced above before this return, so restored photos show even while
        // the report is not ready.
        if (!reportReady) {
            shootingButton.setEnabled(false);
            return;
        }
        if (adapter.getCount() == 0) {
            shootingButton.setOnClickListener(shootListener);
            shootingButton.setText(R.string.start_capturing);
            LogUtils.logDebug("PhotoReportFragment", "shootingBtnListener");
        }
        // For example with three steps and two shots, the button continues from currentStep.
        if (adapter.getCount() != 0 && adapter.getCount() < steps.size()) {
            shootingButton.setOnClickListener(continueListener);
            shootingButton.setText(R.string.continue_photoreport);
            LogUtils.logDebug("PhotoReportFragment", "continueShootingBtnListener");
        }
        // With every step shot, the button switches to sending the photos.
        if (adapter.getCount() == steps.size()) {
            shootingButton.setOnClickListener(sendListener);
            shootingButton.setText(R.string.send_photos);
            LogUtils.logDebug("PhotoReportFragment", "uploadBtnListener");
        }

        shootingButton.setEnabled(true);

    }

    /**
     * Marks the slot loading before the upload starts, so progress and stop calls from the client
     * find it in that state.
     */
    public void sendPhoto(String uuid, File photo, int step) {
        adapter.startLoading(step);
        presenter.uploadPhoto(uuid, photo, step);
    }
}
