/*
 * Runs the editor session around one PhotoData. onCreate() restores it from saved state or obtains
 * a source through the picker or the launching intent. openSession() then builds the photo data
 * and opens the first screen, and from there the screens drive the activity through
 * LandscapeSession, the step callbacks and BooleanSettings. Mask loading runs on a single
 * background thread, with its results posted back to the main thread. landscapeUpdated, params and
 * finishCode accumulate during the session and are read once by onFinish(), which builds the
 * result and finishes.
 */
package yo.valdero.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.landscape.edit.BaseEditorFragment;
import app.landscape.edit.BaseEraserFragment;
import app.landscape.edit.BooleanSettings;
import app.landscape.edit.SceneChangeListener;
import app.ui2.EditorLauncher;
import app.valdero.editor.LandscapeSession;
import app.valdero.loader.PhotoAndMaskLoader;
import app.valdero.utils.AppLog;
import rs.lib.mp.locale.LocaleManager;

import yo.app.R;
import yo.valdero.core.MaskStore;
import yo.valdero.core.PhotoData;
import yo.valdero.core.PhotoLandscapeHelper;
import yo.valdero.core.SaveLandscapeTask;
import yo.valdero.ui.view.ProgressView;

/**
 * The photo landscape editor ("ValdeRo"). It opens the photo or landscape archive given as the
 * intent's data, holds the editing session (the photo data, the editor helper, the options) and
 * hosts the editor screens in sky_eraser_fragment_container: a new photo starts at the choice of
 * how to erase the sky, an existing landscape at the list of actions. When the flow ends the
 * result carries the landscape's uri, whether it was saved (param_landscape_updated) and the
 * editor options (extra_params).
 */
