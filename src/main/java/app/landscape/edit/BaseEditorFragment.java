/*
 * Base class for editor screens hosted by a LandscapeSession activity: it gets the session's photo
 * data, shows progress inline or as a dialog, shows timed hints and saves the landscape. onAttach
 * takes the progress container, onCreate reads arguments and wires the loadState LiveData that
 * switches progress on and off, and onViewCreated either requests photo data or posts the data it
 * already has to onPhotoDataLoaded and then bindLandscape. Saving runs startSave, then a
 * storage-permission path, then saveLandscapeWithConfirm, then the session's setOptions, then
 * onResult and finishLandscapeUpdate. The permission path takes one of two routes: the storage
 * wizard with an optional migration, or a runtime permission request. Fields such as
 * pendingSavePhoto, pendingPermission, hintStartTime and finishOnSave carry state across these
 * asynchronous steps.
 */
package app.landscape.edit;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.MutableLiveData;

import java.util.Map;

import app.main.ActivityResultController;
import app.valdero.editor.LandscapeSession;
import app.valdero.utils.AppLog;
import app.valdero.utils.SystemUiHelper;
import app.core.DebugLog;
import rs.lib.mp.locale.LocaleManager;
import rs.lib.util.CoreUtils;

import yo.app.R;
import yo.host.StoragePermissionWizard;
import yo.host.YoHost;
import yo.host.migration.MoveLandscapesToPermittedStorageTask;
import yo.host.ui.landscape.actionmode.SingleEventLiveData;
import yo.host.ui.landscape.actionmode2.ActionStatus;
import yo.host.ui.landscape.actionmode3.LandscapeMigrationController;
import yo.host.ui.landscape.LandscapeEditor.LandscapeSourceType;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.valdero.activity.ValdeRoActivity;
import yo.valdero.core.PhotoData;
import yo.valdero.core.PhotoLandscapeHelper;
import yo.valdero.ui.view.ProgressView;
import yo.valdero.ui.view.TransientNotification;

/**
 * Abstract: subclasses supply getTitle and override hooks such as bindLandscape, releaseResources,
 * shouldShowStatusBar and showsToolbar.
 */
public abstract class BaseEditorFragment extends Fragment implements FragmentManager.OnBackStackChangedListener, PhotoLandscapeHelper.ResultCallback {
    /**
     * Passed to every AppLog call so log lines can be traced to the concrete screen.
     */
    protected final String tag;

    /**
     * Built in the constructor; its result event is routed into saveWithMigrationCheck.
     */
    private final StoragePermissionWizard storageWizard;
    /**
     * Non-null only while a dialog is on screen: showProgressDialog creates it once and
     * dismissProgressDialog nulls it.
     */
    private ProgressDialog progressDialog;
    private boolean finishOnExit;
    private SceneChangeListener listener;
    /**
     * Whatever the hosting ValdeRoActivity returns in onAttach; when non-null, progress is shown
     * here instead of in a dialog.
     */
    private ProgressView progressContainer;
    private boolean restored;
    private boolean landscapeUpdated;
    private boolean saveOnExit;
    private Handler handler;
    /**
     * Only one request is tracked; a second requestPermission before the first answer replaces it.
     */
    private PermissionRequest pendingPermission;
    /**
     * Time the newest hint was shown, used as a token by HideHintTask; hideHint resets it to 0.
     */
    private long hintStartTime;
    private View hintView;
    private ActivityResultController activityResults;
    private MutableLiveData<ActionStatus> loadState;
    private LandscapeMigrationController migrationHelper;
    /**
     * Carries the savePhoto flag across the asynchronous storage wizard, whose result lambda reads
     * it when the result arrives.
     */
    private boolean pendingSavePhoto;

    /**
     * Delayed auto-hide that only acts on the hint it was created for. Example: hint A is shown at
     * t=1000 with a 3000 ms duration and hint B at t=2000; when A's task runs at t=4000,
     * hintStartTime is 2000, not 1000, so B stays up.
     */
    private class HideHintTask implements Runnable {
        private long originStartTime;

        private HideHintTask(long originStartTime) {
            this.originStartTime = originStartTime;
        }

        @Override
        public void run() {
            if (hintStartTime != originStartTime) {
                return;
            }
            // The hint was already hidden by some other path.
            if (hintView == null) {
                return;
            }
            hideHint();
        }
    }

