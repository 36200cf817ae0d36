/*
 * Drives the landscape editing flows of the organizer screen: choosing a photo from the gallery or
 * camera, opening it in the ValdeRo editor, reopening existing landscapes for editing, and
 * handling the results that come back. Each flow builds a LandscapeArgs with a request code and
 * dispatches it on activityRequestSignal, so the listener starts the activity. Results are fed
 * into onActivityResult, which routes them by that same code. setOrganizerParams, setToastState
 * and setPermissionDialogState must be called before the flows that read them, or a Kotlin
 * UninitializedPropertyAccessException is thrown. photoFileUri and editedLandscapeId carry state
 * from request to result and survive through the instance state Bundle.
 */
package yo.host.ui.landscape.actionmode3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;

import androidx.core.content.FileProvider;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import app.core.DebugLog;
import app.core.SystemContext;
import app.events.Signal;
import app.util.DeviceUtils;
import app.main.PermissionCallback;
import app.valdero.utils.StreamUtils;

import rs.lib.core.Analytics2;
import rs.lib.core.Debug2;
import rs.lib.mp.locale.LocaleManager;

import yo.host.options.GeneralOptions;
import yo.host.options.ValdeRoOptions;
import yo.host.ui.landscape.LandscapeOrganizerParams;
import yo.host.ui.landscape.actionmode.SingleEventLiveData;
import yo.host.ui.landscape.actionmode2.LandscapeArgs;
import yo.host.ui.landscape.actionmode2.PermissionRequest;
import yo.host.ui.landscape.actionmode2.ToastMessage;
import yo.host.ui.landscape.actionmode.model.LandscapeLabels;
import yo.host.ui.landscape.holder.LandscapeViewItem;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.valdero.core.PhotoLandscapeHelper;

public final class EditLandscapeController {
    // Saved instance state keys
    private static final String EXTRA_PHOTO_FILE_URI = "extra_photo_file_uri";
    private static final String EXTRA_EDITED_LANDSCAPE_ID = "extra_edited_landscape_id";
    private static final String EXTRA_GALLERY_AND_CAMERA_BUTTONS_DISCOVERY = "extra_gallery_and_camera_buttons_discovery";
    /**
     * Fired after the storage permission is granted from the dialog, right after browsing starts;
     * clearSignals leaves its listeners in place.
     */
    public Signal<Object> permissionGrantedSignal = new Signal<>();
    /**
     * Carries the id string of a landscape whose request 5 or 7 came back with changes.
     */
    public Signal<String> recentLandscapeSignal = new Signal<>();
    /**
     * Every outgoing activity request goes through here; the request code tells the receiver what
     * to start and is the code onActivityResult expects back.
     */
    public Signal<LandscapeArgs> activityRequestSignal = new Signal<>();
    private final Context context;
    /**
     * Receives LandscapeLabels whose name is the landscape id, after the editor reports an updated
     * landscape for code 8 or 9.
     */
    private final MutableLiveData<LandscapeLabels> landscapeSelection = new SingleEventLiveData<>();
    private final Picasso picasso = Picasso.get();
    private LandscapeOrganizerParams organizerParams;
    /**
     * Id of the landscape in use, taken from the organizer params; it decides between code 7 and
     * code 8 in onEditItem and serves as the fallback in handleEditorResult.
     */
    private String currentLandscapeId;
    /**
     * Starts as the organizer params' discovery flag and is cleared once a gallery or camera photo
     * is handed to the editor; it is kept across instance state.
     */
    private boolean galleryAndCameraDiscovery;
    /**
     * Target of the camera capture; it must outlive the camera activity, so it is saved in
     * onSaveInstanceState, and it is cleared after a successful camera result.
     */
    private Uri photoFileUri;
    /**
     * Id recorded when an edit request is sent; handleLandscapeEdited deletes that landscape's
     * thumbnail when the edit returns with changes.
     */
    private String editedLandscapeId;
    private MutableLiveData<ToastMessage> toastState;

