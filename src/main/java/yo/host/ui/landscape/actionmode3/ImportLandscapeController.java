/*
 * Imports a landscape from a picked URI and restores landscapes in bulk from a folder the user
 * chooses. Progress, toasts and activity requests go out through LiveData objects supplied by the
 * setters, while the source name and imported landscape URI are owned here and exposed through
 * getters. Imports run as background tasks: ImportTaskFinishListener handles single imports and
 * RestoreResultListener handles folder restores, both reaching private state through the static
 * access methods. A static flag shared by every instance marks a folder restore as running.
 */
package yo.host.ui.landscape.actionmode3;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.util.List;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import app.core.DebugLog;
import app.core.SystemContext;

import rs.lib.mp.event.ListenerKt;
import rs.lib.mp.file.RunnableTask;
import rs.lib.mp.locale.LocaleManager;
import rs.lib.util.CoreUtils;

import yo.host.Host;
import yo.host.YoHost;
import yo.host.migration2.HostConfig;
import yo.host.ui.landscape.LandscapeEditor;
import yo.host.ui.landscape.actionmode2.ActionStatus;
import yo.host.ui.landscape.actionmode2.LandscapeArgs;
import yo.host.ui.landscape.actionmode2.ToastMessage;

public final class ImportLandscapeController {
    public static final Companion Companion = new Companion(null);
    /**
     * Set while a folder restore runs, across all instances; importLandscapesFromUri asserts it is
     * false, and RestoreResultListener or onImportCancel clears it.
     */
    private static boolean importInProgress;
    private final MutableLiveData<Uri> landscapeUriState = new MutableLiveData<>();
    private final MutableLiveData<String> sourceState = new MutableLiveData<>();
    /**
     * Holds the running restore task so onImportCancel can cancel it; tasks started by startImport
     * are not stored here.
     */
    private LandscapeImportTask importTask;
    /**
     * URI parked while storage access is requested with code 12; onActivityResult reads it back.
     */
    private Uri pendingUri;
    private MutableLiveData<ActionStatus> progressViewState;
    private MutableLiveData<LandscapeArgs> activityTransitionState;
    private MutableLiveData<ToastMessage> toastState;

    public ImportLandscapeController() {
        SystemContext systemContext = SystemContext.geti();
        Intrinsics.checkExpressionValueIsNotNull(systemContext, "RsSystemContext.geti()");
        systemContext.getContext();
    }

    /**
     * Uses the package-level LandscapeImportTask, not the nested class of the same name; the
     * listener gets the task twice, once to detach itself and once to read the error and result
     * URI.
     */
    private final void startImport(Uri uri) {
        CoreUtils.clearPending();
        yo.host.ui.landscape.actionmode3.LandscapeImportTask importTask = new yo.host.ui.landscape.actionmode3.LandscapeImportTask(uri);
        importTask.onFinishSignal.add(ListenerKt.toListener(new ImportTaskFinishListener(importTask, importTask, this)));
        importTask.start();
    }

    public final void onUriPicked(Uri uri) {
        Intrinsics.checkParameterIsNotNull(uri, "uri");
        CoreUtils.clearPending();
        YoHost host = Host.geti();
        Intrinsics.checkExpressionValueIsNotNull(host, "Host.geti()");
        HostConfig model = host.getModel();
        Intrinsics.checkExpressionValueIsNotNull(model, "Host.geti().model");
        LandscapeEditor landscapeController = model.getLandscapeController();
        // True only with scoped storage and the landscape controller unavailable. The URI
        // is then parked and storage access is requested with code 12; onActivityResult resumes
        // the import.
        if (!(!DebugLog.isScopedStorage || landscapeController.isAvailable())) {
            this.pendingUri = uri;
            LandscapeArgs args = new LandscapeArgs();
            Bundle bundle = new Bundle();
            // The initial-location extra exists from API 26, so older versions open the picker at
            // its default place.
            if (Build.VERSION.SDK_INT >= 26) {
                bundle.putParcelable("android.provider.extra.INITIAL_URI", Uri.parse("content://com.android.externalstorage.documents/root/primary"));
            }
            args.extras = bundle;
            args.requestCode = 12;
            MutableLiveData<LandscapeArgs> activityTransitionState = this.activityTransitionState;
            if (activityTransitionState == null) {
                Intrinsics.throwUninitializedPropertyAccessException("myActivityTransitionState");
                throw null;
            }
            activityTransitionState.setValue(args);
            return;
        }
        // Progress is shown before the import starts and hidden again by ImportTaskFinishListener.
        MutableLiveData<ActionStatus> progressViewState = this.progressViewState;
        if (progressViewState == null) {
            Intrinsics.throwUninitializedPropertyAccessException("myProgressViewState");
            throw null;
        }
        progressViewState.setValue(ActionStatus.visibleStatus);
        startImport(uri);
    }

