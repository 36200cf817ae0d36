/*
 * Holds the state of a screen that lists landscape categories and reacts to its clicks, lifecycle
 * calls and activity results, publishing everything the fragment must show through LiveData and
 * Signal fields. The constructor wires four controllers (edit, import, storage migration and
 * action mode) and a category repository to shared streams such as navigationEvents, progressState
 * and snackbarEvents, so their output reaches the same observers. Category lists arrive from the
 * repository in onItemsLoaded, which marks the selection and plans a scroll, and the screen's
 * answer to its host is published by openLandscape as an OrganizerResult. init must run before
 * anything reads organizerParams, and onCleared removes every observer the constructor registered
 * with observeForever.
 */
package yo.host.ui.landscape.actionmode;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.core.BuildFlags;
import app.core.DebugLog;
import app.events.ObservableValue;
import app.events.Signal;
import app.util.DeviceUtils;
import app.core.system.util.StorageUtils;
import kotlin.Unit;
import rs.lib.mp.Analytics;
import rs.lib.core.Debug2;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.event.ListenerKt;
import rs.lib.mp.locale.LocaleManager;
import rs.lib.mp.time.Timer;
import rs.lib.util.CoreUtils;
import rs.lib.util.StringUtils;
import app.landscape.catalog.LandscapeCatalog;
import app.main.PermissionCallback;
import yo.host.Host;
import yo.host.model.HostModel;
import yo.host.migration2.SubscriptionStatus;
import yo.host.options.GeneralOptions;
import yo.host.model.options.LocationOptions;
import yo.host.ratedialog.TextHolder;
import yo.host.migration.MoveLandscapesToPermittedStorageTask;
import yo.host.ui.landscape.LandscapeOrganizerParams;
import yo.host.ui.landscape.actionmode2.ActionStatus;
import yo.host.ui.landscape.actionmode2.ActionModeItem;
import yo.host.ui.landscape.actionmode2.ActionModeState;
import yo.host.ui.landscape.actionmode2.FragmentTransitionState;
import yo.host.ui.landscape.actionmode.model.DialogState;
import yo.host.ui.landscape.actionmode2.PanelMode;
import yo.host.ui.landscape.actionmode2.PermissionRequest;
import yo.host.ui.landscape.actionmode2.LandscapeArgs;
import yo.host.ui.landscape.actionmode2.ScreenPosition;
import yo.host.ui.landscape.actionmode2.ToastMessage;
import yo.host.ui.landscape.actionmode.model.UnlockDialogState;
import yo.host.ui.landscape.actionmode.model.CategoryQuery;
import yo.host.ui.landscape.actionmode.model.LandscapeFactory;
import yo.host.ui.landscape.actionmode.model.LandscapeFlags;
import yo.host.ui.landscape.actionmode.model.LandscapeLabels;
import yo.host.ui.landscape.actionmode.model.LandscapeOptions;
import yo.host.ui.landscape.actionmode.model.state.OrganizerResult;
import yo.host.ui.landscape.actionmode3.ActionModeController;
import yo.host.ui.landscape.actionmode3.EditLandscapeController;
import yo.host.ui.landscape.actionmode3.ImportLandscapeController;
import yo.host.ui.landscape.actionmode3.LandscapeMigrationController;
import yo.host.ui.landscape.card.LandscapeCardFragment;
import yo.host.ui.landscape.cardimage.FileInfoReader;
import yo.host.ui.landscape.category.LandscapeCategoryItemsFragment;
import yo.host.ui.landscape.holder.CategoryViewItem;
import yo.host.ui.landscape.holder.LandscapeViewItem;
import yo.host.ui.landscape.repository.NativeLandscapeRepository;
import yo.host.ui.landscape.repository.Resource;
import yo.host.ui.landscape.repository.ShowcaseViewItemRepository;
import yo.host.ui.landscape.repository.ViewItemRepository;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.lib.model.landscape.LandscapeShowcaseRepository;
import yo.lib.model.location.LocationManager;

/**
 * View model of the landscape organizer screen.
 * Routes navigation requests, activity results and category data between the fragment and its controllers.
 */
public final class LandscapeViewModel extends AndroidViewModel {
	/**
	 * Delay before a hidden fragment is told to dispose; the static block sets it to ten minutes,
	 * 600000 ms, and startDisposeTimer passes it to the Timer.
	 */
	private static final long DISPOSE_DELAY_MS;
	/**
	 * Becomes true when an author landscape is chosen, when the card screen reports result 12, or
	 * when it returns an item marked "edited"; setResult copies it into the result.
	 */
	private boolean modified;
	/**
	 * False until the first onItemsLoaded pass ends. During that first pass, non-native categories
	 * are hidden when nothing or a native landscape is selected; later passes set them visible
	 * again.
	 */
	private boolean categoriesLoaded;
	/**
	 * Set by startRestoring before the reloads it triggers. While true, the repository status
	 * observer in getCategoryUpdatesLiveData calls onRestoringFinished, which clears it, and
	 * onItemsLoaded skips its own scroll.
	 */
	private boolean restoring;
	private boolean unlocked;
	/**
	 * Null whenever no dispose countdown runs; cancelDisposeTimer stops the timer and resets this
	 * to null.
	 */
	private Timer disposeTimer;
	/**
	 * 1 or 0 as chosen in init, overwritten by the card screen's "bindingPropItem" extra; passed
	 * to the card arguments and turned into result.bindGlobally when it equals 1.
	 */
	private int bindingProp;
	/**
	 * Null until onArgumentsChanged runs; buildOrganizerState, onItemsLoaded, scrollToSelection,
	 * setResult and others dereference it.
	 */
	private LandscapeOrganizerParams organizerParams;
	/**
	 * Kept in a field so onCleared can remove the same instance from permissionGrantedSignal.
	 */
	private final Listener<Object> resetListener;
	/**
	 * These observers are registered with observeForever in the constructor, which ties them to no
	 * lifecycle, so they are held here for the matching removeObserver calls in onCleared.
	 */
	private final Observer<Uri> recentUriObserver;
	private final Observer<String> stringObserver;
	private final Observer<Resource<List<CategoryViewItem>>> loadResultObserver;
	private final Observer<List<CategoryViewItem>> categoriesObserver;
	private final Observer<LandscapeLabels> authorResultObserver;
	/**
	 * Subscription state captured at construction; shouldReload compares it with the current state
	 * to notice a subscription that started or ended while the screen lived.
	 */
	private final boolean licensedAtStart;
	private final LandscapeMigrationController folderController;
	private final ImportLandscapeController restoreController;
	private final ViewItemRepository categoryRepository;
	private Signal<Bundle> moreEvents;
	/**
	 * Showcase footer state: expanded while the showcase repository loads, collapsed after an
	 * error and hidden otherwise; onShowcaseLoadMore uses it to refuse overlapping requests.
	 */
	private final MutableLiveData<PanelMode> showcaseLoadState;
	private final MutableLiveData<Boolean> loadCompleted;
	public Signal<LandscapeFactory> itemUpdates;
	private final MutableLiveData<CategoryQuery> categoryUpdates; //notifies category view changes
	/**
	 * Shared with the import, migration and action mode controllers, which all write their
	 * progress into it.
	 */
	private final MutableLiveData<ActionStatus> progressState;
	private final MutableLiveData<OrganizerResult> organizerResult;
	private final MutableLiveData<LandscapeOptions> toolbarState;
	private final MutableLiveData<PermissionRequest> permissionRequest;
	/**
	 * Shared with the edit, import and action mode controllers; each request's code comes back
	 * through onActivityResult, which routes the result by that code.
	 */
	private final MutableLiveData<LandscapeArgs> navigationEvents;
	private final MutableLiveData<ToastMessage> snackbarEvents;
	private final MutableLiveData<ActionModeState> hintState;
	private final MutableLiveData<DialogState> dialogState;
	/**
	 * Carries a category index only, used to scroll the list to a whole category such as the
	 * author one.
	 */
	private final MutableLiveData<Integer> scrollPosition;
	/**
	 * Carries both a category index and an item index, so the list can scroll to a single
	 * landscape.
	 */
	private final MutableLiveData<ScreenPosition> scrollTarget;
	private final MutableLiveData<Boolean> restoreResult;
	private final MutableLiveData<LandscapeFlags> discoveryState;
	private final MutableLiveData<Boolean> restoreRequest;
	private final MutableLiveData<DialogState> unlockEvents;
	private final MutableLiveData<Boolean> disposeState;
	private final MutableLiveData<FragmentTransitionState> transitionState;
	/**
	 * True until scrollToSelection posts a position, so the automatic scroll to the selection
	 * happens at most once per view model.
	 */
	private boolean scrollPending;
	/**
	 * Holds the id of the selected landscape, or null for none; onItemsLoaded falls back to the
	 * item marked isDefault when it is null.
	 */
	private final TextHolder selectionStore;
	private final EditLandscapeController browserController;
	private final ActionModeController showcaseController;