    private MutableLiveData<PermissionRequest> permissionDialogState;

    static {
        new Companion(null);
    }

    public EditLandscapeController() {
        SystemContext systemContext = SystemContext.geti();
        Intrinsics.checkExpressionValueIsNotNull(systemContext, "RsSystemContext.geti()");
        Context context = systemContext.getContext();
        this.context = context;
    }

    public static final void access$startBrowse(EditLandscapeController controller) {
        controller.startBrowse();
    }

    /**
     * Request code 3 asks for a gallery pick; its result goes to handleGalleryResult.
     */
    private final void startBrowse() {
        LandscapeArgs args = new LandscapeArgs();
        args.requestCode = 3;
        this.activityRequestSignal.dispatch(args);
    }

    private final File createCameraPhotoFile() {
        Context context = this.context;
        // onOpenCamera treats a null return as failure and shows an error toast.
        return StreamUtils.createCacheFile(context, createCameraFileName(), ".jpg");
    }

    /**
     * Throws when no current landscape is known; otherwise sends request 8, whose result is
     * handled by handleEditorResult.
     */
    private final void reopenCurrentLandscape() {
        String currentLandscapeId = this.currentLandscapeId;
        if (currentLandscapeId == null) {
            throw new IllegalStateException("selected landscape null");
        } else if (currentLandscapeId != null) {
            sendEditRequest(currentLandscapeId, 8);
        }
    }

    private final String createCameraFileName() {
        // Builds the name from the current time with pattern yyyyMMdd_HHmmss; Locale.US keeps the
        // format independent of the device language, and two names built within the same second
        // are equal.
        return "camera_landscape_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
    }

    private final void showPermissionDialog() {
        DebugLog.logDebug("CreateLandscapeController", "showPermissionDialog");
        PermissionRequest state = createPermissionDialogState();
        // Publishes the request through the LiveData given to setPermissionDialogState; without it
        // a Kotlin exception is thrown.
        MutableLiveData<PermissionRequest> permissionDialogState = this.permissionDialogState;
        if (permissionDialogState == null) {
            Intrinsics.throwUninitializedPropertyAccessException("myPermissionDialogState");
            throw null;
        }
        permissionDialogState.setValue(state);
    }

    /**
     * Drops the listeners of recentLandscapeSignal and activityRequestSignal only.
     */
    public final void clearSignals() {
        this.recentLandscapeSignal.removeAll();
        this.activityRequestSignal.removeAll();
    }

    public final LiveData<LandscapeLabels> getLandscapeSelection() {
        return this.landscapeSelection;
    }

    public final boolean isGalleryAndCameraDiscovery() {
        return this.galleryAndCameraDiscovery;
    }

    public final void onBrowseForPhoto() {
        DebugLog.logDebug("CreateLandscapeController", "onBrowseForPhoto");
        // With scoped storage, the permission check is skipped and browsing
        // starts at once.
        if (!DebugLog.isScopedStorage && !DeviceUtils.hasPermission(this.context, "android.permission.READ_EXTERNAL_STORAGE")) {
            showPermissionDialog();
        } else {
            startBrowse();
        }
    }

    public final void onEditCurrentLandscape() {
        reopenCurrentLandscape();
    }