    /**
     * A non-OK result returns early and leaves pendingUri set. Code 12 resumes the parked import;
     * code 13 restores from the folder URI in the result, which must be present.
     */
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        CoreUtils.clearPending();
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (intent == null) {
            throw new IllegalStateException("Required value was null.");
        }
        if (requestCode == 12) {
            Uri uri = this.pendingUri;
            if (uri == null) {
                throw new IllegalStateException("Required value was null.");
            }
            startImport(uri);
        } else if (requestCode == 13) {
            Uri data = intent.getData();
            if (data == null) {
                throw new IllegalStateException("Required value was null.");
            }
            importLandscapesFromUri(data);
        }
    }

    public final void setToastState(MutableLiveData<ToastMessage> toastState) {
        Intrinsics.checkParameterIsNotNull(toastState, "toastState");
        this.toastState = toastState;
    }

    /**
     * Hides progress and detaches the finish listener before cancelling, so RestoreResultListener
     * does not run for the aborted task, then clears the shared flag so a new restore can start.
     */
    public final void onImportCancel() {
        DebugLog.logDebug("ImportLandscapeController", "onImportCancel");
        MutableLiveData<ActionStatus> progressViewState = this.progressViewState;
        if (progressViewState == null) {
            Intrinsics.throwUninitializedPropertyAccessException("myProgressViewState");
            throw null;
        }
        progressViewState.setValue(new ActionStatus(false));
        LandscapeImportTask landscapeImportTask = this.importTask;
        if (landscapeImportTask != null) {
            landscapeImportTask.onFinishSignal.removeAll();
            landscapeImportTask.cancelImport();
            this.importTask = null;
        }
        importInProgress = false;
    }

    /**
     * Must not run while another restore is active: the assertions check that no task is stored
     * and the shared flag is false. The listener is added with addOnce, and the task is stored
     * after it starts.
     */
    public final void importLandscapesFromUri(Uri uri) {
        Intrinsics.checkParameterIsNotNull(uri, "uri");
        DebugLog.logDebug("ImportLandscapeController", "importLandscapesFromUri: " + uri);
        CoreUtils.clearPending();
        CoreUtils.assertNull(this.importTask, "Ouch!");
        CoreUtils.assertFalse(importInProgress, "Ouch!");
        importInProgress = true;
        MutableLiveData<ActionStatus> progressViewState = this.progressViewState;
        if (progressViewState == null) {
            Intrinsics.throwUninitializedPropertyAccessException("myProgressViewState");
            throw null;
        }
        progressViewState.setValue(new ActionStatus(true, LocaleManager.getString("Please wait..."), true));
        LandscapeImportTask landscapeImportTask = new LandscapeImportTask(uri);
        landscapeImportTask.onFinishSignal.addOnce(ListenerKt.toListener(new RestoreResultListener(landscapeImportTask, this)));
        landscapeImportTask.start();
        this.importTask = landscapeImportTask;
    }

    public final void setProgressViewState(MutableLiveData<ActionStatus> viewState) {
        Intrinsics.checkParameterIsNotNull(viewState, "viewState");
        this.progressViewState = viewState;
    }

    public final LiveData<String> getSourceState() {
        return this.sourceState;
    }

    public final void setActivityTransitionState(MutableLiveData<LandscapeArgs> state) {
        Intrinsics.checkParameterIsNotNull(state, "state");
        this.activityTransitionState = state;
    }

    public final LiveData<Uri> getLandscapeUriStateValue() {
        return this.landscapeUriState;
    }

    /**
     * Asks for the folder to restore landscapes from; its result comes back with code 13.
     */
    public final void restore() {
        LandscapeArgs args = new LandscapeArgs();
        args.requestCode = 13;
        // Uses activityTransitionState directly, so setActivityTransitionState must have been
        // called first.
        this.activityTransitionState.setValue(args);
    }

    /**
     * Static bridges for the shared flag, used by Companion.
     */
    public static final boolean access$getImportInProgress$cp() {
        return importInProgress;
    }

    public static final void access$setImportInProgress$cp(boolean inProgress) {
        importInProgress = inProgress;
    }

    /**
     * Bridges for the listener classes; the getters for progress and toast state throw a Kotlin
     * exception when the matching setter was never called.
     */
    public static final MutableLiveData access$getLandscapeUriState$p(ImportLandscapeController importLandscapeController) {
        return importLandscapeController.landscapeUriState;
    }

    public static final MutableLiveData access$getProgressViewState$p(ImportLandscapeController importLandscapeController) {
        MutableLiveData<ActionStatus> progressViewState = importLandscapeController.progressViewState;
        if (progressViewState == null) {
            Intrinsics.throwUninitializedPropertyAccessException("myProgressViewState");
            throw null;
        }
        return progressViewState;
    }

    public static final MutableLiveData access$getSourceState$p(ImportLandscapeController importLandscapeController) {
        return importLandscapeController.sourceState;
    }

    public static final MutableLiveData access$getToastState$p(ImportLandscapeController importLandscapeController) {
        MutableLiveData<ToastMessage> toastState = importLandscapeController.toastState;
        if (toastState == null) {
            Intrinsics.throwUninitializedPropertyAccessException("myToastState");
            throw null;
        }
        return toastState;
    }

    public static final void access$setImportTask$p(ImportLandscapeController importLandscapeController, LandscapeImportTask landscapeImportTask) {
        importLandscapeController.importTask = landscapeImportTask;
    }

    /**
     * Exposes the shared in-progress flag to other classes.
     */
    public static final class Companion {
        private Companion() {
        }

        public final boolean isImportInProgress() {
            return ImportLandscapeController.access$getImportInProgress$cp();
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final void setImportInProgress(boolean inProgress) {
            ImportLandscapeController.access$setImportInProgress$cp(inProgress);
        }
    }

    /**
     * Background task for folder restores: doRun calls LandscapeDirImportHelper.importFromUri, and
     * its list of ImportItem becomes the result RestoreResultListener reads.
     */
    static final class LandscapeImportTask extends RunnableTask<List<? extends LandscapeDirImportHelper.ImportItem>> {
        private final Uri uri;
        private final LandscapeDirImportHelper importer;

        public LandscapeImportTask(Uri uri) {
            super();
            Intrinsics.checkParameterIsNotNull(uri, "myUri");
            this.uri = uri;
            this.importer = new LandscapeDirImportHelper();
        }

        /**
         * Stops the helper first, then marks the task itself cancelled.
         */
        public final void cancelImport() {
            this.importer.cancel();
            cancel();
        }

        @Override
        protected void doRun() {
            setResult(this.importer.importFromUri(this.uri));
        }
    }
}