	static {
		boolean verbose = Debug2.isVerbose;
		DISPOSE_DELAY_MS = TimeUnit.MINUTES.toMillis(10L);
	}

	public LandscapeViewModel(Application application) {
		super(application);
		// A permission grant reported by the edit controller restarts the restore of user
		// landscapes.
		resetListener = ListenerKt.toListener(value -> {
			startRestoring();
			return Unit.INSTANCE;
		});
		// A URI produced by the import controller is opened as a landscape in the "recent"
		// category with result code -1, which is Activity.RESULT_OK.
		recentUriObserver = new Observer<Uri>() {
			@Override
			public void onChanged(Uri uri) {
				String path = uri.toString();
				openLandscape(new LandscapeSelection(path, "recent", null), -1);
			}
		};
		// The import controller names a category id here, and that category is reloaded from the
		// repository.
		stringObserver = new Observer<String>() {
			@Override
			public void onChanged(String value) {
				LandscapeViewModel.this.categoryRepository.reloadCategoryItems(value);
			}
		};
		// Null resources are ignored; otherwise the footer becomes expanded, collapsed or hidden
		// in that order of checks, so a resource that is loading wins over its error flag.
		loadResultObserver = new Observer<Resource<List<CategoryViewItem>>>() {
			@Override
			public void onChanged(Resource<List<CategoryViewItem>> resource) {
				if (resource != null) {
					PanelMode panelMode = resource.isLoading() ? PanelMode.factory.createExpanded()
							: resource.isError() ? PanelMode.factory.createCollapsed() : PanelMode.factory.createHidden();
					LandscapeViewModel.this.showcaseLoadState.setValue(panelMode);
				}
			}
		};
		categoriesObserver = new Observer<List<CategoryViewItem>>() {
			@Override
			public void onChanged(List<CategoryViewItem> landscapeCategoryViewItems) {
				onItemsLoaded(landscapeCategoryViewItems);
			}
		};
		// An author landscape chosen through the edit controller marks the result as modified and
		// opens it; a null name stops with an IllegalStateException instead of opening nothing.
		authorResultObserver = new Observer<LandscapeLabels>() {
			@Override
			public void onChanged(LandscapeLabels result) {
				modified = true;
				String landscapeId = result.name;
				if (landscapeId == null) {
					throw new IllegalStateException("Required value was null.");
				}
				String title = result.description;
				openLandscape(new LandscapeSelection(landscapeId, "author", title), -1);
			}
		};
		HostModel model = Host.geti().getModel();
		SubscriptionStatus licenseManager = model.getSubscriptionStatus();
		licensedAtStart = licenseManager.isActive();
		folderController = new LandscapeMigrationController();
		restoreController = new ImportLandscapeController();
		categoryRepository = new ViewItemRepository();
		moreEvents = new Signal<>();
		showcaseLoadState = new SingleEventLiveData<>();
		loadCompleted = new SingleEventLiveData<>();
		itemUpdates = new Signal<>();
		categoryUpdates = new SingleEventLiveData<>();
		progressState = new SingleEventLiveData<>();
		organizerResult = new SingleEventLiveData<>();
		toolbarState = new SingleEventLiveData<>();
		permissionRequest = new SingleEventLiveData<>();
		navigationEvents = new SingleEventLiveData<>();
		snackbarEvents = new SingleEventLiveData<>();
		hintState = new SingleEventLiveData<>();
		dialogState = new SingleEventLiveData<>();
		scrollPosition = new SingleEventLiveData<>();
		scrollTarget = new SingleEventLiveData<>();
		restoreResult = new SingleEventLiveData<>();
		discoveryState = new SingleEventLiveData<>();
		restoreRequest = new SingleEventLiveData<>();
		unlockEvents = new SingleEventLiveData<>();
		transitionState = new SingleEventLiveData<>();
		disposeState = new SingleEventLiveData<>();
		scrollPending = true;
		selectionStore = new TextHolder();
		// Forever observers: the repository's category list feeds onItemsLoaded and its showcase
		// resource feeds the footer mapping above.
		categoryRepository.getCategoryItems().observeForever(categoriesObserver);
		categoryRepository.getShowcaseRepository().getLiveItems().observeForever(loadResultObserver);
		browserController = new EditLandscapeController();
		// The landscape id passed by the signal is ignored; any recent-landscape notice just
		// reloads the author category.
		browserController.recentLandscapeSignal.add(ListenerKt.toListener((String landscapeId) -> {
			loadAuthorCategory();
			return Unit.INSTANCE;
		}));
		browserController.activityRequestSignal.add(ListenerKt.toListener((LandscapeArgs request) -> {
			navigationEvents.setValue(request);
			return Unit.INSTANCE;
		}));
		// The edit controller writes permission requests and toasts straight into this view
		// model's LiveData, so the fragment observes one set of streams.
		browserController.setPermissionDialogState(permissionRequest);
		browserController.setToastState(snackbarEvents);
		browserController.getLandscapeSelection().observeForever(authorResultObserver);
		browserController.permissionGrantedSignal.add(resetListener);
		// The import controller shares the navigation, progress and toast streams, and its URI and
		// source outputs are observed forever until onCleared.
		restoreController.setActivityTransitionState(navigationEvents);
		restoreController.setProgressViewState(progressState);
		restoreController.getLandscapeUriStateValue().observeForever(recentUriObserver);
		restoreController.getSourceState().observeForever(stringObserver);
		restoreController.setToastState(snackbarEvents);
		folderController.setViewState(progressState);
		// When storage migration reports a change, the restore starts; this is how
		// onRestoreUserLandscapes continues after a migration.
		folderController.changes.add(ListenerKt.toListener(value -> {
			onStorageMigrationFinished();
			return Unit.INSTANCE;
		}));
		showcaseController = new ActionModeController();
		showcaseController.setActivityRequestLiveData(navigationEvents);
	}

	/**
	 * Stops the countdown, drops its tick listeners and forgets the timer, so a later
	 * onHideFragment starts a fresh one; without a timer it does nothing.
	 */
	private void cancelDisposeTimer() {
		Timer timer = disposeTimer;
		if (timer != null) {
			DebugLog.logDebug("LandscapeOrganizerViewModel", "cancelDisposeTimer");
			timer.stop();
			timer.getOnTick().removeAll();
			disposeTimer = null;
		}
	}

	/**
	 * Acts only in gallery-and-camera discovery mode. An already active hint is left as it is, so
	 * repeated resumes or scrolls do not reset highlightActions back to the main button highlight.
	 */
	private void showDiscoveryHintIfNeeded() {
		if (!browserController.isGalleryAndCameraDiscovery()) {
			return;
		}
		LandscapeFlags flags = discoveryState.getValue();
		if (flags != null && flags.active) {
			return;
		}
		LandscapeFlags newFlags = new LandscapeFlags();
		newFlags.active = true;
		newFlags.highlightMainFab = true;
		discoveryState.setValue(newFlags);
	}

	/**
	 * Builds a fresh, closed action menu state (enabled false) from organizerParams; both buttons
	 * take the fab colour, and browse appears only on API 19 or higher when the scoped-storage
	 * flag is set or storage permission is held.
	 */
	private LandscapeOptions buildOrganizerState() {
		LandscapeOptions options = new LandscapeOptions();
		options.visible = true;
		options.enabled = false;
		options.photosVisible = organizerParams.showPrimaryButton;
		options.photosColor = ContextCompat.getColor(getApplication(), yo.app.R.color.fab_color);
		options.cameraVisible = organizerParams.showSecondaryButton;
		options.cameraColor = ContextCompat.getColor(getApplication(), yo.app.R.color.fab_color);
		options.browseVisible = Build.VERSION.SDK_INT >= 19
				&& (DebugLog.isScopedStorage || DeviceUtils.hasPermission(getApplication(), StorageUtils.getStoragePermission()));
		return options;
	}