    public final void onOpenCamera() {
        DebugLog.logDebug("CreateLandscapeController", "onOpenCamera");
        if (Build.VERSION.SDK_INT >= 24) {
            File cameraPhotoFile = createCameraPhotoFile();
            // A cache file that could not be made ends the flow with an error toast and no camera
            // request.
            if (cameraPhotoFile == null) {
                MutableLiveData<ToastMessage> toastState = this.toastState;
                if (toastState == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("myToastState");
                    throw null;
                }
                toastState.setValue(new ToastMessage(LocaleManager.getString("Error"), 0));
                return;
            } else {
                Context context = this.context;
                this.photoFileUri = FileProvider.getUriForFile(context, "yo.app.fileprovider", cameraPhotoFile);
            }
        } else {
            File externalStoragePublicDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            this.photoFileUri = Uri.fromFile(new File(externalStoragePublicDirectory, createCameraFileName() + ".jpg"));
        }
        // Checked after both branches; with no URI the flow stops with an error toast.
        if (this.photoFileUri == null) {
            MutableLiveData<ToastMessage> toastState = this.toastState;
            if (toastState == null) {
                Intrinsics.throwUninitializedPropertyAccessException("myToastState");
                throw null;
            }
            toastState.setValue(new ToastMessage(LocaleManager.getString("Error"), 0));
            return;
        }
        // Request code 2 carries the target URI; handleCameraResult later reads the photo from
        // photoFileUri, not from the result intent.
        LandscapeArgs args = new LandscapeArgs();
        args.requestCode = 2;
        args.uri = this.photoFileUri;
        this.activityRequestSignal.dispatch(args);
    }

    /**
     * Routes results by request code: 2 camera, 3 gallery, 5 and 7 edits of listed landscapes, 8
     * and 9 editor results. Returns true for these codes and false for any other, leaving it
     * unhandled here.
     */
    public final boolean onActivityResult(int requestCode, int resultCode, Intent intent) {
        DebugLog.logDebug("CreateLandscapeController", "onActivityResult: request=" + requestCode + ", result=" + resultCode + ", " + intent);
        if (requestCode != 2) {
            if (requestCode != 3) {
                if (!(requestCode == 5 || requestCode == 7)) {
                    if (!(requestCode == 8 || requestCode == 9)) {
                        return false;
                    }
                    handleEditorResult(requestCode, resultCode, intent);
                } else {
                    handleLandscapeEdited(resultCode, intent);
                }
            } else {
                handleGalleryResult(resultCode, intent);
            }
        } else {
            handleCameraResult(resultCode);
        }
        return true;
    }

    /**
     * The camera URI and edited id are written only when set, so a later restore leaves absent
     * fields untouched; the discovery flag is always written.
     */
    public final void onSaveInstanceState(Bundle bundle) {
        Intrinsics.checkParameterIsNotNull(bundle, "outState");
        DebugLog.logDebug("CreateLandscapeController", "onSaveInstanceState");
        Uri uri = this.photoFileUri;
        if (uri != null) {
            bundle.putParcelable(EXTRA_PHOTO_FILE_URI, uri);
        }
        String landscapeId = this.editedLandscapeId;
        if (landscapeId != null) {
            bundle.putString(EXTRA_EDITED_LANDSCAPE_ID, landscapeId);
        }
        bundle.putBoolean(EXTRA_GALLERY_AND_CAMERA_BUTTONS_DISCOVERY, this.galleryAndCameraDiscovery);
    }

    /**
     * Restores only keys that are present; the discovery flag falls back to false when missing.
     */
    public final void onRestoreInstanceState(Bundle bundle) {
        Intrinsics.checkParameterIsNotNull(bundle, "savedInstanceState");
        DebugLog.logDebug("CreateLandscapeController", "onRestoreInstanceState");
        if (bundle.containsKey(EXTRA_PHOTO_FILE_URI)) {
            this.photoFileUri = (Uri) bundle.getParcelable(EXTRA_PHOTO_FILE_URI);
        }
        if (bundle.containsKey(EXTRA_EDITED_LANDSCAPE_ID)) {
            this.editedLandscapeId = bundle.getString(EXTRA_EDITED_LANDSCAPE_ID, null);
        }
        this.galleryAndCameraDiscovery = bundle.getBoolean(EXTRA_GALLERY_AND_CAMERA_BUTTONS_DISCOVERY, false);
    }