public class ValdeRoActivity extends AppCompatActivity implements LandscapeSession, SceneChangeListener,
        BaseEraserFragment.FlowListener, BooleanSettings {
    public static final String ACTION_OPEN_NEW_PHOTO = "yo.valdero.activity.ACTION_OPEN_NEW_PHOTO";
    public static final String ACTION_OPEN_ANY = "action_open_any";
    private static final String TAG = "ValdeRoActivity";
    private static final String KEY_PHOTO_DATA = "photo_data";
    private static final String KEY_PARAMS = "extra_params";
    private static final String KEY_UPDATED = "param_landscape_updated";
    private static final String MASK_NAME = "mask";
    /** PhotoLandscapeHelper handles picked photos and landscapes under this request code. */
    private static final int REQUEST_PICK = 100;

    /** Opened from the landscape discovery rather than from the user's own photo. */
    public boolean fromDiscovery;

    /**
     * One worker thread, so mask loads run one after another; shutdownNow() in onDestroy() stops
     * it.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private PhotoLandscapeHelper photoEditor;
    private PhotoData photoData;
    /**
     * Starts as a copy of the intent's extra_params and is replaced by the saved copy after
     * recreation. It grows through setBoolean() and goes back to the caller in onFinish().
     */
    private Bundle params = new Bundle();
    /**
     * Set only through setBoolean(param_landscape_updated); it chooses RESULT_OK over
     * RESULT_CANCELED and lets step 5 finish at once.
     */
    private boolean landscapeUpdated;
    /**
     * Read from param_remove_source and passed to SaveLandscapeTask.setUseFastPath().
     */
    private boolean removeSource;
    private ProgressView progressView;
    /** How the editor ended, for the caller (finishWithCode); 0 for a plain finish. */
    private int finishCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.valdero_activity);
        progressView = findViewById(R.id.progress_view);
        photoEditor = new PhotoLandscapeHelper(this);

        Intent intent = getIntent();
        fromDiscovery = intent.getBooleanExtra("discovery", false);
        removeSource = intent.getBooleanExtra("param_remove_source", false);
        Bundle options = intent.getBundleExtra(KEY_PARAMS);
        if (options != null) {
            // putAll copies the entries, so later setBoolean() calls don't write into the caller's
            // bundle.
            params.putAll(options);
        }

        if (savedInstanceState != null) {
            photoData = savedInstanceState.getParcelable(KEY_PHOTO_DATA);
            landscapeUpdated = savedInstanceState.getBoolean(KEY_UPDATED);
            Bundle saved = savedInstanceState.getBundle(KEY_PARAMS);
            if (saved != null) {
                // The saved bundle replaces the intent's options entirely, keeping the values set
                // before recreation.
                params = saved;
            }
            // With no saved photo data the activity falls through and starts over from the intent.
            if (photoData != null) {
                // The editor screens come back with the fragment manager's state.
                return;
            }
        }

        if (ACTION_OPEN_ANY.equals(intent.getAction()) || intent.getData() == null) {
            pickPhoto();
            return;
        }
        // The launching intent, with its data uri, goes through the same handling as a successful
        // pick.
        openSession(photoEditor.handleActivityResult(REQUEST_PICK, Activity.RESULT_OK, intent));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Other actions arriving at a running editor are ignored.
        if (ACTION_OPEN_ANY.equals(intent.getAction())) {
            pickPhoto();
        }
    }

    private void pickPhoto() {
        try {
            // If the pick intent cannot be started, the error toast shows and the editor ends
            // without a landscape uri.
            startActivityForResult(photoEditor.createPickIntent(), REQUEST_PICK);
        } catch (Exception e) {
            AppLog.logError(TAG, "pickPhoto: %s", e.toString());
            showError();
            onFinish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_PICK) {
            return;
        }
        PhotoLandscapeHelper.LoadResult result = photoEditor.handleActivityResult(requestCode, resultCode, data);
        // A cancelled pick with no session open yet leaves nothing to edit.
        if (!result.getSuccess() && photoData == null) {
            onFinish();
            return;
        }
        // A failed pick while a session is open keeps that session; only a success replaces it.
        if (result.getSuccess()) {
            openSession(result);
        }
    }

    /**
     * A new photo starts with the choice of how to erase its sky; a landscape archive starts at
     * the list of actions on it.
     */
    private void openSession(PhotoLandscapeHelper.LoadResult result) {
        if (!result.getSuccess() || result.getInfo() == null) {
            showError();
            onFinish();
            return;
        }
        if (photoData != null) {
            // The previous photo's data is recycled before the new session replaces it.
            photoData.recycle();
        }
        // Any stored mask belongs to the previous session and is deleted, so a later restore
        // cannot load it for this photo.
        MaskStore.get(this).delete(MASK_NAME);
        boolean newPhoto = result.getNewPhoto();
        // A new photo keeps its source uri; a landscape archive is rebuilt from its info by
        // PhotoData.create().
        photoData = newPhoto ? new PhotoData(result.getInfo(), result.uri) : PhotoData.create(result.getInfo());
        // The user's own landscape: its properties may be changed.
        photoData.setLocked(true);
        AppLog.logInfo(TAG, "openSession: newPhoto=%b, %s", newPhoto, photoData);

        FragmentManager fm = getSupportFragmentManager();
        // The back stack is emptied down to the first screen before the session's first screen
        // opens.
        EditorLauncher.popToFirstFragment(fm);
        if (newPhoto) {
            EditorLauncher.openStartScreen(fm, false);
        } else {
            EditorLauncher.openEraserResult(fm, false, false);
        }
    }

    private void showError() {
        Toast.makeText(this, LocaleManager.getString("Error"), Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (photoData != null) {
            outState.putParcelable(KEY_PHOTO_DATA, photoData);
            // The bitmaps are not parcelled: the mask is kept on disk and reloaded by
            // PhotoAndMaskLoader when the screens ask for the photo again.
            if (photoData.previewBitmap != null && !photoData.previewBitmap.isRecycled()
                    && MaskStore.get(this).save(MASK_NAME, photoData.previewBitmap)) {
                // processed is set only when the mask was written, and setMaskParams() then asks
                // the loader to require the mask.
                photoData.processed = true;
            }
        }
        outState.putBoolean(KEY_UPDATED, landscapeUpdated);
        outState.putBundle(KEY_PARAMS, params);
    }

    @Override
    public void onBackPressed() {
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.sky_eraser_fragment_container);
        // The current screen gets the back press first; returning true consumes it.
        if (current instanceof BaseEditorFragment && ((BaseEditorFragment) current).handleBack()) {
            return;
        }
        if (current instanceof BaseEraserFragment) {
            ((BaseEraserFragment) current).onSessionEnd();
        }
        // With entries left, back pops one screen; on the first screen it ends the editor.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            super.onBackPressed();
            return;
        }
        onFinish();
    }

    @Override
    protected void onDestroy() {
        executor.shutdownNow();
        // Only a finishing activity discards the mask file and the bitmaps; on recreation the mask
        // file stays for the restored activity.
        if (isFinishing()) {
            MaskStore.get(this).delete(MASK_NAME);
            if (photoData != null) {
                photoData.recycle();
            }
        }
        super.onDestroy();
    }

    /**
     * The progress view the editor screens show while they work.
     */
    public ProgressView handleBackPressInternal() {
        return progressView;
    }

    // LandscapeSession

    /**
     * Saves the landscape (a .yla archive) in the background.
     */
    @Override
    public void setOptions(PhotoLandscapeHelper.ResultCallback callback) {
        SaveLandscapeTask task = new SaveLandscapeTask(this, photoData, result -> {
            if (result) {
                // A successful save clears the modified flag; the callback receives the result
                // either way.
                photoData.setModified(false);
            }
            if (callback != null) {
                callback.onResult(result);
            }
        });
        task.setUseFastPath(removeSource);
        task.execute();
    }

    /**
     * Loads the photo and its mask in the background (processed with the given blur radius) and
     * hands the session's photo data, updated, to the callback.
     */
    @Override
    public void setMaskParams(int blurRadius, boolean lowRes, LandscapeSession.Callback callback) {
        final PhotoAndMaskLoader loader = new PhotoAndMaskLoader(this);
        loader.setSource(photoData);
        loader.setBlurRadius(blurRadius);
        // The mask is required only when onSaveInstanceState stored one.
        loader.setRequireMask(photoData.processed);
        executor.execute(() -> {
            final PhotoData loaded = loader.loadInBackground();
            mainHandler.post(() -> {
                // If the activity is going away, the loaded copy is recycled and the callback is
                // skipped.
                if (isFinishing() || isDestroyed()) {
                    if (loaded != null) loaded.recycle();
                    return;
                }
                // A failed load shows the error toast and never calls the callback.
                if (loaded == null) {
                    showError();
                    return;
                }
                // The loaded values go into the existing photoData object, so screens holding
                // getEraserState()'s reference see them.
                photoData.updateFrom(loaded);
                if (callback != null) {
                    callback.onStateReady(photoData);
                }
            });
        });
    }

    @Override
    public PhotoLandscapeHelper getPhotoEditor() {
        return photoEditor;
    }

    @Override
    public PhotoData getEraserState() {
        return photoData;
    }

    // SceneChangeListener

    @Override
    public void onSceneSelected(int sceneId) {
        AppLog.logInfo(TAG, "onSceneSelected: %d", sceneId);
        // Scene 3 is reached once an area was selected and erased.
        if (sceneId == 3 && photoData != null) {
            photoData.setModified(true);
            // A new landscape goes on to pan and crop; an edited one (saved already) goes back
            // to the list of actions.
            if (photoData.hasSourcePhoto()) {
                goToStep(3);
            } else {
                getSupportFragmentManager().popBackStack();
            }
        }
    }

    // EraserFlowListener

    @Override
    public void onStepChanged(int step) {
        AppLog.logInfo(TAG, "onStepChanged: %d", step);
        // The options menu is rebuilt for the new step.
        invalidateOptionsMenu();
    }

    /**
     * Ends the editor, reporting the landscape and whether it was saved.
     */
    @Override
    public void onFinish() {
        // A second call, e.g. finishWithCode() followed by a back press, finds the activity
        // finishing and returns.
        if (isFinishing()) {
            return;
        }
        Intent result = new Intent();
        // The uri prefers the landscape's local file, then the output uri, then the landscape id
        // parsed as a uri; without landscape info no data is set.
        if (photoData != null && photoData.landscapeInfo != null) {
            String localPath = photoData.landscapeInfo.getLocalPath();
            if (localPath != null) {
                result.setData(Uri.fromFile(new File(localPath)));
            } else if (photoData.getOutputUri() != null) {
                result.setData(photoData.getOutputUri());
            } else if (photoData.landscapeInfo.getId() != null) {
                result.setData(Uri.parse(photoData.landscapeInfo.getId()));
            }
        }
        result.putExtra(KEY_UPDATED, landscapeUpdated);
        result.putExtra("extra_finish_code", finishCode);
        result.putExtra(KEY_PARAMS, params);
        // The extras are sent either way; only the result code tells whether the landscape was
        // saved.
        setResult(landscapeUpdated ? Activity.RESULT_OK : Activity.RESULT_CANCELED, result);
        finish();
    }

    // EditorNavigator

    /**
     * The editor's steps: 1 horizon level, 2 properties, 3 pan and crop (once the sky is erased),
     * 5 saving the new landscape, 10 the choice of how to erase the sky.
     */
    @Override
    public void goToStep(int step) {
        FragmentManager fm = getSupportFragmentManager();
        switch (step) {
            case 1:
                EditorLauncher.launchHorizon(fm, false);
                break;
            case 2:
                EditorLauncher.launchProperties(fm, false, false);
                break;
            case 3:
                EditorLauncher.launchCrop(fm, false, true, false);
                break;
            case 5:
                saveNewLandscape();
                break;
            case 10:
                EditorLauncher.openStartScreen(fm, true);
                break;
            default:
                // Unknown steps are only logged and skip onStepChanged().
                AppLog.logError(TAG, "goToStep: unknown step %d", step);
                return;
        }
        // Runs after the screen was launched, so the menu is rebuilt for it.
        onStepChanged(step);
    }

    @Override
    public void showStep(int step) {
        // showStep() and navigateTo() are aliases of goToStep().
        goToStep(step);
    }

    @Override
    public void navigateTo(int step) {
        goToStep(step);
    }

    @Override
    public void finishWithCode(int code) {
        // Stored before onFinish() because the result reads it.
        finishCode = code;
        onFinish();
    }

    /**
     * The current screen saves the new landscape as a .yla, in the storage that the user grants
     * (checked against one of the same name first); the editor ends once it is saved.
     */
    private void saveNewLandscape() {
        if (landscapeUpdated) {
            // A landscape that was already saved ends the editor instead of being saved again.
            onFinish();
            return;
        }
        ((BaseEditorFragment) getSupportFragmentManager().findFragmentById(R.id.sky_eraser_fragment_container)).setSaveRequired(true);
    }

    // BooleanSettings

    /**
     * param_landscape_updated is the editor's report of a save; other keys are editor options
     * handed back in extra_params.
     */
    @Override
    public void setBoolean(String key, boolean value) {
        if (KEY_UPDATED.equals(key)) {
            landscapeUpdated = value;
            return;
        }
        // Option keys go into params, so they survive recreation through onSaveInstanceState and
        // reach the caller in extra_params.
        params.putBoolean(key, value);
    }

    @Override
    public boolean getBoolean(String key, boolean defaultValue) {
        if (KEY_UPDATED.equals(key)) {
            // The default is ignored for param_landscape_updated, which always has a value.
            return landscapeUpdated;
        }
        return params.getBoolean(key, defaultValue);
    }
}