	/**
	 * Runs once the dispose countdown expires; observers of getDisposeLiveData receive true.
	 */
	private void onDisposeTimeTick() {
		DebugLog.logDebug("LandscapeOrganizerViewModel", "onDisposeTimeTick");
		disposeState.setValue(Boolean.TRUE);
	}

	private void loadAuthorCategory() {
		categoryRepository.reloadCategoryItems("author");
	}

	private void onStorageMigrationFinished() {
		startRestoring();
	}

	/**
	 * The flag is raised before the reloads so that the status update they cause is treated as the
	 * end of a restore. Both "author" and "recent" are reloaded.
	 */
	private void startRestoring() {
		restoring = true;
		categoryRepository.reloadCategoryItems("author");
		categoryRepository.reloadCategoryItems("recent");
	}

	private void clearDiscoveryState() {
		discoveryState.setValue((LandscapeFlags) null);
	}

	/**
	 * Creates a timer with the ten-minute delay and a DisposeTimerListener, starts it and stores
	 * it so cancelDisposeTimer can stop it.
	 */
	private void startDisposeTimer() {
		DebugLog.logDebug("LandscapeOrganizerViewModel", "startDisposeTimer: ...");
		Timer timer = new Timer(DISPOSE_DELAY_MS, 1);
		DisposeTimerListener listener = new DisposeTimerListener();
		timer.getOnTick().add(listener);
		timer.start();
		disposeTimer = timer;
	}

	public final LiveData<DialogState> getUnlockLiveData() {
		return unlockEvents;
	}

	public final void loadCategories() {
		DebugLog.logDebug("LandscapeOrganizerViewModel", "loadCategories");
		categoryRepository.loadItems();
	}

	public final void onMainFabClick() {
		toggleActionsMenu();
	}

	/**
	 * Back is handled in three stages and is always consumed. An open action menu is closed first
	 * and the discovery flags replaced by an inactive object; otherwise an active discovery hint
	 * is switched off; only then does the screen close with result code 0,
	 * Activity.RESULT_CANCELED.
	 */
	public final boolean onBackPressed() {
		LandscapeOptions options = toolbarState.getValue();
		if (options != null && options.enabled) {
			options.enabled = false;
			toolbarState.setValue(options);
			discoveryState.setValue(new LandscapeFlags(false));
			return true;
		}
		LandscapeFlags flags = discoveryState.getValue();
		if (flags != null && flags.active) {
			flags.active = false;
			discoveryState.setValue(flags);
			return true;
		}
		openLandscape(null, 0);
		return true;
	}

	/**
	 * Code 4 comes back to onOpenFileResult through onActivityResult.
	 */
	public final void onBrowseClick() {
		LandscapeArgs request = new LandscapeArgs();
		request.requestCode = 4;
		navigationEvents.setValue(request);
	}

	/**
	 * In discovery mode the hint is cleared and an analytics event recorded before the edit
	 * controller opens the camera.
	 */
	public final void onCameraClick() {
		if (browserController.isGalleryAndCameraDiscovery()) {
			clearDiscoveryState();
			Analytics.trackEvent("lo_discovery_open_camera", (Map) null);
		}
		browserController.onOpenCamera();
	}