    /**
     * Discovery analytics fire on any result, cancelled or not; only RESULT_OK with a non-null
     * intent opens the picked URI in the editor, with removeSource and isCameraPhoto both false.
     */
    private final void handleGalleryResult(int resultCode, Intent intent) {
        LandscapeOrganizerParams landscapeOrganizerParams = this.organizerParams;
        if (landscapeOrganizerParams == null) {
            Intrinsics.throwUninitializedPropertyAccessException("myOrganizerParams");
            throw null;
        }
        if (landscapeOrganizerParams.discovery) {
            Analytics2.instance.trackEvent("lo_discovery_photo_selected", null);
        }
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (intent == null) {
            return;
        }
        openPhotoInValdeRo(intent.getData(), false, false);
        this.galleryAndCameraDiscovery = false;
    }

    /**
     * Records the id before dispatching so handleLandscapeEdited can use it; the id string itself
     * becomes the request URI.
     */
    private final void sendEditRequest(String landscapeId, int requestCode) {
        this.editedLandscapeId = landscapeId;
        LandscapeArgs args = new LandscapeArgs();
        args.requestCode = requestCode;
        args.uri = Uri.parse(landscapeId);
        this.activityRequestSignal.dispatch(args);
    }

    /**
     * Builds a request for WRITE_EXTERNAL_STORAGE whose callback starts browsing and fires
     * permissionGrantedSignal only when the first grant result is 0,
     * PackageManager.PERMISSION_GRANTED; an empty array, as delivered when the request is
     * interrupted, does nothing.
     */
    public final PermissionRequest createPermissionDialogState() {
        PermissionRequest myPermissionDialogState = new PermissionRequest("android.permission.WRITE_EXTERNAL_STORAGE");
        myPermissionDialogState.permissionState = new PermissionCallback() {
            @Override
            public void onResult(int[] grantResults) {
                Intrinsics.checkParameterIsNotNull(grantResults, "grantResults");
                if (grantResults.length == 0) {
                    return;
                }
                if (grantResults[0] != 0) {
                    return;
                }
                EditLandscapeController.access$startBrowse(EditLandscapeController.this);
                Signal.dispatch$default(EditLandscapeController.this.permissionGrantedSignal, null, 1, null);
            }
        };
        myPermissionDialogState.code = 124;
        myPermissionDialogState.label = LocaleManager.getString("A permission required to open files");
        return myPermissionDialogState;
    }

    /**
     * Handles codes 5 and 7. Goes on only for RESULT_OK, a non-null data URI and a true
     * extra_has_changes; then the thumbnail of the id recorded at request time is deleted, when
     * one was recorded, and the returned id is sent on recentLandscapeSignal.
     */
    private final void handleLandscapeEdited(int resultCode, Intent intent) {
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (intent == null || intent.getData() == null) {
            return;
        }
        if (!intent.getBooleanExtra("extra_has_changes", false)) {
            return;
        }
        String landscapeId = String.valueOf(intent.getData());
        String editedId = this.editedLandscapeId;
        if (editedId != null) {
            if (Intrinsics.areEqual(landscapeId, editedId)) {
                editedId = landscapeId;
            }
            deleteAndInvalidate(editedId);
        }
        this.recentLandscapeSignal.dispatch(landscapeId);
    }

    /**
     * Takes the photo from photoFileUri, since the camera writes to the URI it was given, with
     * removeSource and isCameraPhoto true; clearing photoFileUri afterwards makes a repeated
     * code-2 result return early.
     */
    private final void handleCameraResult(int resultCode) {
        LandscapeOrganizerParams landscapeOrganizerParams = this.organizerParams;
        if (landscapeOrganizerParams == null) {
            Intrinsics.throwUninitializedPropertyAccessException("myOrganizerParams");
            throw null;
        }
        if (landscapeOrganizerParams.discovery) {
            Analytics2.instance.trackEvent("lo_discovery_camera_result", null);
        }
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        Uri uri = this.photoFileUri;
        if (uri == null) {
            return;
        }
        openPhotoInValdeRo(uri, true, true);
        this.photoFileUri = null;
        this.galleryAndCameraDiscovery = false;
    }