    /**
     * Remembers the permission, code and callback so onRequestPermissionsResult can match the
     * system's answer to its caller.
     */
    private class PermissionRequest {
        private final String permission;
        private PermissionCallback callback;
        private int requestCode;

        public PermissionRequest(int code, PermissionCallback callback, String permission) {
            this.callback = callback;
            this.requestCode = code;
            this.permission = permission;
        }
    }

    public interface PermissionCallback {
        void onResult(boolean granted);
    }

    public BaseEditorFragment(String tag) {
        this.tag = tag;
        // The same controller is handed to the storage wizard, and onActivityResult forwards every
        // result to it.
        activityResults = new ActivityResultController(11);
        storageWizard = new StoragePermissionWizard(this, activityResults);
        // The lambda reads pendingSavePhoto when the wizard finishes, not at construction, so
        // saveLandscape must set it before starting the wizard.
        storageWizard.resultEvent.add(result -> saveWithMigrationCheck(result == StoragePermissionWizard.Result.OK, pendingSavePhoto));
    }

    /**
     * Does nothing when the activity no longer supplies data, for example after detaching.
     */
    private void dispatchPhotoDataLoaded() {
        final PhotoData data = getPhotoData();
        if (data != null) {
            onPhotoDataLoaded(data);
        }
    }

    /**
     * Runs after a storage migration. It looks up this landscape's id among the moved files and,
     * when the landscape moved, points the photo's output URI at the new document so the following
     * save writes there. It needs both the photo data and migrationHelper to be non-null.
     */
    private void updatePhotoUriAfterMigration() {
        final PhotoData data = getPhotoData();
        Map<String, MoveLandscapesToPermittedStorageTask.MovedLandscape> files = migrationHelper.getMigratedFiles();
        String id = data.landscapeInfo.getId();
        if (!files.containsKey(id)) {
            return;
        }
        MoveLandscapesToPermittedStorageTask.MovedLandscape fileData = files.get(id);
        androidx.documentfile.provider.DocumentFile document = fileData.document;
        Uri uri = document.getUri();
        AppLog.logInfo(tag, "updatePhotoDataUriAfterMigration: setting document path to %s", uri.toString());
        data.setOutputUri(uri);
    }

    /**
     * @return Iff mask params must be requested
     */
    protected boolean requiresPhotoData() {
        // Any of the three cases (no data, recycled data, no result bitmap) means the data must be
        // fetched again before the screen can draw.
        PhotoData data = getPhotoData();
        return data == null || data.isRecycled() || data.resultBitmap == null;
    }

    /**
     * Skipped when detached or when activity.getSupportActionBar() is null.
     */
    protected void updateTitle() {
        // The cast throws if the host is not an AppCompatActivity.
        androidx.appcompat.app.AppCompatActivity activity = (androidx.appcompat.app.AppCompatActivity) getActivity();
        if (activity == null || activity.getSupportActionBar() == null) return;
        activity.getSupportActionBar().setTitle(getTitle());
    }

    protected abstract String getTitle();

    protected boolean isFinishOnExit() {
        return finishOnExit;
    }

    protected boolean isSaveOnExit() {
        return saveOnExit;
    }

    public boolean isUsingPhotoDocument() { return false; }

    /**
     * Inline progress wins whenever the activity supplied a container; only otherwise is a modal
     * dialog used.
     */
    protected void showProgress() {
        AppLog.logInfo(tag, "showProgress");
        if (progressContainer != null) {
            showProgressView();
        } else {
            showProgressDialog();
        }
    }