	/**
	 * Requires both "author" and "native" entries in the repository map, otherwise
	 * IllegalStateException. The author category gets a full redraw whenever it has items, while
	 * the native one is redrawn only when its stored orientation mode changes.
	 */
	public final void onConfigurationChanged() {
		DebugLog.logDebug("LandscapeOrganizerViewModel", "onConfigurationChanged");
		Map<String, CategoryViewItem> map = categoryRepository.getCategoryItemsMap();
		CategoryViewItem authorCategory = map.get("author");
		if (authorCategory == null) {
			throw new IllegalStateException("Required value was null.");
		}
		if (!authorCategory.getItems().isEmpty()) {
			CategoryQuery query = new CategoryQuery("author");
			query.fullUpdate = true;
			categoryUpdates.setValue(query);
		}
		Application application = getApplication();
		Resources resources = application.getResources();
		int orientation = resources.getConfiguration().orientation;
		int orientationMode;
		// Portrait maps to mode 0 and anything else to 1.
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			orientationMode = 0;
		} else {
			orientationMode = 1;
		}
		CategoryViewItem nativeCategory = map.get("native");
		if (nativeCategory == null) {
			throw new IllegalStateException("Required value was null.");
		}
		// Example: after rotating from portrait to landscape the mode goes from 0 to 1 and a full
		// update is posted; a second call with the same configuration returns here.
		if (nativeCategory.orientation == orientationMode) {
			return;
		}
		nativeCategory.orientation = orientationMode;
		CategoryQuery query = new CategoryQuery(nativeCategory.getId());
		query.fullUpdate = true;
		categoryUpdates.setValue(query);
	}

	public final void finishActionMode() {
		showcaseController.finish();
	}

	/**
	 * Must run on a non-worker thread; once the fragment is destroyed the dispose countdown is
	 * cancelled.
	 */
	public final void onDestroyFragment() {
		DebugLog.logDebug("LandscapeOrganizerViewModel", "onDestroyFragment");
		CoreUtils.assertNotWorkerThread();
		cancelDisposeTimer();
	}

	public final void onPhotosClick() {
		if (browserController.isGalleryAndCameraDiscovery()) {
			clearDiscoveryState();
			Analytics.trackEvent("lo_discovery_browse_for_photo", (Map) null);
		}
		browserController.onBrowseForPhoto();
	}

	public final void onAddLandscapeClick() {
		browserController.onBrowseForPhoto();
	}

	/**
	 * Must run on a non-worker thread. Starts the ten-minute countdown; onShowFragment or
	 * onDestroyFragment cancels it, otherwise disposeState becomes true.
	 */
	public final void onHideFragment() {
		DebugLog.logDebug("LandscapeOrganizerViewModel", "onHideFragment");
		CoreUtils.assertNotWorkerThread();
		startDisposeTimer();
	}

	/**
	 * Closes with a null selection and result code 11, then hides the unlock dialog.
	 */
	public final void onUnlockDialogClosed() {
		openLandscape(null, 11);
		unlockEvents.setValue(new DialogState(false));
	}

	public final void onRestoreConfirmed() {
		restoreController.restore();
	}

	/**
	 * Asks for the next showcase page. It returns early when the showcase is disabled, when the
	 * footer is expanded (a load already shown) or collapsed (an error waiting for retry), or when
	 * no items remain.
	 */
	public final void onShowcaseLoadMore() {
		if (!LandscapeShowcaseRepository.sIsEnabled) {
			return;
		}
		PanelMode mode = showcaseLoadState.getValue();
		if (mode != null && mode.isExpanded()) {
			return;
		}
		if (mode != null && mode.isCollapsed()) {
			return;
		}
		ShowcaseViewItemRepository repository = categoryRepository.getShowcaseRepository();
		if (!repository.hasMoreItems()) {
			return;
		}
		Resource<List<CategoryViewItem>> resource = repository.getLiveItems().getValue();
		// loadMore is skipped while the repository already loads, but the footer is still set
		// expanded and loadCompleted posted.
		if (resource == null || !resource.isLoading()) {
			repository.loadMore();
		}
		showcaseLoadState.setValue(PanelMode.factory.createExpanded());
		loadCompleted.postValue(Boolean.TRUE);
	}

	/**
	 * The tutorial page address ends with the current language code. Code 10 has no branch in
	 * onActivityResult, so its result is ignored.
	 */
	public final void onTutorialClick() {
		LandscapeArgs request = new LandscapeArgs();
		request.uri = Uri.parse("http://tutorial.example/create_photo_landscape/"
				+ LocaleManager.getLanguageCode(LocaleManager.getLocale()));
		request.requestCode = 10;
		navigationEvents.setValue(request);
	}

	/**
	 * Closing mutates the current options object and sets it again; opening builds a new one from
	 * buildOrganizerState. With an active discovery hint both action buttons take a fixed colour
	 * value, and the highlight moves from the main button to the action buttons only once, because
	 * highlightMainFab is cleared.
	 */
	public final void toggleActionsMenu() {
		LandscapeOptions current = toolbarState.getValue();
		if (current != null && current.enabled) {
			current.enabled = false;
			toolbarState.setValue(current);
			return;
		}
		LandscapeOptions options = buildOrganizerState();
		LandscapeFlags flags = getLandscapeFlags().getValue();
		if (flags != null && flags.active) {
			options.cameraColor = -16667815;
			options.photosColor = -16667815;
			if (flags.highlightMainFab) {
				flags.highlightMainFab = false;
				flags.highlightActions = true;
				discoveryState.setValue(flags);
			}
		}
		options.enabled = true;
		toolbarState.setValue(options);
	}

	/**
	 * Picks a restore path from the storage situation. With the landscape controller available it
	 * compares the stored folder with the app's storage and either imports directly or asks for a
	 * folder with code 13. Otherwise the scoped-storage flag publishes restoreResult, granted
	 * write permission scrolls to the author category or toasts that nothing was found, and
	 * without permission a permission request goes out.
	 */
	public final void onRestoreUserItemsClick() {
		DebugLog.logDebug("LandscapeOrganizerViewModel", "onRestoreUserItemsClick");
		HostModel model = Host.geti().getModel();
		if (model.getLandscapeController().isAvailable()) {
			Uri storageUri = GeneralOptions.getOptionUri("storageYoWindowFolder");
			if (storageUri == null) {
				throw new IllegalStateException("Required value was null.");
			}
			StringUtils stringUtils = StringUtils.INSTANCE;
			String path = storageUri.toString();
			// The stored URI is URL-decoded and its tree/document form rewritten to the root form,
			// so it can be compared with the URI StorageUtils gives for this app.
			Uri folderUri = Uri.parse(stringUtils.urlDecode(path).replace("tree/primary:/document/primary:", "root/primary"));
			if (folderUri.equals(StorageUtils.getStorageUri(getApplication()))) {
				restoreController.importLandscapesFromUri(storageUri);
				return;
			}
			LandscapeArgs request = new LandscapeArgs();
			request.requestCode = 13;
			navigationEvents.setValue(request);
			return;
		}
		if (DebugLog.isScopedStorage) {
			restoreResult.setValue(Boolean.TRUE);
			return;
		}
		if (DeviceUtils.hasPermission(getApplication(), "android.permission.WRITE_EXTERNAL_STORAGE")) {
			List<CategoryViewItem> list = categoryRepository.getCategoryItems().getValue();
			// The category list must be loaded and must contain "author"; otherwise
			// IllegalStateException.
			if (list == null) {
				throw new IllegalStateException("Required value was null.");
			}
			CategoryViewItem authorCategory = null;
			for (CategoryViewItem category : list) {
				if ("author".equals(category.getId())) {
					authorCategory = category;
					break;
				}
			}
			if (authorCategory == null) {
				throw new IllegalStateException("Required value was null.");
			}
			if (authorCategory.getItems().isEmpty()) {
				snackbarEvents.setValue(new ToastMessage(LocaleManager.getString("No landscapes found"), 1));
				return;
			}
			// The author category's position in the whole list, e.g. 2 when it is third, goes to
			// scrollPosition.
			int index = list.indexOf(authorCategory);
			scrollPosition.setValue(Integer.valueOf(index));
			return;
		}
		// The request's callback starts the restore once permission is granted.
		PermissionRequest request = createStoragePermissionRequest();
		permissionRequest.setValue(request);
	}

	/**
	 * Retries after a failed showcase load. Unlike onShowcaseLoadMore it ignores the footer state
	 * and throws IllegalStateException when no items remain or the repository holds no resource.
	 */
	public final void retry() {
		DebugLog.logDebug("LandscapeOrganizerViewModel", "onRetryShowcaseLoad");
		ShowcaseViewItemRepository repository = categoryRepository.getShowcaseRepository();
		if (!repository.hasMoreItems()) {
			throw new IllegalStateException("No more items");
		}
		Resource<List<CategoryViewItem>> resource = repository.getLiveItems().getValue();
		if (resource == null) {
			throw new IllegalStateException("Required value was null.");
		}
		if (!resource.isLoading()) {
			repository.loadMore();
		}
		showcaseLoadState.setValue(PanelMode.factory.createExpanded());
		loadCompleted.postValue(Boolean.TRUE);
	}

	/**
	 * Must run on a non-worker thread and cancels any dispose countdown. A "#random" landscape id
	 * reloads the random category. Each native item whose state NativeLandscapeRepository reports
	 * as updated gets an active item update at its index; the native category must exist.
	 */
	public final void onShowFragment() {
		DebugLog.logDebug("LandscapeOrganizerViewModel", "onShowFragment");
		CoreUtils.assertNotWorkerThread();
		cancelDisposeTimer();
		if ("#random".equals(organizerParams.getLandscapeId())) {
			categoryRepository.reloadCategoryItems("random");
		}
		CategoryViewItem nativeCategory = categoryRepository.getCategoryItem("native");
		if (nativeCategory == null) {
			throw new IllegalStateException("Required value was null.");
		}
		int size = nativeCategory.getItems().size();
		for (int i = 0; i < size; i++) {
			LandscapeViewItem item = nativeCategory.getItems().get(i);
			if (NativeLandscapeRepository.Companion.updateItemState(item)) {
				LandscapeFactory update = new LandscapeFactory();
				update.categoryId = "native";
				update.active = true;
				update.position = i;
				itemUpdates.dispatch(update);
			}
		}
	}

	/**
	 * Same menu state as buildOrganizerState, but the actions are hidden when the params ask for
	 * it.
	 */
	public final void onFragmentViewCreated() {
		LandscapeOptions options = buildOrganizerState();
		options.visible = !organizerParams.hideActions;
		toolbarState.setValue(options);
	}

	public final void onFragmentResume() {
		showDiscoveryHintIfNeeded();
	}

	/**
	 * When landscapes must first move to permitted storage the migration runs, and its completion
	 * listener, wired in the constructor, starts the restore; otherwise the restore starts now.
	 */
	public final void onRestoreUserLandscapes() {
		if (MoveLandscapesToPermittedStorageTask.isMoveNeeded(getApplication())) {
			folderController.migrateToStorage();
			return;
		}
		startRestoring();
	}

	public final void onAuthorLandscapesChanged() {
		categoryRepository.reloadCategoryItems("author");
	}

	/**
	 * Requires a loaded list. Each hidden category becomes visible with its own CategoryQuery,
	 * undoing the hiding done on the first onItemsLoaded pass.
	 */
	public final void showAllCategories() {
		List<CategoryViewItem> list = categoryRepository.getCategoryItems().getValue();
		if (list == null) {
			throw new IllegalStateException("Required value was null.");
		}
		int size = list.size();
		for (int i = 0; i < size; i++) {
			CategoryViewItem category = list.get(i);
			if (!category.visible) {
				category.visible = true;
				categoryUpdates.setValue(new CategoryQuery(category.getId()));
			}
		}
	}

	public final void onListScrolled() {
		showDiscoveryHintIfNeeded();
	}

	/**
	 * Each call builds a new MediatorLiveData merging direct updates, action-mode category changes
	 * and repository status. The status path ends a pending restore through onRestoringFinished
	 * before forwarding the status, so observers see it after the restore flag has been cleared.
	 */
	public final LiveData<CategoryQuery> getCategoryUpdatesLiveData() {
		MediatorLiveData<CategoryQuery> mediator = new MediatorLiveData<>();
		mediator.addSource(categoryUpdates, state -> mediator.setValue(state));
		mediator.addSource(showcaseController.getCategoryChanges(), state -> mediator.setValue(state));
		mediator.addSource(categoryRepository.getStatus(), new Observer<CategoryQuery>() {
			@Override
			public void onChanged(CategoryQuery state) {
				if (restoring) {
					List<CategoryViewItem> list = categoryRepository.getCategoryItems().getValue();
					if (list == null) {
						throw new IllegalStateException("Required value was null.");
					}
					onRestoringFinished(list);
				}
				mediator.setValue(state);
			}
		});
		return mediator;
	}

	public final LiveData<DialogState> getDialogLiveData() {
		return dialogState;
	}

	public final EditLandscapeController getEditController() {
		return browserController;
	}

	public final MutableLiveData<LandscapeOptions> getLandscapeOptions() {
		return toolbarState;
	}

	public final LiveData<Boolean> getDisposeLiveData() {
		return disposeState;
	}

	public final MutableLiveData<ActionModeState> getHintLiveData() {
		return hintState;
	}

	public final LiveData<LandscapeFlags> getLandscapeFlags() {
		return discoveryState;
	}

	public final LiveData<List<CategoryViewItem>> getCategoriesLiveData() {
		return categoryRepository.getCategoryItems();
	}

	public final Signal<Bundle> getMoreEvents() {
		return moreEvents;
	}

	public final LiveData<PermissionRequest> getPermissionRequestLiveData() {
		return permissionRequest;
	}

	public final LiveData<ActionStatus> getProgressLiveData() {
		return progressState;
	}

	public final LiveData<Boolean> getRestoreRequestLiveData() {
		return restoreRequest;
	}

	public final LiveData<OrganizerResult> getResultLiveData() {
		return organizerResult;
	}

	public final LiveData<PanelMode> getShowcaseLoadStateLiveData() {
		return showcaseLoadState;
	}

	public final LiveData<Boolean> getRestoreResultLiveData() {
		return restoreResult;
	}

	public final LiveData<ToastMessage> getToastLiveData() {
		return snackbarEvents;
	}

	/**
	 * Seeds the selection store with the landscape id from the params; onArgumentsChanged calls it
	 * after every params change.
	 */
	private void initSelection(LandscapeOrganizerParams params) {
		selectionStore.setText(params.getLandscapeId());
	}

	/**
	 * Scrolls horizontally to one landscape and highlights it. The category is found by id; if
	 * none matches, it logs and returns. An unmatched landscape id still posts with item index -1.
	 * Example: categories native, author, random and an author item in third place give
	 * ScreenPosition(1, 2).
	 */
	private void scrollToLandscapeItem(LandscapeViewItem item) {
		List<CategoryViewItem> list = categoryRepository.getCategoryItems().getValue();
		if (list == null) {
			throw new IllegalStateException("Required value was null.");
		}
		Iterator<CategoryViewItem> iterator = list.iterator();
		int categoryIndex = 0;
		while (true) {
			if (!iterator.hasNext()) {
				categoryIndex = -1;
				break;
			}
			if (TextUtils.equals(iterator.next().getId(), item.category)) {
				break;
			}
			categoryIndex++;
		}
		if (categoryIndex == -1) {
			DebugLog.logDebug("LandscapeOrganizerViewModel", "scrollToLandscapeItem: missing category " + item.category);
			return;
		}
		List<LandscapeViewItem> items = list.get(categoryIndex).getItems();
		int itemIndex = -1;
		int index = 0;
		for (LandscapeViewItem viewItem : items) {
			if (TextUtils.equals(viewItem.landscapeId, item.landscapeId)) {
				itemIndex = index;
				break;
			}
			index++;
		}
		ScreenPosition position = new ScreenPosition(categoryIndex, itemIndex);
		position.vertical = false;
		position.highlighted = true;
		scrollTarget.setValue(position);
	}

	public final ActionModeController getActionModeController() {
		return showcaseController;
	}

	public final ObservableValue<ActionModeState> getActionModeState() {
		return showcaseController.getState();
	}

	public final LiveData<LandscapeArgs> getNavigationLiveData() {
		return navigationEvents;
	}

	public final LiveData<Boolean> getLoadCompletedLiveData() {
		return loadCompleted;
	}

	public final LiveData<ScreenPosition> getScrollTargetLiveData() {
		return scrollTarget;
	}

	public final LiveData<Integer> getScrollPositionLiveData() {
		return scrollPosition;
	}

	public final LiveData<FragmentTransitionState> getTransitionLiveData() {
		return transitionState;
	}

	/**
	 * Closes the organizer with no new selection; the result still goes out, as RESULT_CANCELED.
	 */
	public final void finish() {
		openLandscape(null, 0);
	}

	/**
	 * The card screen gets the location name, current-location flag, item and bindingProp; it
	 * answers with code 16, which onActivityResult sends to onLandscapeCardResult.
	 */
	private void openLandscapeCard(LandscapeViewItem item) {
		LandscapeCardFragment.Companion companion = LandscapeCardFragment.Companion;
		String name = organizerParams.getLocationInfo().getName();
		Bundle bundle = companion.createArguments(name, organizerParams.isCurrentLocation, item, bindingProp);
		LandscapeArgs request = new LandscapeArgs();
		request.requestCode = 16;
		request.extras = bundle;
		navigationEvents.setValue(request);
	}

	/**
	 * Removes the five forever observers and the permission listener registered in the
	 * constructor, clears the edit controller's signals and disposes the action mode controller;
	 * any migration and dispose countdown are cancelled too.
	 */
	@Override
	protected void onCleared() {
		moreEvents.removeAll();
		browserController.getLandscapeSelection().removeObserver(authorResultObserver);
		browserController.clearSignals();
		restoreController.getLandscapeUriStateValue().removeObserver(recentUriObserver);
		restoreController.getSourceState().removeObserver(stringObserver);
		browserController.permissionGrantedSignal.remove(resetListener);
		showcaseController.dispose();
		categoryRepository.getCategoryItems().removeObserver(categoriesObserver);
		categoryRepository.getShowcaseRepository().getLiveItems().removeObserver(loadResultObserver);
		categoryRepository.unobserveShowcase();
		folderController.cancelMigration();
		cancelDisposeTimer();
	}

	public final void onActionModeItemClick(ActionModeItem state) {
		showcaseController.onActionItemClick(state);
	}

	/**
	 * Parses params, restores the edit controller's saved state when a saved bundle is given, then
	 * sets bindingProp: 1 by default and 0 when the location names its own landscape other than
	 * "#global". Example: "#global" or no id keeps 1, any other id gives 0. onArgumentsChanged
	 * then stores and distributes the params, and the action mode controller is connected to the
	 * shared dialog and progress streams and to item updates.
	 */
	public final void init(Bundle arguments, Bundle bundle) {
		LandscapeOrganizerParams params = LandscapeOrganizerParams.Companion.fromBundle(arguments);
		if (bundle != null) {
			browserController.onRestoreInstanceState(bundle);
		}
		bindingProp = 1;
		String landscapeId = params.getLocationInfo().findLandscapeId();
		if (landscapeId != null && !"#global".equals(landscapeId)) {
			bindingProp = 0;
		}
		onArgumentsChanged(arguments);
		showcaseController.setDialogLiveData(dialogState);
		showcaseController.setProgressLiveData(progressState);
		showcaseController.setEditController(browserController);
		showcaseController.itemChanged.add(ListenerKt.toListener((LandscapeFactory update) -> {
			itemUpdates.dispatch(update);
			return Unit.INSTANCE;
		}));
	}

	/**
	 * Any code other than RESULT_OK, or a missing URI, leaves the storage folder unchanged.
	 */
	private void onFolderPicked(int resultCode, Intent intent) {
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		if (intent != null && intent.getData() != null) {
			Uri data = intent.getData();
			if (data == null) {
				throw new IllegalStateException("Required value was null.");
			}
			HostModel model = Host.geti().getModel();
			model.getLandscapeController().importLandscape(data);
			startRestoring();
		}
	}

	/**
	 * organizerParams is assigned before initSelection, which reads it; the repository and each
	 * controller receive the same params.
	 */
	public final void onArgumentsChanged(Bundle arguments) {
		LandscapeOrganizerParams params = LandscapeOrganizerParams.Companion.fromBundle(arguments);
		organizerParams = params;
		applyParams(params);
		initSelection(organizerParams);
	}

	public final void saveState(Bundle outState) {
		browserController.onSaveInstanceState(outState);
	}

	/**
	 * Asks for write storage permission with request code 123. In the callback an empty result
	 * array is ignored, and only a first result of 0, PackageManager.PERMISSION_GRANTED, starts
	 * the restore.
	 */
	public final PermissionRequest createStoragePermissionRequest() {
		PermissionRequest request = new PermissionRequest("android.permission.WRITE_EXTERNAL_STORAGE");
		request.code = 123;
		request.label = LocaleManager.getString("A permission required to open files");
		request.permissionState = new PermissionCallback() {
			@Override
			public void onResult(int[] grantResults) {
				if (grantResults.length == 0) {
					return;
				}
				if (grantResults[0] != 0) {
					return;
				}
				startRestoring();
			}
		};
		return request;
	}

	/**
	 * Only hiding does anything: the menu state is set to null and an active discovery hint is
	 * switched off.
	 */
	public final void onSpeedDialToggle(boolean visible) {
		if (!visible) {
			toolbarState.setValue((LandscapeOptions) null);
			LandscapeFlags flags = discoveryState.getValue();
			if (flags != null && flags.active) {
				flags.active = false;
				discoveryState.setValue(flags);
			}
		}
	}

	/**
	 * Gives the repository and the edit and action mode controllers the same params object.
	 */
	private void applyParams(LandscapeOrganizerParams params) {
		categoryRepository.setOrganizerParams(params);
		browserController.setOrganizerParams(params);
		showcaseController.setParams(params);
	}

	/**
	 * Starts action mode for a selectable item only when it is not already running and reports the
	 * press as consumed; every other case returns false.
	 */
	public final boolean onItemLongClick(int position, LandscapeViewItem viewItem) {
		ActionModeState info = getActionModeState().getValue();
		if (viewItem.isSelectable() && (info == null || !info.started)) {
			showcaseController.startActionMode(position, viewItem);
			return true;
		}
		if (info != null) {
			boolean active = info.started;
		}
		return false;
	}

	/**
	 * Returns false only when the params do not differ, the subscription state matches the one
	 * captured at construction, and no landscape is requested. Example: a user who subscribed
	 * while the screen was open gets true even for identical params.
	 */
	public final boolean shouldReload(LandscapeOrganizerParams params) {
		HostModel model = Host.geti().getModel();
		SubscriptionStatus licenseManager = model.getSubscriptionStatus();
		if (!organizerParams.differsFrom(params)) {
			boolean licensed = licensedAtStart;
			if (licensed == licenseManager.isActive() && TextUtils.isEmpty(params.requestedLandscapeId)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * RESULT_CANCELED has nothing to read. Any other result must carry an intent
	 * with extras.
	 */
	private void onLandscapeCardResult(int resultCode, Intent intent) {
		if (resultCode == Activity.RESULT_CANCELED) {
			return;
		}
		if (intent == null) {
			throw new IllegalStateException("Required value was null.");
		}
		Bundle extras = intent.getExtras();
		if (extras == null) {
			throw new IllegalStateException("Required value was null.");
		}
		// Copies the card's binding choice back so setResult and the next card see it.
		if (intent.hasExtra("bindingPropItem")) {
			bindingProp = extras.getInt("bindingPropItem");
		}
		// Code 11 reports a deleted item, carried in the "item" extra.
		if (resultCode == 11) {
			Parcelable parcelableExtra = intent.getParcelableExtra("item");
			if (parcelableExtra == null) {
				throw new IllegalStateException("Required value was null.");
			}
			onLandscapeDeleted((LandscapeViewItem) parcelableExtra);
			return;
		}
		// Code 12 means author landscapes changed; the author category is reloaded and the result
		// marked modified.
		if (resultCode == 12) {
			modified = true;
			loadAuthorCategory();
			return;
		}
		// With data present the card's item is opened and scrolled to; other results without data
		// are ignored.
		if (intent.getData() != null) {
			if (intent.getBooleanExtra("edited", false)) {
				modified = true;
			}
			Parcelable parcelableExtra = intent.getParcelableExtra("item");
			if (parcelableExtra == null) {
				throw new IllegalStateException("Required value was null.");
			}
			LandscapeViewItem item = (LandscapeViewItem) parcelableExtra;
			// An item from the random category is replaced by the first item that category
			// currently holds in the repository.
			if ("random".equals(item.category)) {
				CategoryViewItem category = categoryRepository.getCategoryItem("random");
				if (category == null) {
					throw new IllegalStateException("Required value was null.");
				}
				item = category.getItems().get(0);
			}
			openLandscape(LandscapeSelection.Companion.fromViewItem(item), -1);
			scrollToLandscapeItem(item);
		}
	}

	/**
	 * Runs for each category list the repository publishes. It sets each item's selected flag,
	 * finds where to scroll, hands the category map to the action mode controller, sets the native
	 * category's orientation, marks the selected category, updates progress and footer state, and
	 * scrolls at most once.
	 */
	private void onItemsLoaded(List<CategoryViewItem> list) {
		long startTime = System.currentTimeMillis();
		DebugLog.logDebug("LandscapeOrganizerViewModel", "onItemsLoaded: categories count " + list.size());
		String selectedId = selectionStore.getText();
		// Example: on the first load with no selection, every category but "native" gets visible
		// false; a later load sets them true because categoriesLoaded has been set by then.
		if (selectedId == null || LandscapeCatalog.isNative(selectedId)) {
			int size = list.size();
			for (int i = 0; i < size; i++) {
				CategoryViewItem category = list.get(i);
				if (!"native".equals(category.getId())) {
					category.visible = categoriesLoaded;
				}
			}
		}
		// Find the landscape to scroll to: the requested one, or the selected one when none is requested
		int size = list.size();
		int categoryIndex = -1;
		int itemIndex = -1;
		LandscapeViewItem selectedItem = null;
		boolean found = false;
		for (int i = 0; i < size; i++) {
			CategoryViewItem category = list.get(i);
			int itemCount = category.getItems().size();
			for (int j = 0; j < itemCount; j++) {
				LandscapeViewItem item = category.getItems().get(j);
				// An item is selected when its id equals the stored one, or, with nothing stored,
				// when it is the default item. A requested id takes priority as scroll target; the
				// selected item is used only when no id is requested, and the search stops at the
				// first match.
				boolean selected = (selectedId == null && item.isDefault)
						|| (selectedId != null && selectedId.equals(item.landscapeId));
				item.selected = selected;
				if (selected) {
					selectedItem = item;
				}
				String requestedId = organizerParams.requestedLandscapeId;
				if (requestedId != null && requestedId.equals(item.landscapeId)) {
					itemIndex = j;
					categoryIndex = i;
					found = true;
				} else if (selected && organizerParams.requestedLandscapeId == null) {
					itemIndex = j;
					categoryIndex = i;
					found = true;
				}
				if (found) {
					break;
				}
			}
			if (found) {
				break;
			}
		}
		if (Debug2.isDebug) {
			int count = list.size();
			for (int i = 0; i < count; i++) {
				CategoryViewItem category = list.get(i);
				DebugLog.logVerbose("LandscapeOrganizerViewModel",
						"onItemsLoaded: category=" + category.getId() + ", loaded=" + !category.getLocked() + ", item count=" + category.getItems().size(),
						new Object[0]);
			}
		}
		categoriesLoaded = true;
		Map<String, CategoryViewItem> map = categoryRepository.getCategoryItemsMap();
		if (map == null) {
			throw new IllegalStateException("Required value was null.");
		}
		// The action mode controller works on the same map the list is built from.
		showcaseController.setCategories(map);
		Application application = getApplication();
		Resources resources = application.getResources();
		// Portrait gives 1 ^ 1 = 0 and landscape gives 0 ^ 1 = 1, the same mapping
		// onConfigurationChanged uses, so the two must be changed together.
		int portrait = resources.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? 1 : 0;
		CategoryViewItem nativeCategory = map.get("native");
		if (nativeCategory == null) {
			throw new IllegalStateException("Required value was null.");
		}
		nativeCategory.orientation = portrait ^ 1;
		// A highlighted selection makes its category show the selected item, unless the actions
		// are hidden.
		if (selectedItem != null && selectedItem.highlight) {
			if (!organizerParams.hideActions) {
				CategoryViewItem category = map.get(selectedItem.category);
				if (category != null) {
					category.showSelected = true;
				}
			}
		}
		DebugLog.logDebug("LandscapeOrganizerViewModel",
				"onItemsLoaded: items loading finished in " + (System.currentTimeMillis() - startTime) + " ms");
		loadCompleted.setValue(Boolean.TRUE);
		// While an import still runs, the progress view stays on with "Please wait..."; otherwise
		// it is turned off.
		if (!ImportLandscapeController.Companion.isImportInProgress()) {
			progressState.postValue(new ActionStatus(false));
		} else {
			progressState.postValue(new ActionStatus(true, "Please wait..."));
		}
		// Same mapping as the showcase observer in the constructor, posted rather than set.
		Resource<List<CategoryViewItem>> resource = categoryRepository.getShowcaseRepository().getLiveItems().getValue();
		if (resource != null) {
			PanelMode panelMode = resource.isLoading() ? PanelMode.factory.createExpanded()
					: resource.isError() ? PanelMode.factory.createCollapsed() : PanelMode.factory.createHidden();
			showcaseLoadState.postValue(panelMode);
		}
		// During a restore onRestoringFinished scrolls to the author category instead, and after
		// the first successful scroll scrollPending stays false.
		if (!restoring && scrollPending) {
			scrollToSelection(selectedItem, categoryIndex, itemIndex);
		}
		DebugLog.logDebug("LandscapeOrganizerViewModel",
				"onItemsLoaded: finished in " + (System.currentTimeMillis() - startTime) + " ms");
	}

	/**
	 * The position is taken before the item is removed, since indexOf would give -1 afterwards;
	 * the hidden update tells the list which row went away. When the deleted landscape is the one
	 * the params name, the category stops showing a selection and is fully redrawn.
	 */
	private void onLandscapeDeleted(LandscapeViewItem item) {
		CategoryViewItem category = categoryRepository.getCategoryItem(item.category);
		if (category == null) {
			throw new IllegalStateException("Required value was null.");
		}
		LandscapeFactory update = new LandscapeFactory();
		update.categoryId = item.category;
		update.position = category.getItems().indexOf(item);
		update.hidden = true;
		category.getItems().remove(item);
		itemUpdates.dispatch(update);
		String landscapeId = item.landscapeId;
		if (TextUtils.equals(landscapeId, organizerParams.getLandscapeId())) {
			category.showSelected = false;
			CategoryQuery query = new CategoryQuery(category.getId());
			query.fullUpdate = true;
			categoryUpdates.setValue(query);
		}
	}

	/**
	 * The selection's changed flag is consumed here, so each change causes one item update. An
	 * unchanged selection in a dirty category clears the dirty flag, redraws the category fully
	 * and reloads it in the showcase repository; a clean category needs nothing. A changed one
	 * gets an active update at the matching index, or -1 when no id matches. Unknown category ids
	 * do nothing.
	 */
	private void updateSelectedItem(LandscapeSelection selection) {
		CoreUtils.assertNotNull(selection, "Landscape item null");
		if (selection == null) {
			return;
		}
		boolean changed;
		if (selection.isChanged()) {
			selection.setChanged(false);
			changed = true;
		} else {
			changed = false;
		}
		CategoryViewItem category = categoryRepository.getCategoryItemsMap().get(selection.getCategoryId());
		if (category != null) {
			if (!changed) {
				if (!category.dirty) {
					return;
				}
				category.dirty = false;
				CategoryQuery query = new CategoryQuery(category.getId());
				query.fullUpdate = true;
				categoryUpdates.setValue(query);
				categoryRepository.getShowcaseRepository().reloadCategory(category);
				return;
			}
			LandscapeFactory update = new LandscapeFactory();
			update.categoryId = selection.getCategoryId();
			int index = 0;
			Iterator<LandscapeViewItem> iterator = category.getItems().iterator();
			while (true) {
				if (!iterator.hasNext()) {
					index = -1;
					break;
				}
				if (TextUtils.equals(iterator.next().landscapeId, selection.getLandscapeId())) {
					break;
				}
				index++;
			}
			update.position = index;
			update.active = true;
			itemUpdates.dispatch(update);
		}
	}

	/**
	 * Vertical scroll is used unless no id is requested, the item is not an author item and the
	 * landscape id is not "#random". Example: a plain native selection without a request scrolls
	 * horizontally only.
	 */
	private void scrollToSelection(LandscapeViewItem item, int categoryIndex, int itemIndex) {
		String requestedId = organizerParams.requestedLandscapeId;
		boolean verticalScroll = true;
		boolean hasRequestedId = requestedId != null;
		boolean isAuthorItem = item != null && "author".equals(item.category);
		if (!hasRequestedId && !isAuthorItem) {
			if (!"#random".equals(organizerParams.getLandscapeId())) {
				verticalScroll = false;
			}
		}
		DebugLog.logDebug("LandscapeOrganizerViewModel",
				"onItemsLoaded: scroll to cat=" + categoryIndex + ", pos=" + itemIndex + ", verticalScroll=" + verticalScroll);
		// Both indices must be found; only then is the pending scroll consumed and the position
		// posted with the params' smoothScroll setting.
		if (categoryIndex > -1 && itemIndex > -1) {
			scrollPending = false;
			ScreenPosition position = new ScreenPosition(categoryIndex, itemIndex);
			position.vertical = verticalScroll;
			position.smoothScroll = organizerParams.smoothScroll;
			scrollTarget.postValue(position);
		}
	}

	/**
	 * Builds the screen's result. For the current location the geo city id is first resolved and
	 * stored, and bindGlobally is filled only when the actions are shown. A reload is required for
	 * a "#random" request or when isAuthorSelectionChanged reports true. resultCode is passed
	 * through, e.g. -1 for a chosen landscape and 0 for back.
	 */
	private void setResult(LandscapeSelection selection, int resultCode) {
		OrganizerResult result = new OrganizerResult();
		if (organizerParams.isCurrentLocation) {
			HostModel model = Host.geti().getModel();
			LocationManager manager = model.getLocationManager();
			String locationId = manager.getGeoLocationInfo().getLocationId();
			if (locationId != null) {
				LocationOptions.setGeoCityId(manager.resolveCityId(locationId));
			}
		}
		if (organizerParams.isCurrentLocation) {
			if (!organizerParams.hideActions) {
				result.bindGlobally = bindingProp == 1;
			}
		}
		String landscapeId;
		if (selection != null) {
			landscapeId = selection.getLandscapeId();
		} else {
			landscapeId = null;
		}
		String title = selection != null ? selection.getTitle() : null;
		result.landscapeId = landscapeId;
		result.title = title;
		result.modified = modified;
		result.unlocked = unlocked;
		result.discoveryMode = browserController.isGalleryAndCameraDiscovery();
		if ("#random".equals(organizerParams.requestedLandscapeId)) {
			result.reloadRequired = true;
		}
		if (landscapeId != null && isAuthorSelectionChanged(landscapeId)) {
			result.reloadRequired = true;
		}
		DebugLog.logDebug("LandscapeOrganizerViewModel", "setResult: " + landscapeId + ", modified=" + modified + ", unlocked=" + unlocked);
		result.resultCode = resultCode;
		organizerResult.setValue(result);
	}

	/**
	 * A category with more than 500 items is replaced by an empty one with the same id and title,
	 * so the arguments bundle stays small; smaller ones are copied. In debug builds the parcelled
	 * size of the original item is logged.
	 */
	public final void onMoreClick(CategoryViewItem item) {
		DebugLog.logDebug("LandscapeOrganizerViewModel", "onMoreClick: " + item);
		CategoryViewItem category = item.getItems().size() > 500 ? new CategoryViewItem(item.getId(), item.getTitle()) : item.copy();
		LandscapeCategoryItemsFragment.Companion companion = LandscapeCategoryItemsFragment.Companion;
		String name = organizerParams.getLocationInfo().getName();
		Bundle bundle = companion.createArguments(name, organizerParams.isCurrentLocation, category);
		if (Debug2.isDebug) {
			Parcel parcel = Parcel.obtain();
			parcel.writeParcelable(item, 0);
			byte[] bytes = parcel.marshall();
			parcel.recycle();
			DebugLog.logDebug("LandscapeOrganizerViewModel", "onMoreClick: parcel size=" + bytes.length);
		}
		moreEvents.dispatch(bundle);
	}

	/**
	 * In action mode a click toggles the item. A premium item without an active subscription opens
	 * the unlock dialog with its id. Otherwise BuildFlags.directSelection decides between opening
	 * the landscape at once with result -1 and showing the card screen; for the card, a
	 * random-category item is first replaced by a random pick, and a null pick throws.
	 */
	public final void onItemClick(int position, LandscapeViewItem item) {
		DebugLog.logDebug("LandscapeOrganizerViewModel", "onItemClick: " + item);
		ActionModeState info = getActionModeState().getValue();
		if (info != null && info.started) {
			showcaseController.toggleItem(position, item);
			return;
		}
		HostModel model = Host.geti().getModel();
		SubscriptionStatus licenseManager = model.getSubscriptionStatus();
		if (item.premium) {
			if (!licenseManager.isActive()) {
				unlockEvents.setValue(new UnlockDialogState(true, item.landscapeId));
				return;
			}
		}
		if (!BuildFlags.directSelection) {
			if ("random".equals(item.category)) {
				item = categoryRepository.pickRandomLandscape();
				if (item == null) {
					throw new IllegalStateException("Required value was null.");
				}
			}
			openLandscapeCard(item);
		} else {
			openLandscape(LandscapeSelection.Companion.fromViewItem(item), -1);
		}
	}

	/**
	 * Reports the restore outcome: "Your landscapes restored" when the author category has items,
	 * "No landscapes found" otherwise, and restoreRequest false either way. It scrolls to the
	 * author category only when it has items, and clears restoring last.
	 */
	private void onRestoringFinished(List<CategoryViewItem> list) {
		DebugLog.logDebug("LandscapeOrganizerViewModel", "onRestoringFinished:");
		CategoryViewItem authorCategory = null;
		for (CategoryViewItem category : list) {
			if ("author".equals(category.getId())) {
				authorCategory = category;
				break;
			}
		}
		String restoredMessage = LocaleManager.getString("Your landscapes restored");
		boolean hasItems;
		if (authorCategory != null) {
			hasItems = !authorCategory.getItems().isEmpty();
		} else {
			hasItems = false;
		}
		String message = !hasItems ? LocaleManager.getString("No landscapes found") : restoredMessage;
		snackbarEvents.postValue(new ToastMessage(message, 1));
		restoreRequest.postValue(Boolean.FALSE);
		if (hasItems) {
			int index = list.indexOf(authorCategory);
			scrollPosition.postValue(Integer.valueOf(index));
		}
		restoring = false;
	}

	/**
	 * Routes results by request code: 2, 3, 5, 7, 8 and 9 to the edit controller, 4 to file
	 * opening, 6 to the action mode controller, 11 and 12 to folder handling, 12 and 13 to the
	 * import controller, and 16 to the card handler. Other codes are ignored.
	 */
	public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
			case 2:
			case 3:
			case 5:
			case 7:
			case 8:
			case 9:
				browserController.onActivityResult(requestCode, resultCode, intent);
				break;
			case 4:
				onOpenFileResult(resultCode, intent);
				break;
			case 6:
				showcaseController.onEditFinished();
				break;
			case 11:
				onFolderPicked(resultCode, intent);
				break;
			case 12:
				onFolderPicked(resultCode, intent);
				restoreController.onActivityResult(requestCode, resultCode, intent);
				break;
			case 13:
				// Code 13 is sent by onRestoreUserItemsClick only after a stored folder URI was
				// found, so its absence here stops with IllegalStateException.
				if (GeneralOptions.getOptionUri("storageYoWindowFolder") == null) {
					throw new IllegalStateException("Storage uri is null");
				}
				restoreController.onActivityResult(requestCode, resultCode, intent);
				break;
			case 16:
				onLandscapeCardResult(resultCode, intent);
				break;
			default:
				break;
		}
	}

	/**
	 * Scrolls before opening, so the list position is posted before the selection is updated and
	 * the result published.
	 */
	public final void selectLandscapeItem(LandscapeViewItem landscapeItem) {
		scrollToLandscapeItem(landscapeItem);
		openLandscape(LandscapeSelection.Companion.fromViewItem(landscapeItem), -1);
	}

	/**
	 * Non-OK results and intents without data are ignored. An unreadable file gets a toast; a
	 * landscape file goes to the import controller, and anything else is opened as a photo through
	 * the edit controller.
	 */
	private void onOpenFileResult(int resultCode, Intent intent) {
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		if (intent != null && intent.getData() != null) {
			Uri data = intent.getData();
			if (data == null) {
				throw new IllegalStateException("Required value was null.");
			}
			FileInfoReader reader = FileInfoReader.INSTANCE;
			Application application = getApplication();
			FileInfoReader.FileInfo fileInfo = reader.read(application, data);
			if (fileInfo == null) {
				snackbarEvents.setValue(new ToastMessage(LocaleManager.getString("Landscape file must have an .yla or image extension?"), 0));
				return;
			}
			if (fileInfo.isLandscape) {
				restoreController.onUriPicked(data);
				return;
			}
			browserController.openPhotoInValdeRo(data, false, false);
		}
	}

	/**
	 * Each path publishes a result; a null selection skips only the selection and info updates,
	 * which is how back, finish and the unlock dialog close the screen.
	 */
	private void openLandscape(LandscapeSelection selection, int resultCode) {
		if (selection != null) {
			updateLandscapeInfo(selection);
			updateSelectedItem(selection);
		}
		setResult(selection, resultCode);
	}

	/**
	 * Deselects the landscape named by the params when it differs from the new one, then selects
	 * the new one, so the store ends holding the new id. A known landscape is then marked not new
	 * and both the info and the collection are applied; an unknown one only logs a warning, after
	 * the selection has already changed.
	 */
	private void updateLandscapeInfo(LandscapeSelection selection) {
		CoreUtils.assertNotNull(selection, "Landscape item null");
		if (selection == null) {
			return;
		}
		LandscapeInfo info = LandscapeInfoCollection.geti().get(selection.getLandscapeId());
		String currentId = organizerParams.getLandscapeId();
		if (currentId != null && !TextUtils.equals(selection.getLandscapeId(), currentId)) {
			onItemSelectionChanged(currentId, false);
		}
		onItemSelectionChanged(selection.getLandscapeId(), true);
		if (info == null) {
			DebugLog.logWarning("landscapeInfo is null");
			return;
		}
		info.setNew(false);
		info.apply();
		LandscapeInfoCollection.geti().apply();
	}

	/**
	 * True when the selection moves into or out of the author category relative to the stored id.
	 * Example: nothing stored and an author landscape given returns true; two non-author
	 * landscapes return false.
	 */
	private boolean isAuthorSelectionChanged(String landscapeId) {
		LandscapeViewItem item = categoryRepository.findLandscapeItem("author", landscapeId);
		if (item != null && selectionStore.getText() == null) {
			return true;
		}
		String previousId = selectionStore.getText();
		if (previousId != null) {
			LandscapeViewItem previousItem = categoryRepository.findLandscapeItem("author", previousId);
			if (previousItem != null && item == null) {
				return true;
			}
			if (previousItem == null && item != null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The repository sets the selected flag on matching items and returns one of them. The store
	 * takes the id on select and null on deselect. The returned item gets an active update at its
	 * index in its category; an unknown id or category dispatches nothing.
	 */
	private void onItemSelectionChanged(String landscapeId, boolean selected) {
		DebugLog.logVerbose("LandscapeOrganizerViewModel", "onItemSelectionChanged: " + landscapeId + " selected " + selected, new Object[0]);
		LandscapeViewItem item = categoryRepository.updateItems(landscapeId, viewItem -> {
			viewItem.selected = selected;
			return Unit.INSTANCE;
		});
		selectionStore.setText(!selected ? null : landscapeId);
		if (item == null) {
			return;
		}
		CategoryViewItem category = categoryRepository.getCategoryItem(item.category);
		if (category != null) {
			item.selected = selected;
			LandscapeFactory update = new LandscapeFactory();
			update.categoryId = item.category;
			update.position = category.getItems().indexOf(item);
			update.active = true;
			itemUpdates.dispatch(update);
		}
	}

	public final void onStartFragment() {}

	public final void onStopFragment() {}

	/**
	 * Inner class so each timer tick reaches onDisposeTimeTick of this instance.
	 */
	private final class DisposeTimerListener implements Listener<Event> {
		@Override
		public void onEvent(Event event) {
			onDisposeTimeTick();
		}
	}

	/**
	 * A chosen landscape's id, category and title, plus a changed flag that updateSelectedItem
	 * reads and clears.
	 */
	private static final class LandscapeSelection {
		public static final Companion Companion = new Companion();
		private boolean changed;
		private String landscapeId;
		private String categoryId;
		private final String title;

		public LandscapeSelection(String landscapeId, String categoryId, String title) {
			this.landscapeId = landscapeId;
			this.categoryId = categoryId;
			this.title = title;
		}

		public final String getCategoryId() {
			return categoryId;
		}

		public final String getLandscapeId() {
			return landscapeId;
		}

		public final String getTitle() {
			return title;
		}

		public final boolean isChanged() {
			return changed;
		}

		public final void setChanged(boolean changed) {
			this.changed = changed;
		}

		public static final class Companion {
			private Companion() {}

			/**
			 * Copies the view item's changed flag so updateSelectedItem can send an item update
			 * for an edited item.
			 */
			public final LandscapeSelection fromViewItem(LandscapeViewItem viewItem) {
				LandscapeSelection selection = new LandscapeSelection(viewItem.landscapeId, viewItem.category, viewItem.title);
				selection.setChanged(viewItem.changed);
				return selection;
			}
		}
	}
}