    public final void setToastState(MutableLiveData<ToastMessage> toastState) {
        Intrinsics.checkParameterIsNotNull(toastState, "toastState");
        this.toastState = toastState;
    }

    /**
     * Sends request 9 with a Bundle holding the ValdeRo parameter bundle under extra_params when
     * present, plus the remove-source, discovery and camera-photo flags; the result comes back to
     * handleEditorResult, which reads extra_params again through applyEditorParams.
     */
    public final void openPhotoInValdeRo(Uri uri, boolean removeSource, boolean isCameraPhoto) {
        LandscapeOrganizerParams landscapeOrganizerParams = this.organizerParams;
        if (landscapeOrganizerParams == null) {
            Intrinsics.throwUninitializedPropertyAccessException("myOrganizerParams");
            throw null;
        } else if (landscapeOrganizerParams.discovery) {
            Analytics2.instance.trackEvent("lo_discovery_open_photo_in_se", null);
        }
        Bundle bundle = new Bundle();
        Bundle valdeRoBundle = new ValdeRoOptions().getValdeRoBundle();
        if (valdeRoBundle != null) {
            bundle.putBundle("extra_params", valdeRoBundle);
        }
        bundle.putBoolean("param_remove_source", removeSource);
        bundle.putBoolean("discovery", landscapeOrganizerParams.discovery);
        bundle.putBoolean("extra_is_camera_photo", isCameraPhoto);
        LandscapeArgs args = new LandscapeArgs();
        args.requestCode = 9;
        args.extras = bundle;
        args.uri = uri;
        this.activityRequestSignal.dispatch(args);
    }

    public final void setPermissionDialogState(MutableLiveData<PermissionRequest> permissionDialogState) {
        Intrinsics.checkParameterIsNotNull(permissionDialogState, "permissionDialogState");
        this.permissionDialogState = permissionDialogState;
    }

    /**
     * Must run before any gallery, camera or editor flow; it also resets the discovery flag and
     * current id from the params, overwriting restored instance state if called after
     * onRestoreInstanceState.
     */
    public final void setOrganizerParams(LandscapeOrganizerParams landscapeOrganizerParams) {
        Intrinsics.checkParameterIsNotNull(landscapeOrganizerParams, "params");
        this.organizerParams = landscapeOrganizerParams;
        this.galleryAndCameraDiscovery = landscapeOrganizerParams.discovery;
        this.currentLandscapeId = landscapeOrganizerParams.getCurrentLandscapeId();
    }

    /**
     * An item equal to the current landscape is reopened with code 8; any other item, or any item
     * when no current id is known, goes out with code 7.
     */
    public final void onEditItem(LandscapeViewItem landscapeViewItem) {
        Intrinsics.checkParameterIsNotNull(landscapeViewItem, "viewItem");
        String currentId = this.currentLandscapeId;
        if (currentId == null || !Intrinsics.areEqual(landscapeViewItem.landscapeId, currentId)) {
            sendEditRequest(landscapeViewItem.landscapeId, 7);
        } else {
            reopenCurrentLandscape();
        }
    }