    protected void showProgressDialog() {
        Activity activity = getActivity();
        if (activity == null) return;

        // Repeated calls while a dialog is up do nothing, and the dialog cannot be cancelled by
        // the user, so only dismissProgressDialog closes it.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage(LocaleManager.getString("Please wait..."));
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(true);
            progressDialog.show();
        }
    }

    protected void showProgressView() {
        if (progressContainer == null) return;
        progressContainer.setVisibility(View.VISIBLE);
        // Each call resets the inline bar to indeterminate and restores the default text.
        ProgressBar progressBar = progressContainer.findViewById(R.id.progress_bar);
        progressBar.setIndeterminate(true);
        TextView text = progressContainer.findViewById(R.id.progress_text);
        text.setText(LocaleManager.getString("Please wait..."));
    }

    public void setStatusBarVisible(boolean visible) {
        // When shouldShowStatusBar is false the call is ignored, so such screens keep the mode set
        // in onViewCreated.
        if (shouldShowStatusBar()) {
            SystemUiHelper.setImmersive(getActivity(), (ViewGroup) getActivity().getWindow().getDecorView(), visible, false);
        }
    }

    /**
     * Updates the title when the back stack changes.
     */
    @Override
    public void onBackStackChanged() {
        // Hidden screens in the back stack are skipped so only the visible one sets the title.
        if (isVisible()) {
            updateTitle();
        }
    }

    protected void setLandscapeUpdated(boolean updated) {
        landscapeUpdated = updated;
    }

    protected SceneChangeListener getListener() {
        return listener;
    }

    public EraserFlowListener getNavigationListener() {
        // Returns null rather than throwing when the host does not implement the interface;
        // callers must check.
        if (getActivity() instanceof EraserFlowListener) {
            return (EraserFlowListener) getActivity();
        }

        return null;
    }

    public BooleanSettings getDialogListener() {
        if (getActivity() instanceof BooleanSettings) {
            return (BooleanSettings) getActivity();
        }

        return null;
    }

    /**
     * Null when detached or when the host is not a LandscapeSession, which is why most callers
     * test for null.
     */
    protected PhotoData getPhotoData() {
        Activity activity = getActivity();
        if (activity != null && activity instanceof LandscapeSession) {
            return ((LandscapeSession) activity).getEraserState();
        } else {
            return null;
        }
    }

    protected ValdeRoActivity getValdeRoActivity() {
        return (ValdeRoActivity) getActivity();
    }

    /**
     * A null activity casts to null without an exception, so a detached fragment gets null here.
     */
    public synchronized LandscapeSession getDataHolder() {
        try {
            Activity a = getActivity();
            return (LandscapeSession) a;
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().getClass().getName() + " must implement ValdeRoDataHolder");
        }
    }

    public boolean isProgressViewShown() {
        // Only the inline progress view counts; a progress dialog makes this false.
        if (isProgressViewVisible()) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards every result to the controller, which serves the storage wizard's requests.
        activityResults.handleResult(requestCode, resultCode, data);
    }

    /**
     * The activity must implement SceneChangeListener, or a ClassCastException with a clearer
     * message is thrown. This fragment is also registered with the fragment manager as the
     * FragmentManager.OnBackStackChangedListener that onBackStackChanged() implements.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (SceneChangeListener) activity;
            // The back-stack listener is registered only after the SceneChangeListener cast has
            // succeeded.
            getFragmentManager().addOnBackStackChangedListener(this);
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnAcceptListener");
        }

        // The cast means only a ValdeRoActivity can host this fragment.
        progressContainer = ((ValdeRoActivity) getActivity()).handleBackPressInternal();
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        AppLog.logError(tag, "onCreate: state=%s", state);
        // Created on the main thread in onCreate; hint timeouts and the deferred data dispatch
        // both post to it.
        handler = new Handler();

        Bundle args = getArguments();
        if (args != null) {
            // Both flags default to false when the fragment has no arguments.
            saveOnExit = args.getBoolean("arg_save_on_exit", false);
            finishOnExit = args.getBoolean("arg_finish_on_exit", false);
        }

        // True only after recreation, because onSaveInstanceState always writes true under this
        // key.
        restored = state != null && state.getBoolean("extra_restored", false);

        // The migration controller posts ActionStatus values here; with the fragment as lifecycle
        // owner, visible=true shows progress and false hides it.
        loadState = new SingleEventLiveData<>();
        loadState.observe(this, status -> {
            if (status.visible) {
                showProgress();
            } else {
                hideProgress();
            }
        });

        // A new controller per onCreate; onDestroy cancels it and sets it to null.
        migrationHelper = new LandscapeMigrationController();
        migrationHelper.setViewState(loadState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.sky_eraser_forward, menu);
    }

    @Override
    public void onDestroy() {
        AppLog.logError(tag, "onDestroy");
        // After this, migrationHelper is null, so the save path through saveWithMigrationCheck
        // must not run on a destroyed fragment.
        activityResults.clear();
        migrationHelper.cancelMigration();
        migrationHelper = null;
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        AppLog.logError(tag, "onDestroyView");
        // Resources are released before progress is hidden, while the view still exists.
        recycle();
        hideProgress();
        super.onDestroyView();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionRequest r = pendingPermission;
        if (r == null) return;
        // Answers for permissions other than the pending one are ignored and the pending request
        // stays.
        if (!CoreUtils.containsString(permissions, r.permission)) return;
        if (pendingPermission.requestCode == requestCode) {
            // Only the first result is read, because requestPermission asks for a single
            // permission at a time.
            boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            pendingPermission.callback.onResult(granted);
            // Cleared only after a matching code, so a stray answer with another code keeps the
            // request waiting.
            pendingPermission = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AppLog.logInfo(tag, "onResume");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        AppLog.logError(tag, "onSaveInstanceState");
        super.onSaveInstanceState(outState);
        outState.putBoolean("extra_restored", true);
    }

    @Override
    public void onStart() {
        super.onStart();
        AppLog.logError(tag, "onStart");
    }

    @Override
    public void onStop() {
        AppLog.logError(tag, "onStop");
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        boolean requiresPhotoData = requiresPhotoData();
        AppLog.logInfo(tag, "onViewCreated: requiresPhotoData=%b", requiresPhotoData);

        if (requiresPhotoData) {
            // Shows progress and asks the session for data; onPhotoDataLoaded runs when it
            // arrives.
            requestInitialPhotoData();
        } else {
            // Posted rather than called so subclass code after super.onViewCreated finishes before
            // onPhotoDataLoaded and bindLandscape run.
            handler.post(() -> dispatchPhotoDataLoaded());
        }

        SystemUiHelper.setImmersive(getActivity(), (ViewGroup) getActivity().getWindow().getDecorView(), shouldShowStatusBar(), false);
    }

    public boolean isLandscapeUpdated() {
        return landscapeUpdated;
    }

    protected void hideHint() {
        // Reset before the null check so any pending HideHintTask becomes a no-op even when no
        // hint is shown.
        hintStartTime = 0;

        if (hintView == null) return;
        AppLog.logError(tag, "hideToast");
        // Kept in a local because hintView is set to null at once while the 500 ms fade is still
        // running; the view turns INVISIBLE only when the fade ends.
        final View view = hintView;
        Animation fadeOut = AnimationUtils.loadAnimation(view.getContext(), R.anim.fade_out);
        fadeOut.setDuration(500);
        fadeOut.setInterpolator(new LinearInterpolator());
        fadeOut.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        view.startAnimation(fadeOut);
        hintView = null;
    }

    protected void hideProgress() {
        AppLog.logInfo(tag, "hideProgress");

        // Both forms are dismissed, so this is correct whichever one showProgress chose.
        if (progressContainer != null) {
            hideProgressView();
        }

        dismissProgressDialog();
    }

    protected void dismissProgressDialog() {
        if (progressDialog == null) return;
        progressDialog.cancel();
        // Set to null so the next showProgressDialog builds a new dialog.
        progressDialog = null;
    }

    protected void hideProgressView() {
        if (progressContainer == null) return;
        progressContainer.setVisibility(View.GONE);
    }

    protected boolean isProgressViewVisible() {
        return progressContainer != null && progressContainer.getVisibility() == View.VISIBLE;
    }

    public boolean isRestored() {
        return restored;
    }

    /**
     * By default only hides progress, and ends the screen (finishActivity) after a save that
     * setSaveRequired asked for; subclasses extend this to close or move on after a save.
     */
    protected void finishLandscapeUpdate() {
        hideProgress();
        // The flag is cleared before finishActivity so the finish runs once per setSaveRequired,
        // even if another save succeeds later.
        if (finishOnSave) {
            finishOnSave = false;
            finishActivity();
        }
    }

    protected void recycle() {
        AppLog.logError(tag, "recycle");
        // releaseResources is empty here; this is the hook subclasses fill, and onDestroyView
        // calls it through this method.
        releaseResources();
    }

    public final void requestInitialPhotoData() {
        // A mask of 0 is the default request for the screen's first load.
        requestPhotoData(0);
    }

    /**
     * Scoped-storage route. When the landscape controller reports storage available, saving goes
     * straight to the confirm step. Otherwise savePhoto is parked in pendingSavePhoto and the
     * wizard starts; its OK result continues in saveWithMigrationCheck.
     */
    private void saveLandscape(final boolean savePhoto) {
        boolean permitted = YoHost.getInstance().getModel().getLandscapeController().isAvailable();
        if (permitted) {
            saveLandscapeWithConfirm(savePhoto);
            return;
        }

        pendingSavePhoto = savePhoto;
        storageWizard.start(StoragePermissionWizard.Mode.SAVE_LANDSCAPE);
    }

    /**
     * Called when photo data is loaded.
     */
    public void onPhotoDataLoaded(PhotoData photoData) {
        // Progress from requestPhotoData is hidden before the subclass binds the data.
        AppLog.logInfo(tag, "onPhotoDataLoaded");
        hideProgress();
        bindLandscape(photoData);
    }

    public Handler getHandler() {
        return handler;
    }

    /**
     * With savePhoto false the photo must have a source photo, or IllegalStateException is thrown,
     * and a landscape of the same name is looked for. The check uses the photo editor's cache
     * without scoped storage, or the MY source directory with it, where a missing directory shows
     * an error toast and stops. A match asks to overwrite, and Cancel ends without saving or
     * showing progress. With savePhoto true the check is skipped.
     */
    private void saveLandscapeWithConfirm(final boolean savePhoto) {
        PhotoData data = getDataHolder().getEraserState();
        if (!savePhoto) {
            LandscapeInfo landscapeInfo = getDataHolder().getEraserState().landscapeInfo;
            if (!data.hasSourcePhoto()) {
                throw new IllegalStateException("It is NOT a new landscape");
            }

            boolean exists;
            if (!DebugLog.isScopedStorage) {
                exists = getDataHolder().getPhotoEditor().hasCachedFile(data, 1);
            } else {
                androidx.documentfile.provider.DocumentFile path = YoHost.getInstance().getModel().getLandscapeController().getSourceDirectory(LandscapeSourceType.MY);
                if (path == null) {
                    Toast.makeText(getActivity(), LocaleManager.getString("Error"), Toast.LENGTH_SHORT).show();
                    return;
                }
                exists = path.findFile(PhotoLandscapeHelper.getLandscapeFileName(landscapeInfo)) != null;
            }

            if (exists) {
                Activity a = getActivity();
                // The host left before the dialog could be built, so nothing is saved.
                if (a == null) return;
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(a);
                builder.setTitle(LocaleManager.getString("Landscape"));
                String text = LocaleManager.getFormattedString("The landscape \"{0}\" already exists. Overwrite it?", new String[]{landscapeInfo.getManifest().getName()});
                builder.setMessage(text);
                builder.setPositiveButton(LocaleManager.getString("Yes"), (dialog, which) -> {
                    showProgress();
                    // The session reports back through onResult, which hides the progress shown
                    // just above.
                    getDataHolder().setOptions(result -> onResult(result));
                });
                builder.setNegativeButton(LocaleManager.getString("Cancel"), (dialog, which) -> {});
                builder.setCancelable(true);
                builder.show();
                return;
            }
        }

        showProgress();
        getDataHolder().setOptions(result -> onResult(result));
    }

    /**
     * Denial opens the rationale dialog, whose Retry calls this method again, so the user can loop
     * until granting or cancelling.
     */
    private void requestStoragePermissionAndSave(final boolean savePhoto) {
        PermissionCallback callback = granted -> {
            if (!granted) {
                showStoragePermissionRationale(savePhoto);
                return;
            }
            saveLandscapeWithConfirm(savePhoto);
        };
        requestPermission(callback, Manifest.permission.WRITE_EXTERNAL_STORAGE, 11);
    }

    protected void startSave(final boolean savePhoto) {
        // Scoped storage goes through the storage wizard; otherwise the classic
        // WRITE_EXTERNAL_STORAGE permission is requested.
        if (DebugLog.isScopedStorage) {
            saveLandscape(savePhoto);
            return;
        }
        requestStoragePermissionAndSave(savePhoto);
    }

    private void saveWithMigrationCheck(boolean hasPermission, boolean savePhoto) {
        // No permission means nothing happens; no progress was shown, so there is none to hide.
        if (!hasPermission) return;

        // When old landscapes must first move to permitted storage, the save waits for the
        // migration to finish.
        boolean migrationNeeded = MoveLandscapesToPermittedStorageTask.isMoveNeeded(getActivity());
        if (!migrationNeeded) {
            saveLandscapeWithConfirm(savePhoto);
            return;
        }

        // After migration the photo's URI is updated before saving, so the save targets the moved
        // file.
        migrationHelper.changes.add(result -> {
            updatePhotoUriAfterMigration();
            saveLandscapeWithConfirm(savePhoto);
        });

        migrationHelper.migrateToStorage();
    }

    public void requestPhotoData(int descriptionPartsMask) {
        AppLog.logInfo(tag, "requestPhotoData");
        // Shown until the session calls back; onPhotoDataLoaded hides it.
        showProgress();
        getDataHolder().setMaskParams(descriptionPartsMask, isUsingPhotoDocument(), photoData -> {
            AppLog.logInfo(tag, "onRequestFinished");
            onPhotoDataLoaded(photoData);
        });
    }

    public void showStoragePermissionRationale(final boolean savePhoto) {
        Activity a = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(a);
        String title = LocaleManager.getString(LocaleManager.getString("New landscape"));
        String message = LocaleManager.getString("YoWindow requires a permission to store the landscape before using it.");
        // Retry starts the permission request over with the same savePhoto flag.
        builder.setMessage(message).setCancelable(true).setTitle(title).setNegativeButton(LocaleManager.getString("Cancel"), (dialog, which) -> {}).setPositiveButton(LocaleManager.getString("Retry"), (dialog, which) -> requestStoragePermissionAndSave(savePhoto));
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onResult(boolean result) {
        hideProgress();
        if (!result) {
            String errorText = LocaleManager.getString("Error");
            Toast text = android.widget.Toast.makeText(getActivity(), errorText, Toast.LENGTH_SHORT);
            text.show();
            return;
        }
        if (result) {
            getDialogListener().setBoolean("param_landscape_updated", true);
            setLandscapeUpdated(true);
            finishLandscapeUpdate();
        }
    }

    protected void showHintFor(ViewGroup parent, String message, long duration) {
        // The hint hides itself after duration milliseconds.
        showHintAnimated(parent, message, false, duration);
    }

    protected void showHint(ViewGroup parent, String message) {
        // A duration of -1 schedules no auto-hide, so the hint stays until hideHint.
        showHintAnimated(parent, message, false, -1);
    }

    /**
     * Replaces any shown hint. The parent's first child is reused, and must then be a
     * TransientNotification, or one is inflated and added when the parent is empty. The background
     * style is chosen when the fade-in starts. For a duration above 0, a HideHintTask carrying
     * this hint's start time is posted.
     */
    protected void showHintAnimated(ViewGroup parent, String message, final boolean darkStyle, long duration) {
        AppLog.logError(tag, "showHint: message=%s", message);

        if (hintView != null) {
            hideHint();
        }

        Activity activity = getActivity();
        if (activity == null) return;

        final TransientNotification toast;
        if (parent.getChildCount() == 0) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            toast = (TransientNotification) inflater.inflate(R.layout.view_transient_notification, parent, false);
            parent.addView(toast);
        } else {
            toast = (TransientNotification) parent.getChildAt(0);
        }

        TextView messageView = toast.findViewById(R.id.message);
        messageView.setText(message);

        hintView = toast;

        Animation fadeIn = AnimationUtils.loadAnimation(toast.getContext(), R.anim.fade_in);
        fadeIn.setDuration(500);
        fadeIn.setInterpolator(new LinearInterpolator());
        fadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                if (darkStyle) {
                    toast.useDarkBackground();
                } else {
                    toast.useGreyBackground();
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                toast.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        toast.startAnimation(fadeIn);

        // Set after the animation starts; this value is the token that lets a later hint cancel an
        // earlier timeout.
        hintStartTime = System.currentTimeMillis();
        if (duration > 0) {
            handler.postDelayed(new HideHintTask(hintStartTime), duration);
        }
    }

    /**
     * @param callback    is notified about about the result in any case, including if permission is
     *                    already allowed without request.
     * @param permission  the name of the permission being checked.
     * @param requestCode int that is related to the permission request. Is sent back to the fragment
     *                    in {@link #onRequestPermissionsResult(int, String[], int[])}.
     */
    @TargetApi(23)
    public void requestPermission(PermissionCallback callback, String permission, int requestCode) {
        // Before API 23 permissions are granted at install, so the callback gets true at once.
        if (Build.VERSION.SDK_INT < 23) {
            callback.onResult(true);
            return;
        }

        Context context = getActivity();
        int permissionCheck = context.checkSelfPermission(permission);
        // An already granted permission also reports true synchronously, without a system dialog.
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            callback.onResult(true);
            return;
        }

        pendingPermission = new PermissionRequest(requestCode, callback, permission);
        // The system's answer comes back through onRequestPermissionsResult, which matches it
        // against pendingPermission.
        requestPermissions(new String[]{permission}, requestCode);
    }

    /**
     * Read in onViewCreated and setStatusBarVisible; subclasses return false to stop both from
     * changing the system UI.
     */
    protected boolean shouldShowStatusBar() {
        return true;
    }

    /**
     * Set only by setDirty and read by hasChanges.
     */
    private boolean dirty;
    /**
     * Set by setSaveRequired and read and cleared in finishLandscapeUpdate.
     */
    private boolean finishOnSave;

    /**
     * The editor's settings: debug mode, and whether the editor reports its steps to analytics
     * (the editor option "analytics", on unless turned off).
     */
    public static class Settings {
        public final boolean debug;
        public final boolean analyticsEnabled;

        public Settings(boolean debug, boolean analyticsEnabled) {
            this.debug = debug;
            this.analyticsEnabled = analyticsEnabled;
        }
    }

    protected Settings getSettings() {
        BooleanSettings settings = getDialogListener();
        // Analytics default to on both when the host has no BooleanSettings and when it stores no
        // "analytics" value.
        return new Settings(rs.lib.core.Debug2.enabled, settings == null || settings.getBoolean("analytics", true));
    }

    /**
     * The extras the editor was started with.
     */
    protected Bundle getLaunchArgs() {
        Activity activity = getActivity();
        Bundle extras = activity == null ? null : activity.getIntent().getExtras();
        // Never null: callers get an empty Bundle when detached or started without extras.
        return extras != null ? extras : new Bundle();
    }

    protected LandscapeSession getSession() {
        // Same object as getDataHolder, including its null result when detached.
        return getDataHolder();
    }

    /**
     * The editor activity's steps, or null when not attached to the editor.
     */
    protected EditorNavigator getNavigator() {
        Activity activity = getActivity();
        return activity instanceof EditorNavigator ? (EditorNavigator) activity : null;
    }

    protected EditorNavigator getFlow() {
        // Alias of getNavigator, so it is null in the same cases.
        return getNavigator();
    }

    protected EditorNavigator getFlowListener() {
        return getNavigator();
    }

    public boolean showsToolbar() {
        // Subclasses return false to have updateToolbar hide the action bar.
        return true;
    }

    /**
     * Shows the action bar with this screen's title, or hides it when the screen has none.
     */
    protected void updateToolbar() {
        androidx.appcompat.app.AppCompatActivity activity = (androidx.appcompat.app.AppCompatActivity) getActivity();
        if (activity == null || activity.getSupportActionBar() == null) return;
        // The title is refreshed only when the bar is shown.
        if (showsToolbar()) {
            activity.getSupportActionBar().show();
            updateTitle();
        } else {
            activity.getSupportActionBar().hide();
        }
    }

    /**
     * Shows the loaded photo data; subclasses fill their views from it.
     */
    public void bindLandscape(PhotoData photoData) {
        // The base version only refreshes the toolbar; overrides that skip super leave the bar as
        // it was.
        updateToolbar();
    }

    /**
     * A screen that stands alone ends the editor when it is left.
     */
    public boolean isStandalone() {
        // Reads the arg_finish_on_exit argument set at creation.
        return isFinishOnExit();
    }

    /**
     * @return true when back was consumed; while the screen works (progress shown) it is.
     */
    public boolean handleBack() {
        // Only inline progress counts; with a progress dialog this returns false.
        return isProgressViewShown();
    }

    protected boolean isPhotoReady() {
        // Ready means the data exists, is not recycled and has a result bitmap.
        return !requiresPhotoData();
    }

    public boolean hasChanges() {
        return dirty;
    }

    protected void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    protected boolean isSaved() {
        // True only after a successful onResult in this fragment.
        return isLandscapeUpdated();
    }

    /**
     * Saves the landscape when required (a new landscape is checked against one of the same name
     * first); finishActivity runs once it is saved. When no save is required, finishActivity runs
     * at once.
     */
    public void setSaveRequired(boolean required) {
        // Without a save it finishes at once. Otherwise the save flags a finish, and savePhoto is
        // true when there is no data or no source photo. Example: data with a source photo gives
        // startSave(false), which runs the same-name check in saveLandscapeWithConfirm.
        if (!required) {
            finishActivity();
            return;
        }
        finishOnSave = true;
        PhotoData data = getPhotoData();
        startSave(data == null || !data.hasSourcePhoto());
    }

    /**
     * The screen's work is done: onFinishing tells the editor.
     */
    protected void finishActivity() {
        // Subclasses override onFinishing to leave the screen differently.
        onFinishing();
    }

    /**
     * Ends the editor when the screen was opened to finish it.
     */
    protected void onFinishing() {
        hideProgress();
        // Outside a standalone screen, or without an EditorNavigator host, this only hides
        // progress.
        if (isFinishOnExit() && getNavigator() != null) {
            getNavigator().onFinish();
        }
    }

    /**
     * Leaves the screen, saving the landscape first when asked to: an edited landscape is saved in
     * place (then finishActivity runs), a new one goes to the editor's saving step.
     */
    protected void finishEditing(boolean save) {
        // Three cases. A save with data but no source photo goes through setSaveRequired(true). A
        // save with a source photo and a navigator goes to step 5. Everything else, including a
        // save with no data or no navigator, calls finishActivity at once.
        PhotoData data = getPhotoData();
        if (save && data != null && !data.hasSourcePhoto()) {
            setSaveRequired(true);
            return;
        }
        if (save && data != null && getNavigator() != null) {
            getNavigator().goToStep(5);
            return;
        }
        finishActivity();
    }

    /**
     * Whether the photo keeps its sky view (the sky is to be replaced).
     */
    public boolean wantsSkyView() {
        PhotoData data = getPhotoData();
        // With no data the answer is true, so callers assume a sky view until data arrives.
        return data == null || data.landscapeInfo.getManifest().getDefaultView().wantSky();
    }

    /**
     * A live preview of the sky is shown only for a photo whose sky is replaced.
     */
    protected boolean isPreviewEnabled() {
        // Also false with no data, unlike wantsSkyView, which returns true there.
        return getPhotoData() != null && wantsSkyView();
    }

    /**
     * Whether the stage keeps its own viewport rather than the photo's.
     */
    protected boolean useBaseViewport() {
        // Subclasses return true to keep the stage's own viewport.
        return false;
    }

    public boolean isCropReady() {
        // Same test as isPhotoReady.
        return isPhotoReady();
    }

    protected boolean hasCropChanges() {
        PhotoData data = getPhotoData();
        // Combines the photo's own modified flag with this screen's dirty flag.
        return data != null && (data.getModified() || hasChanges());
    }

    /**
     * Whether the user has placed the photo on the screen (an orientation is stored).
     */
    protected boolean hasCropSelection() {
        PhotoData data = getPhotoData();
        if (data == null) return false;
        yo.lib.gl.stage.landscape.LandscapeManifest manifest = data.landscapeInfo.getManifest();
        // Either orientation having stored info counts as a selection.
        return manifest.getOrientationInfo(Configuration.ORIENTATION_PORTRAIT) != null || manifest.getOrientationInfo(Configuration.ORIENTATION_LANDSCAPE) != null;
    }

    /**
     * The horizon is computed in the background: progress shows until it is found.
     */
    protected void prepareLoader() {
        // Only shows progress; whatever finishes the work must call hideProgress.
        showProgress();
    }

    protected void hideSwipeHint() {
        // Same as hideHint, including cancelling any pending auto-hide.
        hideHint();
    }

    /**
     * Drops the screen's passing state (its hint) when it is left for another step.
     */
    public void resetState() {
        // Clears hintStartTime too, so a scheduled timeout from the left screen does nothing.
        hideHint();
    }

    /**
     * Frees the screen's bitmaps when its view goes.
     */
    public void releaseResources() {
    }
}