    /**
     * Handles codes 8 and 9. A non-OK result is ignored and an OK result without an intent throws.
     * Work proceeds only when param_landscape_updated is true: the made-landscape flag and user
     * property are set, editor parameters are stored, and the returned id is looked up.
     */
    private final void handleEditorResult(int requestCode, int resultCode, Intent intent) {
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (intent == null) {
            throw new IllegalStateException("Required value was null.");
        }
        if (!intent.getBooleanExtra("param_landscape_updated", false)) {
            return;
        }
        GeneralOptions.markPhotoLandscapeMade();
        Analytics2.instance.setUserProperty("photo_landscape_made", "true");
        applyEditorParams(intent);
        String landscapeId = String.valueOf(intent.getData());
        LandscapeInfo landscapeInfo = LandscapeInfoCollection.geti().get(landscapeId);
        // Without info for the returned id, the current landscape is used when it differs from it
        boolean useCurrentLandscape = false;
        if (landscapeInfo == null) {
            String currentId = this.currentLandscapeId;
            if (currentId != null && !Intrinsics.areEqual(currentId, landscapeId)) {
                useCurrentLandscape = true;
            }
        }
        // Reached when info is missing and the current id is absent or equal to the returned one.
        // Example: returned "x", current "x", code 8: the report lists both ids; returned "x",
        // current "y": no report, and the thumbnail of "y" is deleted instead.
        if (!useCurrentLandscape && landscapeInfo == null) {
            StringBuilder builder = new StringBuilder();
            builder.append("editedLandscapeId=");
            builder.append(landscapeId);
            if (requestCode == 8) {
                builder.append("\n");
                builder.append("currentLandscapeId=");
                builder.append(this.currentLandscapeId);
            }
            String details = builder.toString();
            Intrinsics.checkExpressionValueIsNotNull(details, "builder.toString()");
            // Outside tracing the problem is only logged to analytics and the method ends without
            // publishing a selection; with tracing on it throws.
            if (!Debug2.isTracing) {
                DebugLog.analyticsAssertLabeled("landscapeInfo null", details);
                return;
            }
            throw new RuntimeException("landscapeInfo null: " + details);
        }
        String invalidatedId;
        if (useCurrentLandscape) {
            invalidatedId = this.currentLandscapeId;
            if (invalidatedId == null) {
                throw new IllegalStateException("Required value was null.");
            }
        } else {
            invalidatedId = landscapeId;
        }
        deleteAndInvalidate(invalidatedId);
        // The selection always names the returned id, even when the deleted thumbnail was the
        // current landscape's.
        LandscapeLabels landscapeLabels = new LandscapeLabels();
        landscapeLabels.name = landscapeId;
        landscapeLabels.description = null;
        this.landscapeSelection.setValue(landscapeLabels);
    }

    /**
     * Deletes the thumbnail file on disk and drops Picasso's memory-cache entry for it, so the
     * next load decodes the file again rather than reusing a cached bitmap; the delete's boolean
     * result is not checked.
     */
    private final void deleteAndInvalidate(String landscapeId) {
        PhotoLandscapeHelper photoLandscapeHelper = new PhotoLandscapeHelper(this.context);
        File thumbnailFile = photoLandscapeHelper.getThumbnailFile(LandscapeInfoCollection.geti().get(landscapeId));
        thumbnailFile.delete();
        this.picasso.invalidate(thumbnailFile);
    }

    /**
     * Only a result with extras that include extra_params reaches ValdeRoOptions.loadValdeRoItems;
     * otherwise the stored options stay as they are.
     */
    private final void applyEditorParams(Intent intent) {
        if (intent.getExtras() == null) {
            return;
        }
        if (!intent.hasExtra("extra_params")) {
            return;
        }
        Bundle bundleExtra = intent.getBundleExtra("extra_params");
        ValdeRoOptions valdeRoOptions = new ValdeRoOptions();
        valdeRoOptions.loadValdeRoItems(bundleExtra);
    }

    /**
     * Works like an edit request with code 5: records the id and dispatches it as the URI, and the
     * result goes to handleLandscapeEdited.
     */
    public final void onItemPicked(LandscapeViewItem landscapeViewItem) {
        Intrinsics.checkParameterIsNotNull(landscapeViewItem, "landscapeViewItem");
        this.editedLandscapeId = landscapeViewItem.landscapeId;
        LandscapeArgs args = new LandscapeArgs();
        args.requestCode = 5;
        args.uri = Uri.parse(landscapeViewItem.landscapeId);
        this.activityRequestSignal.dispatch(args);
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
