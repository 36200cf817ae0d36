/*
 * Drives a location search overlay for a fragment. open inflates a LocationSearchView
 * (openWithView adopts one), bindView wires its signals to the listeners here, and showRecentItems
 * fills it with a home row, recent locations and sometimes a banner. Typed text is debounced into
 * a server search whose JSON results become suggestion rows; picking one may first download its
 * location info, then selectLocationAndClose closes the overlay and reports the choice through the
 * selected signal and the BackStackController. The home row has its own path through device
 * location, the fine-location permission and a geolocation request. close must follow open and
 * always ends in finishHide, at once or after a fade-out.
 */
package yo.host.ui.location.organizer;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import app.core.DebugLog;
import app.core.DisplayInfo;
import app.core.SystemContext;
import app.util.DensityUtils;
import app.util.DeviceUtils;
import app.util.SystemServices;
import app.core.android.util.VoiceUtils;
import app.core.util.CollectionUtil;
import app.events.Signal;

import app.main.ActivityResultController;
import app.main.PermissionCallback;
import app.server.config.ServerConfig;
import app.ui2.AnimationHelper;

import kotlinx.serialization.json.JsonArray;
import kotlinx.serialization.json.JsonElementKt;
import kotlinx.serialization.json.JsonObject;

import rs.lib.core.Analytics2;
import rs.lib.core.Debug2;
import rs.lib.core.Log2;
import rs.lib.core.RsError;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.json.JsonDownloadTask;
import rs.lib.mp.json.JsonUtils;
import rs.lib.mp.locale.LocaleManager;
import rs.lib.mp.task.Task2;
import rs.lib.mp.task.TaskEvent;
import rs.lib.mp.time.DateUtil;
import rs.lib.util.CoreUtils;
import rs.lib.util.StringUtils;

import yo.activity.BackStackController;
import yo.activity.MainFragment;
import yo.app.R;
import yo.host.LocationPermissions;
import yo.host.YoHost;
import yo.host.migration2.HostConfig;
import yo.host.migration2.StoreSettings;
import yo.host.migration2.SubscriptionStatus;
import yo.host.options.GeneralOptions;
import yo.host.options.UiOptions;
import yo.host.geolocation.GeoLocationRequestTask;
import yo.host.geolocation.GoogleGeoLocationMonitor;
import yo.host.ui.location.organizer.request.ActionRequest;
import yo.host.ui.location.organizer.request.ListRequest;
import yo.host.ui.location.organizer.ticker.TimeTicker;
import yo.host.ui.location.organizer.view.BannerItem;
import yo.host.ui.location.organizer.view.LocationItem;
import yo.host.ui.location.organizer.view.LocationSearchView;
import yo.host.ui.location.organizer.view.OrganizerItemState;
import yo.host.ui.location.organizer.weather.Weather;
import yo.host.ui.location.organizer.weather.WeatherLoadController;
import yo.lib.model.location.IpLocationInfo;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.LocationUtil;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.lib.model.server.LocationServer;

/**
 * Keeps all per-session state in fields: the bound view, the visible flag, the two animation
 * helpers, the pending search, info and geolocation tasks, and the permission-denied mode. Most
 * private methods assume searchView is non-null, so they may only run between open or openWithView
 * and finishHide.
 */
public class LocationSearchPresenter {
    /**
     * Set by setActivityLauncher. It must be set before the voice button, a full search or the
     * settings dialog is used, because those paths call it without a null check.
     */
    private ActivityResultController activityLauncher;
    /**
     * Dispatched with null from onShowAnimationFinished, when the open helper's end signal fires.
     */
    public Signal shown = new Signal();
    /**
     * Last non-empty server result list. startSearch skips the progress state while it is
     * non-empty, so old suggestions stay on screen during a new request. resetSearch sets it back
     * to null.
     */
    private List<OrganizerItemState> suggestions;
    /**
     * Dispatched from finishHide, after the view is hidden and before it is removed from its
     * container.
     */
    public Signal closed = new Signal();
    /**
     * Carries a LocationSelectedEvent each time the overlay closes through selectLocationAndClose.
     */
    public Signal selected = new Signal();
    /**
     * The same Signal object as selected, so listeners added to either field receive the same
     * dispatches.
     */
    public Signal onLocationSelected = selected;
    /**
     * Query waiting for the debounced search. SearchRunnable reads it when it runs, not when it is
     * posted, so only the latest text is sent. The "nothing found" message also reads it; null
     * means no query is queued.
     */
    private String lastSearchText;
    /**
     * The single running geolocation request. requestGeoLocation refuses to start a second one,
     * and cancelGeoRequest unhooks it and nulls it.
     */
    private GeoLocationRequestTask geoRequest;
    private BackStackController listener;
    /**
     * Suggestion whose location info is being downloaded. onInfoLoadFinished normalizes its id and
     * selects it.
     */
    private LocationItem pendingSuggestion;
    /**
     * Error from the last failed search or info download. With pendingGeoTask it lets retryLoad
     * re-run the failed task.
     */
    private RsError lastError;
    /**
     * Receives a ListRequest holding the required permissions and a PermissionCallback. Whoever
     * handles the request must call the callback with the grant results to continue trackHome or
     * detectHome.
     */
    public Signal permissionRequests = new Signal();
    /**
     * Receives an ActionRequest with code 9 and a bundle holding the location id ("#home" for the
     * home row) and a home flag.
     */
    public Signal infoRequests = new Signal();

    private LocationSearchView searchView;

    public boolean isHomeMode() {
        return myIsHomeMode;
    }

    /**
     * In compact mode weather is hidden, and rows lose icons, local times, info buttons and
     * removal.
     */
    private boolean compact;

    private boolean showWeather = true;

    /**
     * Does nothing when the mode is unchanged; otherwise it recomputes showWeather. Rows already
     * shown are not rebuilt here.
     */
    public void setCompactMode(boolean compact) {
        if (this.compact == compact) return;
        this.compact = compact;

        updateShowWeather();
    }

    /**
     * Weather is shown only when the app option is on and compact mode is off. For example, option
     * on and compact on gives false. The new value takes effect the next time rows are built or
     * the overlay opens.
     */
    public void updateShowWeather() {
        YoHost host = YoHost.getInstance();
        boolean weatherOption = host.getAppSettings().getOption("show_weather_in_location_search");
        boolean showWeather = weatherOption && !compact;

        DebugLog.logDebugFormatIfEnabled("LocationSearchController", "updateShowWeather: showWeather=%b", weatherOption);
        if (this.showWeather == showWeather) return;
        this.showWeather = showWeather;
    }

    private View anchorView;
    private LocationManager locationManager;

    /**
     * Payload of the selected signal. A null locationId means the overlay closed without a
     * specific pick. changed is true if recents, favourites or home were edited during this
     * session.
     */
    public static class LocationSelectedEvent extends Event {
        public final boolean home;
        public final String locationId;
        public final boolean changed;

        public LocationSelectedEvent(String locationId, boolean home, boolean changed) {
            super(Event.Companion.defaultType());
            this.home = home;
            this.locationId = locationId;
            this.changed = changed;
        }
    }

    /**
     * Passed to the view only in bindView, so a change made while the overlay is open affects the
     * next open.
     */
    private boolean myPersonalizedAds = true;
    /**
     * Bound to the thread that constructed the presenter. Debounced searches, weather row updates
     * and the reopen after rotation are posted to it.
     */
    private Handler handler = new Handler();
    private boolean visible;
    private AnimationHelper openAnimation;
    private AnimationHelper closeAnimation;
    /**
     * TaskEvent of the last failed download. Its retry callback is what retryLoad invokes.
     */
    private TaskEvent pendingGeoTask;
    /**
     * Reused buffer: the touch listener fills it with getGlobalVisibleRect, and isOutsideTouch
     * compares touch points with its bottom.
     */
    private Rect visibleRect = new Rect();
    /**
     * Set when the user removes a recent, toggles a favourite or grants home geolocation. open and
     * openWithView reset it, and it is reported in LocationSelectedEvent.
     */
    private boolean changed;
    /**
     * Set by activateGeoLocation, so createHomeItem shows the geolocation form of the home row
     * even before the permission checks agree. Cleared in onLocationPropertiesResult once
     * geolocation is off.
     */
    private boolean geoLocationActive = false;
    /**
     * True only while setSearchText sets the text. If the view reports that change during setText,
     * the search is posted without the usual delay.
     */
    private boolean suppressTextEvents;
    /**
     * Recorded in open and on each touch-down. onConfigurationChanged compares the new orientation
     * against it to detect rotation.
     */
    private int orientation;
    private Fragment fragment;
    /**
     * Clears fragment first, so nothing after that line may reach the activity. It then unhooks
     * the view if shown, cancels the info, geolocation and search tasks, and drops permission
     * listeners.
     */
    public void onDestroy() {
        CoreUtils.clearPending();
        fragment = null;
        if (visible) {
            detachView();
        }
        cancelInfoLoad();
        cancelGeoRequest();
        cancelSearch();
        if (searchView != null) {
            searchView.clearEvents();
        }
        permissionRequests.removeAll();

        if (pendingLauncher != null) {
            pendingLauncher.fail();
            // fail() does not return
            throw null;
        }

        listener = null;
        // The weather controller is disposed and its listeners removed, so no weather callback
        // reaches a destroyed presenter.
        recentWeather.dispose();
        recentWeather.loadedSignal.removeAll();
        if (forecastLoader.isRunning()) {
            forecastLoader.stop();
        }
    }

    /**
     * Set on the anchor view. On a touch-down while the overlay is visible and not animating, it
     * closes the overlay by reporting lastLocationId and homeChanged, the same way Back does. It
     * consumes the touch only when it closes.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        // Below SDK 29 any touch under the view's visible bottom counts as outside. From 29 on it
        // must also be within 48dp of the left or right screen edge. Example at density 3 on a
        // 1080px-wide display: 48dp is 144px, so below the view x=1000 counts (over 936) and x=500
        // does not.
        private boolean isOutsideTouch(MotionEvent event) {
            int sdk = Build.VERSION.SDK_INT;
            if (sdk < 29 && event.getRawY() > visibleRect.bottom) {
                return true;
            }
            int padding = DensityUtils.dpToPx(fragment.getContext(), 48);
            boolean left = event.getRawX() < padding;
            Point size = DeviceUtils.getRealDisplaySize(fragment.getContext());
            boolean right = event.getRawX() > size.x - padding;
            boolean isBottomOverlap = event.getRawY() > visibleRect.bottom && (left || right);
            return isBottomOverlap;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (isAnimating()) {
                return false;
            }
            if (!isVisible()) {
                return false;
            }
            // getGlobalVisibleRect returns false when no part of the view is on screen, and such
            // touches pass through untouched.
            boolean visible = searchView.getGlobalVisibleRect(visibleRect);
            if (visible && event.getAction() == MotionEvent.ACTION_DOWN) {
                boolean keyboardShown = false;
                orientation = fragment.getResources().getConfiguration().orientation;
                boolean isLandscape = orientation == Configuration.ORIENTATION_LANDSCAPE;

                // Closing also happens for any touch-down inside the view's bounds on tablets, or
                // in landscape when DisplayInfo.dpiScalingEnabled is set.
                if (isOutsideTouch(event) || ((DisplayInfo.dpiScalingEnabled && isLandscape) || DisplayInfo.isTablet)) {
                    keyboardShown = true;
                }

                if (keyboardShown) {
                    selectLocationAndClose(lastLocationId, homeChanged);
                    return true;
                }
            }
            return false;
        }
    };
    /**
     * Mirrors onBackPressed: in permission-denied mode Back returns to normal search; otherwise it
     * closes with the pending home choice.
     */
    private Listener<Object> onBackPressedListener = new Listener() {
        @Override
        public void onEvent(Object event) {
            if (permissionDenied) {
                restoreSearch();
            } else {
                selectLocationAndClose(lastLocationId, homeChanged);
            }
        }
    };
    /**
     * Chooses among four outcomes by trimmed length and permission-denied mode. With Latin text,
     * where the minimum is 3: empty shows recents, "Pa" filters recents by prefix, and "Par"
     * queues a server search. In permission-denied mode empty or short text only resets the
     * search, because recents are not offered there.
     */
    private Listener<String> onTextChangedListener = new Listener<String>() {
        @Override
        public void onEvent(String text) {
            if (!TextUtils.isEmpty(text)) {
                text = text.trim();
            }

            log("onSearchTextChanged: %s", text);
            lastSearchText = null;
            // The previous queued runnable is only flagged, not removed from the handler, so it
            // still runs but does nothing.
            if (pendingSearch != null) {
                pendingSearch.cancelled = true;
            }
            int minQueryLength = getMinQueryLength(text);
            if (text.length() == 0 && !permissionDenied) {
                showRecentItems();
            } else if (text.length() < minQueryLength && !permissionDenied) {
                resetSearch();
                filterItems(text);
            } else if (text.length() < minQueryLength && permissionDenied) {
                resetSearch();
            } else {
                // Suggestions are cleared at once, so results for the older text never sit beside
                // the new query.
                clearSuggestions();
                lastSearchText = text;
                pendingSearch = new SearchRunnable();
                // Text set through setSearchText is searched on the next loop pass. Typed text
                // waits searchDelayMs (500 ms), and each keystroke cancels the previous wait.
                if (suppressTextEvents) {
                    handler.post(pendingSearch);
                } else {
                    handler.postDelayed(pendingSearch, searchDelayMs);
                }
            }
        }
    };
    /**
     * Ignored while animating. The one-shot result listener is added before the recognizer starts
     * so the result is not missed. Only the first recognized phrase is used, and it goes through
     * setSearchText.
     */
    private Listener onVoiceListener = new Listener<Event>() {
        @Override
        public void onEvent(Event event) {
            if (isAnimating()) return;
            Intent intent = VoiceUtils.createSpeechIntent();
            activityLauncher.listeners.addOnce((ActivityResultController.Result data) -> {
                if (!data.succeeded) {
                    return;
                }
                List<String> result = data.data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                if (result == null || result.isEmpty()) return;
                String text = result.get(0);
                setSearchText(text);
            });
            activityLauncher.start(fragment, intent);
        }
    };
    /**
     * The clear button only cancels the queued or running search; the text-change listener handles
     * the list itself.
     */
    private Listener<Object> onSearchDismissListener = new Listener<Object>() {
        @Override
        public void onEvent(Object event) {
            cancelSearch();
        }
    };

    public void setPersonalizedAds(boolean value) {
        myPersonalizedAds = value;
    }

    private Listener<String> onSubmitListener = new Listener<String>() {
        @Override
        public void onEvent(String text) {
            onFullSearch(text);
        }
    };
    private Listener<OrganizerItemState> onInfoListener = new Listener<OrganizerItemState>() {
        @Override
        public void onEvent(OrganizerItemState data) {
            LocationItem item = (LocationItem) data;
            onInfoPressed(item);
        }
    };
    /**
     * Forwards reorder events from LocationManager while the view is bound; detachView removes
     * this listener.
     */
    private Listener<LocationManager.RecentMoved> onRecentMovedListener = new Listener<LocationManager.RecentMoved>() {
        @Override
        public void onEvent(LocationManager.RecentMoved data) {
            onRecentMoved(data.from, data.to);
        }
    };
    /**
     * With lastLocationId, this is what Back and an outside touch report as the selection. Both
     * are set by the home and geolocation paths and reset in close.
     */
    private boolean homeChanged;
    private String lastLocationId;
    /**
     * The event value is the row index in the view, and that row must be a LocationItem, so a
     * banner row cannot be removed here.
     */
    private Listener<Integer> onRecentRemovedListener = new Listener<Integer>() {
        @Override
        public void onEvent(Integer data) {
            LocationItem item = (LocationItem) searchView.getItems().get(data);
            locationManager.removeRecent(item.locationId);
            changed = true;
        }
    };
    /**
     * True while the view is in state 4. There a picked location becomes the fixed home, and Back
     * returns to normal search instead of closing.
     */
    private boolean permissionDenied;
    /**
     * Computed in updateGeoState. When true and the home row is not in geolocation form, the row
     * shows an action button.
     */
    private boolean geoLocationBlocked;
    /**
     * Saved and restored through the instance-state bundle. onLocationSearchResult then treats the
     * returned id as the new home instead of closing.
     */
    private boolean myHomeSearchStarted;
    private Placeholder pendingLauncher;
    private long searchDelayMs = 500L;
    /**
     * Ticker that drives onTimeTick. showRecentItems starts it when not compact, and finishHide
     * stops it.
     */
    private final TimeTicker forecastLoader;
    /**
     * Handles the home row's use-current action. It cancels any geolocation request and unlocks
     * the row first. Without permission or device location it switches to permission-denied mode;
     * otherwise trackHome runs.
     */
    private Listener<OrganizerItemState> onItemClickListener = new Listener<OrganizerItemState>() {
        @Override
        public void onEvent(final OrganizerItemState item) {
            cancelGeoRequest();
            if (item.locked) {
                item.locked = false;
                searchView.notifyItemChanged(0);
            }

            if (!hasLocationAccess()) {
                showPermissionDenied();
                return;
            }
            trackHome();
        }
    };
    /**
     * State 4 is the mode where the search picks a fixed home. The query is cleared and the
     * keyboard raised so the user can type at once.
     */
    private void showPermissionDenied() {
        permissionDenied = true;
        searchView.clearSearch();
        searchView.setState(4);
        searchView.showKeyboard();
    }

    /**
     * End listeners are removed before disposing, so the interrupted close does not also run
     * finishHide through onHideFinished.
     */
    private void stopCloseAnimation() {
        log("stopCloseAnimation");
        closeAnimation.endSignal.removeAll();
        closeAnimation.dispose();
        closeAnimation = null;
    }

    /**
     * Removing the end listeners keeps onShowAnimationFinished, and so the shown signal, from
     * firing for an interrupted open.
     */
    private void stopOpenAnimation() {
        log("stopOpenAnimation");
        openAnimation.endSignal.removeAll();
        openAnimation.dispose();
        openAnimation = null;
    }

    /**
     * Checks in order: device location must be on (otherwise location settings open), the
     * permission must not be permanently denied (otherwise a dialog explains), and it must be
     * granted (otherwise it is requested). Only then is geolocation activated. In home mode the
     * permission answer goes to onHomePermissionResult instead.
     */
    private void trackHome() {
        log("trackHome()");

        if (!DeviceUtils.isLocationEnabled(getHostActivity())) {
            DeviceUtils.openLocationSettings(getHostActivity());

            if (permissionDenied) restoreSearch();

            return;
        }

        // Runtime permissions exist only from API 23, so older devices go straight to
        // activateGeoLocation.
        if (Build.VERSION.SDK_INT >= 23) {
            if (DeviceUtils.isPermissionPermanentlyDenied(fragment.getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                showLocationDeniedDialog();
                return;
            }
            if (!SystemServices.hasPermission(fragment.getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                requestPermission(new PermissionCallback() {
                    @Override
                    public void onResult(int[] grantResults) {
                        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                        if (myIsHomeMode) {
                            onHomePermissionResult(granted);
                            return;
                        }
                        if (granted) {
                            activateGeoLocation();
                        } else {
                            showPermissionDenied();
                        }
                    }
                });
                return;
            }
        }

        activateGeoLocation();
    }

    /**
     * Turns geolocation on in LocationManager and applies it. It sets lastLocationId and
     * homeChanged, so a later Back or outside touch reports the geolocated home. Permission-denied
     * or home mode returns to normal search; otherwise the recent rows are rebuilt with the new
     * home row.
     */
    private void activateGeoLocation() {
        locationManager.setGeoLocationEnabled(true);
        locationManager.invalidate();
        locationManager.apply();
        geoLocationBlocked = false;
        geoLocationActive = true;
        if (permissionDenied || myIsHomeMode) {
            restoreSearch();
        } else {
            showRecentItems();
        }

        lastLocationId = locationManager.getLastGeoLocationId();
        homeChanged = true;
    }

    /**
     * Replaces row 0 with a freshly built home row; callers first check that row 0 is the home
     * row.
     */
    private void updateHomeItem() {
        LocationItem item = createHomeItem();
        searchView.replaceItem(0, item);
    }

    /**
     * Below API 23 only the device location setting decides. From 23 on the fine-location
     * permission is also required.
     */
    private boolean hasLocationAccess() {
        if (Build.VERSION.SDK_INT >= 23
                && !SystemServices.hasPermission(fragment.getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
            return false;
        }

        return DeviceUtils.isLocationEnabled(getHostActivity());
    }

    /**
     * Reached from the icon on the home row; it starts a one-off geolocation rather than enabling
     * it permanently.
     */
    private void onHomeSelected() {
        detectHome();
    }
    private Listener onHideFinished = new Listener<Event>() {
        @Override
        public void onEvent(Event event) {
            finishHide();
        }
    };
    /**
     * Hides the anchor and resets the view, stops the time ticker, unhooks the tick and weather
     * listeners, then removes the view. Because closed is dispatched before the removal, its
     * listeners still see searchView.
     */
    private void finishHide() {
        anchorView.setVisibility(View.INVISIBLE);
        searchView.reset();
        if (closeAnimation != null) {
            closeAnimation.dispose();
            closeAnimation = null;
        }
        closed.dispatchNull();
        if (forecastLoader.isRunning()) {
            forecastLoader.stop();
        }

        forecastLoader.ticks.removeListener(onTimeTick);
        recentWeather.loadedSignal.removeListener(onWeatherLoaded);
        removeSearchView();
    }

    /**
     * Only acts when the container has children. Nulling searchView afterwards is what lets open
     * inflate a new view; open throws if one is still set.
     */
    private void removeSearchView() {
        ViewGroup parent = (ViewGroup) findView(R.id.search_container);
        if (parent != null && parent.getChildCount() != 0) {
            if (searchView != null) {
                searchView.clearEvents();
            }
            parent.removeAllViews();
            searchView = null;
        }
    }

    private Listener<Event> onRetryListener = new Listener<Event>() {
        @Override
        public void onEvent(Event event) {
            retryLoad();
        }
    };

    /**
     * The view returns to state 0 first. A retry is only triggered when the error belonged to a
     * search task or an info task and its TaskEvent was saved. Both cases resume through the same
     * retry callback, with the progress state shown.
     */
    private void retryLoad() {
        searchView.setState(0);
        if (searchTask != null && pendingGeoTask != null && lastError != null) {
            showProgress();
            pendingGeoTask.getRetryCallback().onResult(true, true);
        } else if (infoTask != null && pendingGeoTask != null && lastError != null) {
            showProgress();
            pendingGeoTask.getRetryCallback().onResult(true, true);
        }
    }

    /**
     * The helper is disposed before shown is dispatched, so isAnimating already reports false to
     * the listeners.
     */
    private void onShowAnimationFinished() {
        log("onShowAnimationFinished");
        if (openAnimation != null) {
            openAnimation.dispose();
            openAnimation = null;
        }
        shown.dispatch(null);
    }

    /**
     * A geolocation request still running is cancelled before a row is picked, so its result
     * cannot rewrite the home row afterwards.
     */
    private Listener<OrganizerItemState> onSuggestionListener = new Listener<OrganizerItemState>() {
        @Override
        public void onEvent(OrganizerItemState data) {
            cancelGeoRequest();
            onSuggestionSelected((LocationItem) data);
        }
    };

    /**
     * Variant of open for a view supplied by the caller. It always resets to normal rather than
     * home mode and stores the view even if it then returns early because an open is in progress.
     * Focus and keyboard wait 200 ms, and showWeather is not recomputed here.
     */
    public void openWithView(LocationSearchView searchView, ViewGroup anchorView) {
        CoreUtils.clearPending();
        myIsHomeMode = false;
        changed = false;
        log("open: myIsAnimating=%b, myIsVisible=%b", isAnimating(), visible);

        this.searchView = searchView;

        if (openAnimation != null) return;

        if (closeAnimation != null) {
            stopCloseAnimation();
        }

        // Fails loudly if the overlay is already visible, since bindView would then add every
        // listener a second time.
        CoreUtils.assertTrue(!visible, "illegal state");
        updateGeoState();

        visible = true;
        bindView(anchorView);

        if (showWeather) {
            recentWeather.resetFailedOrOutdatedResults();
            recentWeather.loadedSignal.add(onWeatherLoaded);
        }

        showRecentItems();
        View container = this.searchView.findViewById(R.id.suggestions_section);
        AnimationHelper helper = new AnimationHelper(this.anchorView);
        helper.startSignal.add((Listener<Event>) e -> {
            this.anchorView.setVisibility(View.VISIBLE);
        });
        helper.endSignal.add((Listener<Event>) e -> {
            onShowAnimationFinished();
        });
        openAnimation = helper;
        helper.addChild(container);
        // The delayed block reads the keyboard preference saved by the last close, and raises the
        // keyboard only if it was visible then.
        this.anchorView.postDelayed(() -> {
            animationsEnabled = UiOptions.isKeyboardVisible();
            this.searchView.requestEditorFocus(true);
            if (animationsEnabled) this.searchView.showKeyboard();
        }, 200L);
    }

    /**
     * Holds whether the keyboard should be raised when focus returns. It is loaded from UiOptions
     * on open, saved from the view on close, and restoreSearch reads it.
     */
    private boolean animationsEnabled = true;
    /**
     * Whether the search was opened to pick the home location.
     */
    private boolean myIsHomeMode = false;

    /**
     * Runnable last posted for a debounced search. cancelSearch and each new keystroke flag it
     * cancelled.
     */
    private SearchRunnable pendingSearch;

    /**
     * Each call adds listeners to the view's signals. View.clearEvents, which detachView and
     * removeSearchView call, removes them, and the LocationManager reorder listener is removed in
     * detachView.
     */
    private void bindView(View anchorView) {
        this.anchorView = anchorView;
        anchorView.setOnTouchListener(touchListener);
        if (!searchView.isInitialized()) {
            searchView.initViews();
        }
        // The use-current button acts only in permission-denied or home mode. In normal mode the
        // home row's own action, handled by onItemClickListener, is used.
        searchView.useCurrentClicked.add(e -> {
            if (permissionDenied || myIsHomeMode) {
                trackHome();
            }
        });
        searchView.backClicked.add(onBackPressedListener);
        searchView.textChanged.add(onTextChangedListener);
        searchView.clearClicked.add(onSearchDismissListener);
        searchView.submitted.add(onSubmitListener);
        searchView.voiceClicked.add(onVoiceListener);
        boolean isVoice = VoiceUtils.isVoiceEnabled(fragment.getContext());
        searchView.getItemController().itemEvents.add(onSuggestionListener);
        searchView.getItemController().infoEvents.add(onInfoListener);
        searchView.getItemController().iconEvents.add(onFavoriteListener);
        searchView.getItemController().useCurrentEvents.add(onItemClickListener);
        searchView.retryClicked.add(onRetryListener);
        searchView.setVoiceEnabled(isVoice);
        searchView.itemRemoved.add(onRecentRemovedListener);
        locationManager.onRecentMoved.add(onRecentMovedListener);
        searchView.setPersonalizedAdsEnabled(myPersonalizedAds);
    }

    /**
     * Filled heart for favourites and an outline otherwise; buildRecentItems and the toggle share
     * it so both agree.
     */
    private int favoriteIcon(boolean favorite) {
        return favorite ? R.drawable.ic_favorite_grey_24dp : R.drawable.ic_favorite_border_grey_24dp;
    }

    /**
     * On the home row the icon starts one-off geolocation instead of toggling. On other rows it
     * flips the favourite flag in the item and in LocationManager, marks the session changed, and
     * drops cached weather when a favourite is removed.
     */
    private Listener<OrganizerItemState> onFavoriteListener = new Listener<OrganizerItemState>() {
        @Override
        public void onEvent(OrganizerItemState data) {
            LocationItem item = (LocationItem) data;
            if (item.selected) {
                onHomeSelected();
                return;
            }
            changed = true;
            item.favorite = !item.favorite;
            item.iconResId = favoriteIcon(item.favorite);
            locationManager.setFavoriteLocation(item.locationId, item.favorite);
            if (!item.favorite) {
                recentWeather.removeWeather(item.locationId);
            }
        }
    };

    /**
     * Restores only the home-search flag; the rest of the presenter state is rebuilt when the
     * overlay opens.
     */
    public void onRestoreInstanceState(Bundle state) {
        myHomeSearchStarted = state.getBoolean(KEY_HOME_SEARCH_STARTED);
        log("onRestoreInstanceState: myIsHomeSearchStarted=%b", myHomeSearchStarted);
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(KEY_HOME_SEARCH_STARTED, myHomeSearchStarted);
    }

    private static final String KEY_HOME_SEARCH_STARTED = "KEY_HOME_SEARCH_STARTED";


    public void setListener(BackStackController l) {
        listener = l;
    }

    /**
     * Cancellation is a flag checked at run time, so posted runnables never need to be removed
     * from the handler.
     */
    private class SearchRunnable implements Runnable {
        public boolean cancelled;

        @Override
        public void run() {
            if (cancelled) return;
            startSearch(lastSearchText);
        }
    }

    private JsonDownloadTask searchTask;
    private LocationInfoDownloadTask infoTask;

    /**
     * Cancels the previous request first, so only one search task exists at a time. The URL is
     * built from the server label, the current language and the query. The finish listener is
     * one-shot, while the error listener stays until the finish handler removes it.
     */
    private void startSearch(String query) {
        log("search: %s", query);
        cancelSearch();

        if (query == null) return;

        String prefix = ServerConfig.requireInstance().label;
        String language = LocaleManager.getLanguageCode(LocaleManager.getLocale());
        String searchUrl = LocationServer.geti().composeLocationSearchUrl(prefix, query, language, 30, "search");
        CoreUtils.assertNotNull(searchUrl, "searchUrl null");
        // The assertion reports a missing URL, and this check still stops the search when
        // assertions do not throw.
        if (searchUrl == null) return;

        // Progress is shown only when there is no earlier non-empty result list, so old
        // suggestions stay visible while new ones load.
        boolean requestSuggestions = query.length() >= getMinQueryLength(query) && suggestions != null && !suggestions.isEmpty();
        if (!requestSuggestions) {
            showProgress();
        }

        JsonDownloadTask task = new JsonDownloadTask(searchUrl);
        task.setUserCanRetryAfterError(true);
        task.onErrorSignal.add(onSuggestionsError);
        task.onFinishSignal.addOnce(onSuggestionsLoaded);
        this.searchTask = task;
        task.start();
    }

    /**
     * State 1 is the progress state; hideProgress and showSuggestions return to state 0.
     */
    private void showProgress() {
        log("showProgress");
        searchView.setState(1);
    }

    /**
     * Rebuilds the recent rows and keeps only LocationItems whose title starts with the query,
     * ignoring case, so a banner row drops out. The home prefix is stripped first: with query
     * "pa", "Home: Paris" matches as "Paris". Icons and action buttons are removed from the kept
     * rows.
     */
    private void filterItems(String query) {
        List<OrganizerItemState> all = buildRecentItems();
        List<OrganizerItemState> items = new ArrayList<>();
        query = query.toLowerCase();
        int n = all.size();
        for (int i = 0; i < n; i++) {
            OrganizerItemState state = all.get(i);
            if (!(state instanceof LocationItem)) {
                continue;
            }

            LocationItem item = (LocationItem)state;
            String name = item.title;
            if (item.selected) {
                name = name.replace(homePrefix(), "");
            }

            item.iconResId = 0;
            item.actionVisible = false;
            if (name.toLowerCase().startsWith(query)) {
                items.add(state);
            }
        }
        searchView.showItems(items, true);
    }

    /**
     * After returning from settings the home row may be stale. It is rebuilt only when geolocation
     * is on, the view is in state 0, and row 0 is the home row.
     */
    public void onActivityResume() {
        log("onActivityResume");

        if (locationManager.isGeoLocationEnabled()
                && searchView.getState() == 0
                && searchView.isFirstItemHome()) {
            updateHomeItem();
        }
    }

    private final Listener<String> onWeatherLoaded = this::onWeatherLoadingFinished;

    /**
     * Posted to the handler so the row update runs on its thread. The view may have been removed
     * in the meantime, and a location without a row, index -1, is skipped.
     */
    private void onWeatherLoadingFinished(String id) {
        handler.post(() -> {
            DebugLog.logDebugFormatIfEnabled("LocationSearchController", "onWeatherLoadingFinished: %s", id);
            if (searchView == null) return;
            List<OrganizerItemState> items = searchView.getItems();
            int index = CollectionUtil.findIndex(items, new LocationIdMatcher(this, id));
            if (index == -1) {
                return;
            }
            LocationItem item = (LocationItem) items.get(index);
            loadWeather(item);
            searchView.notifyItemChanged(index);
        });
    }

    /**
     * Only rows already showing a local time are refreshed, so rows where buildRecentItems chose
     * no time stay blank.
     */
    private Listener<Object> onTimeTick = new Listener<Object>() {
        @Override
        public void onEvent(Object event) {
            List<OrganizerItemState> items = searchView.getItems();
            for (int i = 0; i < items.size(); i++) {
                OrganizerItemState item = items.get(i);
                if (!(item instanceof LocationItem)) continue;
                LocationItem locationItem = (LocationItem) item;
                if (locationItem.localTime != null) {
                    DebugLog.logDebugFormatIfEnabled("LocationSearchController", "onTimeTick: updating time for %s", locationItem.locationId);
                    updateLocalTime(locationItem);
                    searchView.notifyItemChanged(i);
                }
            }
        }
    };

    public boolean isVisible() {
        return visible;
    }

    private boolean pickerMode;

    /**
     * The picker screen finishes as soon as a location is chosen, so its search closes without
     * the fade-out.
     */
    public void setPickerMode(boolean pickerMode) {
        // Read by close, which then always skips the fade-out.
        this.pickerMode = pickerMode;
    }


    /**
     * Re-reads the geolocation state and rebuilds the rows; it is used after returning from app
     * settings.
     */
    public void refresh() {
        CoreUtils.clearPending();
        updateGeoState();
        showRecentItems();
    }

    /**
     * CJK text needs 1 character and anything else 3. For example, a single CJK character can be
     * searched, but "Pa" cannot.
     */
    public static int getMinQueryLength(String query) {
        boolean isCjk = StringUtils.instance.containsCjk(query);
        return isCjk ? 1 : 3;
    }

    /**
     * Only the fragment, the shared LocationManager, the weather controller and the ticker are
     * created here. The view and activity launcher come later through open and
     * setActivityLauncher.
     */
    public LocationSearchPresenter(Fragment f) {
        fragment = f;
        locationManager = YoHost.getInstance().getModel().getLocationManager();

        recentWeather = new WeatherLoadController();
        updateShowWeather();

        forecastLoader = new TimeTicker();
    }

    /**
     * Shows the error and keeps the TaskEvent and error so the retry button can resume the
     * download. markResponseReady is called on the event before the error view is shown.
     */
    private Listener onInfoLoadError = new Listener<Event>() {
        @Override
        public void onEvent(Event event) {
            TaskEvent task = (TaskEvent) event;
            RsError error = infoTask.getError();
            task.markResponseReady();
            showError(error);
            pendingGeoTask = task;
            lastError = error;
        }
    };

    /**
     * Run when we get location info json from the server
     */
    private Listener onInfoLoadFinished = new Listener<Event>() {
        // Unhooks the error listener first. A cancelled task is dropped without touching the view;
        // otherwise the normalized id is either set as fixed home (permission-denied mode) or
        // selected normally.
        @Override
        public void onEvent(Event event) {
            log("onInfoLoadFinish");

            infoTask.onErrorSignal.removeListener(onInfoLoadError);
            if (infoTask.isCancelled())  {
                infoTask = null;
                return;
            }
            hideProgress();

            infoTask = null;
            pendingSuggestion.locationId = LocationUtil.normalizeId(pendingSuggestion.locationId);

            if (permissionDenied) {
                setHomeLocation(pendingSuggestion.locationId);
                selectLocationAndClose(pendingSuggestion.locationId, true);
                return;
            }
            selectItem(pendingSuggestion);
        }
    };

    /**
     * A null item closes without a choice. Otherwise the item's selected flag, which only the home
     * row carries, is reported as the home flag.
     */
    private void selectItem(LocationItem item) {
        if (item == null) {
            selectLocationAndClose(null, false);
        }
        else {
            selectLocationAndClose(item.locationId, item.selected);
        }
    }

    /**
     * Finish listeners are removed before cancelling, so a late finish from the old task cannot
     * show stale results. The queued debounce runnable is also flagged.
     */
    private void cancelSearch() {
        if (searchTask != null) {
            log("cancelSearch: task canceled");
            searchTask.onFinishSignal.removeAll();
            searchTask.cancel();
        }
        searchTask = null;
        if (pendingSearch != null) {
            pendingSearch.cancelled = true;
        }
        pendingSearch = null;
    }

    /**
     * Reads the error from the current searchTask field, so it expects the failing task to still
     * be the current one. It keeps the event for retryLoad and leaves the task in place.
     */
    private Listener onSuggestionsError = new Listener<Event>() {
        @Override
        public void onEvent(Event event) {
            TaskEvent task = (TaskEvent) event;
            Task2 searchTask = LocationSearchPresenter.this.searchTask;

            hideProgress();
            RsError error = searchTask.getError();
            task.markResponseReady();
            showError(error);
            lastError = error;
            pendingGeoTask = task;
        }
    };

    /**
     * Removes the error listener before reading the result. Each JSON element must provide
     * geoname_id, value and feature_code, and feature code "AIRP" gets an airport icon. An empty
     * array shows "nothing found" for lastSearchText. Rows parsed before a malformed element are
     * kept, because the loop breaks there unless tracing is on.
     */
    private Listener onSuggestionsLoaded = new Listener<Event>() {
        @Override
        public void onEvent(Event event) {
            TaskEvent task = (TaskEvent) event;
            JsonDownloadTask searchTask = LocationSearchPresenter.this.searchTask;
            hideProgress();
            LocationSearchPresenter.this.searchTask.onErrorSignal.removeListener(onSuggestionsError);

            boolean success = searchTask.getError() == null;
            log("onSuggestionsLoadFinish: success=%b", success);

            if (!success) return;
            LocationSearchPresenter.this.searchTask = null;
            if (searchTask.isCancelled()) return;

            JsonArray jarray = JsonElementKt.getJsonArray(searchTask.getJson());
            log("onSuggestionsLoadFinish: size=%d", jarray.size());

            if (jarray.size() == 0) {
                if (lastSearchText != null) {
                    String message = LocaleManager.getFormattedString("Nothing was found for \"{0}\"", new String[] {lastSearchText});
                    searchView.showNoResults(message);
                }
                return;
            }
            List<OrganizerItemState> locationItems = new ArrayList(jarray.size());
            int n = jarray.size();
            for (int i = 0; i < n; i++) {
                try {
                    JsonObject item = (JsonObject) jarray.get(i);
                    String id = JsonUtils.getString(item, "geoname_id");
                    String title = JsonUtils.getString(item, "value");
                    String featureCode = JsonUtils.getString(item, "feature_code");
                    LocationItem locationItem = new LocationItem();
                    locationItem.title = title;
                    locationItem.locationId = id;
                    locationItem.removable = false;
                    locationItem.infoVisible = false;
                    if ("AIRP".equals(featureCode)) {
                        locationItem.iconResId = R.drawable.ic_airport_24px;
                    }
                    locationItems.add(locationItem);

                } catch (Exception e) {
                    if (Debug2.isTracing) {
                        RuntimeException error = new RuntimeException("searchUrl=" + searchTask.getUrl());
                        error.initCause(e);
                        throw error;
                    }
                    break;
                }
            }

            // Stored so the next startSearch knows results are on screen and skips the progress
            // state.
            suggestions = locationItems;

            showSuggestions(locationItems);
        }
    };

    /**
     * A located place becomes the selected home in LocationManager. If row 0 is no longer the home
     * row, the request is just cleaned up. Otherwise the row takes the new title and id, or a
     * toast reports a network error when there is no location and the task failed; the row is then
     * unlocked.
     */
    private Listener<Event> onGeoLocationRequestFinished = event -> {
        GeoLocationRequestTask task = (GeoLocationRequestTask) ((TaskEvent) event).getTask();
        LocationInfo info = task.locationInfo;
        String locationId = info == null ? null : info.getId();
        log("onGeoLocationRequestFinished: location=%s", locationId);
        if (info != null) {
            locationManager.selectHomeLocation(info);
        }
        List<OrganizerItemState> items = searchView.getItems();
        LocationItem item = (!items.isEmpty() && items.get(0).selected) ? (LocationItem) items.get(0) : null;
        if (item == null) {
            cancelGeoRequest();
            return;
        }
        if (info != null) {
            item.title = homePrefix() + info.formatTitle();
            item.locationId = info.getId();
            // Back and outside touches report the new id only while home is the selected location.
            if ("#home".equals(locationManager.getSelectedId())) {
                lastLocationId = item.locationId;
                homeChanged = true;
            }
        } else if (task.getError() != null) {
            Toast.makeText(
                    fragment.getActivity(),
                    LocaleManager.getString("Network error, location information is not accessible. Because of this, the location cannot be selected now."),
                    Toast.LENGTH_LONG).show();
        }
        cancelGeoRequest();
        item.locked = false;
        searchView.notifyItemChanged(0);
    };

    /**
     * Unhooks the finish listener before cancelling, so the handler above never sees a cancelled
     * request.
     */
    private void cancelGeoRequest() {
        CoreUtils.clearPending();

        if (geoRequest != null) {
            log("cancelGeoRequest: task cancelled");
            geoRequest.onFinishSignal.removeListener(onGeoLocationRequestFinished);
            geoRequest.cancel();
            geoRequest = null;
        }
    }

    /**
     * Both listeners are removed before cancel, so neither the error view nor a selection follows
     * a cancelled download.
     */
    private void cancelInfoLoad() {
        if (infoTask != null) {
            log("cancelInfoLoadTask: task cancelled");
            infoTask.onErrorSignal.removeListener(onInfoLoadError);
            infoTask.onFinishSignal.removeListener(onInfoLoadFinished);
            infoTask.cancel();
            infoTask = null;
        }
    }

    /**
     * Same checks as trackHome, but it ends in a one-off geolocation request instead of enabling
     * geolocation. When device location is off it opens settings without leaving permission-denied
     * mode.
     */
    private void detectHome() {
        log("detectHome()");

        if (!DeviceUtils.isLocationEnabled(getHostActivity())) {
            DeviceUtils.openLocationSettings(getHostActivity());
            return;
        }

        if (Build.VERSION.SDK_INT >= 23) {
            if (DeviceUtils.isPermissionPermanentlyDenied(fragment.getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                showLocationDeniedDialog();
                return;
            }
            if (!SystemServices.hasPermission(fragment.getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                requestPermission(new PermissionCallback() {
                    @Override
                    public void onResult(int[] grantResults) {
                        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                        if (myIsHomeMode) {
                            onHomePermissionResult(granted);
                            return;
                        }
                        if (granted) {
                            requestGeoLocation();
                        } else {
                            showPermissionDenied();
                        }
                    }
                });
                return;
            }
        }

        requestGeoLocation();
    }
    /**
     * Locks the home row and shows its action while locating. The request times out after 10000
     * ms, that is 10 s, and the assert-and-return keeps a second request from replacing a running
     * one.
     */
    private void requestGeoLocation() {
        LocationItem home = (LocationItem) searchView.getHomeItem();
        home.locked = true;
        home.actionVisible = true;
        searchView.notifyItemChanged(0);
        CoreUtils.assertNull(geoRequest, "GeoLocationRequestTask already running");
        if (geoRequest != null) return;

        GoogleGeoLocationMonitor monitor = (GoogleGeoLocationMonitor) locationManager.getGeoLocationMonitor();
        geoRequest = new GeoLocationRequestTask(monitor);
        geoRequest.onFinishSignal.add(onGeoLocationRequestFinished);
        geoRequest.timeoutMillis = 10000L;
        geoRequest.start();
    }

    /**
     * Leaves permission-denied mode: it clears the query, returns to state 0 with the default
     * hint, and shows recents. The keyboard follows the saved preference.
     */
    private void restoreSearch() {
        permissionDenied = false;
        searchView.clearSearch();
        searchView.setState(0);
        searchView.setDefaultHint();
        showRecentItems();
        cancelSearch();
        if (animationsEnabled) {
            searchView.showKeyboard();
        } else {
            searchView.hideKeyboard(true);
        }
    }

    private Activity getHostActivity() {
        return fragment.getActivity();
    }

    /**
     * The host answers asynchronously, so callers return right after this and continue in the
     * callback.
     */
    private void requestPermission(PermissionCallback callback) {
        String[] permissions = LocationPermissions.getRequiredPermissions();
        permissionRequests.dispatch(new ListRequest(permissions, callback));
    }

    /**
     * Localized "Home" plus ": ". Titles built with it are stripped of it again in filterItems.
     */
    private String homePrefix() {
        return LocaleManager.getString("Home") + ": ";
    }


    private void clearSuggestions() {
        searchView.showItems(Collections.EMPTY_LIST, true);
    }

    private void hideProgress() {
        log("hideProgress");
        searchView.setState(0);
    }

    /**
     * Blocked means the home row should offer an action. Outside home mode that is when
     * geolocation is off, and in any mode when geolocation is on but the permission or device
     * location is missing. Example: geolocation on, permission granted, device location off gives
     * true.
     */
    private void updateGeoState() {
        geoLocationBlocked = !myIsHomeMode && !locationManager.isGeoLocationEnabled();
        boolean havePermission = SystemServices.hasPermission(fragment.getActivity(), Manifest.permission.ACCESS_FINE_LOCATION);
        boolean isLocationEnabled = DeviceUtils.isLocationEnabled(getHostActivity());
        if (locationManager.isGeoLocationEnabled() && (!havePermission || !isLocationEnabled)) {
            geoLocationBlocked = true;
        }
    }

    /**
     * All three must hold: geolocation enabled in the app, fine-location permission, and device
     * location on.
     */
    private boolean shouldShowHomeLocation() {
        return locationManager.isGeoLocationEnabled()
                && SystemServices.hasPermission(fragment.getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                && DeviceUtils.isLocationEnabled(getHostActivity());
    }
    private String geoLocationId() {
        return locationManager.getLastGeoLocationId();
    }

    /**
     * Drops any earlier result list, cancels the search, and hides the suggestions. It returns to
     * state 4 or 0 depending on permission-denied mode, so the denied-mode screen survives short
     * queries.
     */
    private void resetSearch() {
        suggestions = null;
        cancelSearch();
        searchView.hideSuggestions();
        if (permissionDenied) {
            searchView.setState(4);
        } else {
            searchView.setState(0);
        }
    }

    /**
     * Unlocks a home row left locked by a geolocation request; any row other than a selected row 0
     * is left alone.
     */
    private void resetHomeItem() {
        CoreUtils.clearPending();
        List<OrganizerItemState> items = searchView.getItems();
        LocationItem home = items.isEmpty() || !items.get(0).selected ? null : (LocationItem) items.get(0);
        if (home == null) return;
        home.locked = false;
        searchView.notifyItemChanged(0);
    }

    private boolean isAnimating() {
        return openAnimation != null || closeAnimation != null;
    }

    /**
     * The id starts as the resolved "#home". In geolocation form the last geolocated id replaces
     * it when known, and the row gets the near-me icon and no info button. An id without info
     * gives the title "Home ?" and a null id. When blocked and not geolocated, the action reads
     * "Use current location" if access exists, otherwise a "Change Home" label.
     */
    private LocationItem createHomeItem() {
        LocationItem item = new LocationItem();
        item.iconResId = R.drawable.ic_my_location_grey_24dp;
        item.hintText = LocaleManager.getString("\"Home\" is opened on app launch");

        String id = locationManager.resolveId("#home");
        boolean isGeoLocation = shouldShowHomeLocation() || geoLocationActive;
        if (isGeoLocation) {
            String geoId = geoLocationId();
            if (geoId != null) {
                id = geoId;
            }
            item.iconResId = R.drawable.ic_near_me_grey_24dp;
        }

        LocationInfo info = id != null ? LocationInfoCollection.geti().get(id) : null;
        String title = info != null ? homePrefix() + info.formatTitle() : null;
        if (title == null) {
            title = LocaleManager.getString("Home") + " ?";
        }
        item.title = title;
        item.locationId = info != null ? info.getId() : null;
        item.removable = !compact;
        item.selected = true;
        item.infoVisible = !isGeoLocation;
        if (geoLocationActive) item.infoVisible = false;
        // A running geolocation request keeps the row locked while the row is rebuilt.
        if (!isGeoLocation && geoRequest != null) item.locked = true;
        if (!isGeoLocation && geoLocationBlocked) {
            item.actionVisible = true;
            String label = (
                    hasLocationAccess() ?
                            "Use current location" : LocaleManager.getLocalString("Change \"Home\"") == null ? "Change" : "Change \"Home\"");
            item.actionLabel = LocaleManager.getString(label);
            item.actionIconResId = hasLocationAccess() ? R.drawable.ic_near_me_white_24dp_v : 0;
        }
        return item;
    }

    private void detachView() {
        anchorView.setOnTouchListener(null);
        if (searchView != null) {
            searchView.clearEvents();
        }
        locationManager.onRecentMoved.removeListener(onRecentMovedListener);
    }

    private WeatherLoadController recentWeather;

    /**
     * In home mode only the IP-derived location is offered, with no home row. Otherwise the list
     * is the home row, then each recent id with known info, then possibly a banner. Favourites
     * also get weather and a local time, and compact mode strips the extras at the end.
     */
    private List<OrganizerItemState> buildRecentItems() {
        if (myIsHomeMode) {
            // In home mode only the IP location is offered
            List<OrganizerItemState> items = new ArrayList<>();

            IpLocationInfo ipLocationInfo = locationManager.getIpLocationInfo();
            if (ipLocationInfo != null) {
                LocationInfo info = LocationInfoCollection.geti().get(ipLocationInfo.getLocationId());
                LocationItem item = new LocationItem();
                item.title = info.getName();
                item.locationId = info.getId();
                item.removable = false;
                items.add(item);
            }
            return items;
        }

        List<String> recentIds = locationManager.getRecentLocations();

        LocationInfoCollection infoCollection = LocationInfoCollection.geti();
        List<LocationItem> all = new ArrayList<LocationItem>(recentIds.size());

        LocationItem homeItem = createHomeItem();
        if (compact) {
            homeItem.infoVisible = false;
            homeItem.actionVisible = false;
            homeItem.iconResId = 0;
        }
        all.add(homeItem);

        int n = recentIds.size();

        for (int i = 0; i < n; i++) {
            String id = recentIds.get(i);
            LocationInfo info = infoCollection.get(id);
            // Recent ids without cached info are logged and skipped, so row positions can differ
            // from recent-list positions.
            if (info == null) {
                DebugLog.logSevere(String.format("collectRecents: info null for id %s", id));
                continue;
            }
            LocationItem item = new LocationItem();
            item.title = info.getName();
            item.locationId = id;
            item.removable = true;
            boolean favorite = locationManager.isFavorite(id);
            item.iconResId = favoriteIcon(favorite);
            item.favorite = favorite;

            item.infoVisible = true;
            item.recent = true;

            if (favorite) {
                Analytics2.trackEvent("favourite_location_weather_required", (Map) null);
                if (showWeather) {
                    loadWeather(item);
                }
                // The local time appears only when home is unknown or its offset differs. For
                // example, home at +1 and a favourite at +1 show no time, while a favourite at +9
                // does.
                float locationTimeOffset = info.getTimeZone();
                LocationInfo homeInfo = infoCollection.get(locationManager.resolveId("#home"));

                if (!compact) {
                    if (homeInfo == null || homeInfo.getTimeZone() != locationTimeOffset) {
                        item.localTime = SystemContext.getInstance().getClock().formatLocalTime(DateUtil.applyGmtOffset(System.currentTimeMillis(), locationTimeOffset), false, true);
                    }
                }
            } else {
                item.weather = null;
                item.weatherLoading = false;
                item.localTime = null;
            }

            if (compact) {
                item.iconResId = 0;
                item.infoVisible = false;
                item.recent = false;
                item.removable = false;
                item.localTime = null;
            }

            all.add(item);
        }

        return withAdItem(all);
    }

    /**
     * The banner goes in at index 4, right after the home row and three recents. It is added only
     * with more than four rows, an inactive non-trial subscription, at least 50 launches or
     * verbose debugging, and any store type except one excluded in the condition.
     */
    private List<OrganizerItemState> withAdItem(List<LocationItem> all) {
        List<OrganizerItemState> items = new ArrayList<>(all);
        SubscriptionStatus subscription = YoHost.getInstance().getModel().getSubscription();
        boolean adEnabled = subscription.isInactive() && !subscription.isInTrialPeriod() && StoreSettings.store != HostConfig.StoreType.HUAWEI && (GeneralOptions.getLaunchCount() >= 50L || Debug2.verbose) && all.size() > 4;
        if (adEnabled) items.add(4, new BannerItem("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"));
        return items;
    }

    /**
     * Resets the weather fields, then picks a state. While loading, only the spinner shows. With
     * no summary it starts a load unless the last one failed. With a stale summary it shows it and
     * reloads, again unless a load failed. Completed loads come back through
     * onWeatherLoadingFinished.
     */
    private void loadWeather(LocationItem item) {
        String id = item.locationId;
        boolean loading = recentWeather.isLoading(id);
        boolean error = recentWeather.isLoadFailed(id);
        Weather summary = recentWeather.getWeatherSummary(id);

        DebugLog.logDebugFormatIfEnabled(
                "LocationSearchController",
                "recent: %s loading=%b, error=%b, hasWeather=%b, isUpdated=%b",
                id, loading, error, summary != null, summary != null && summary.isUpdated());

        item.weather = null;
        item.weatherLoading = false;
        if (loading) {
            item.weatherLoading = true;
            return;
        }
        if (summary == null) {
            if (error) return;
            item.weatherLoading = true;
            recentWeather.loadWeather(id);
            return;
        }
        item.weather = summary;
        if (!summary.isUpdated()) {
            if (error) return;
            item.weatherLoading = true;
            recentWeather.removeWeather(id);
            recentWeather.loadWeather(id);
        }
    }

    /**
     * The ticker is started once and not in compact mode. The listener is added only together with
     * start, so it is never added twice.
     */
    private void showRecentItems() {
        List<OrganizerItemState> items = buildRecentItems();
        searchView.showItems(items, true);

        if (!compact && !forecastLoader.isRunning()) {
            forecastLoader.ticks.add(onTimeTick);
            forecastLoader.start();
        }
    }

    /**
     * State 0 hides progress or error before the new rows appear.
     */
    private void showSuggestions(List<OrganizerItemState> items) {
        log("showSuggestions: count %d", items.size());
        searchView.setState(0);
        searchView.showItems(items, true);
    }

    /**
     * Locations with no cached info, other than the home row, are downloaded first and selected
     * when the download finishes. Otherwise the normalized id either becomes the fixed home
     * (permission-denied mode) or is selected.
     */
    private void onSuggestionSelected(LocationItem item) {
        log("onSuggestionSelected: %s", item);
        LocationInfoCollection infoCollection = LocationInfoCollection.geti();
        String id = item.locationId;
        LocationInfo info = infoCollection.getOrNull(id);
        if (info == null && !item.selected) {
            pendingSuggestion = item;
            loadInfo(id);
            return;
        }
        item.locationId = LocationUtil.normalizeId(id);
        if (permissionDenied) {
            setHomeLocation(item.locationId);
            selectLocationAndClose(item.locationId, true);
        } else {
            selectItem(item);
        }
    }

    /**
     * Refreshes the local time shown for the item.
     */
    private void updateLocalTime(LocationItem item) {
        // Uses the zone offset of the location's cached info, so the item's id must be known to
        // LocationInfoCollection.
        LocationInfoCollection infoCollection = LocationInfoCollection.geti();
        LocationInfo info = infoCollection.get(item.locationId);
        item.localTime = SystemContext.getInstance().getClock().formatLocalTime(DateUtil.applyGmtOffset(System.currentTimeMillis(), info.getTimeZone()), false, true);
    }

    /**
     * The home row is addressed as "#home" rather than by its resolved id. An empty id throws
     * before anything is dispatched.
     */
    private void onInfoPressed(LocationItem item) {
        log("onInfoPressed: %s", item);
        resetHomeItem();
        cancelGeoRequest();
        String id = item.selected ? "#home" : item.locationId;
        if (TextUtils.isEmpty(id)) {
            throw new RuntimeException("locationId can't be null");
        }

        Bundle args  = new Bundle();
        args.putString("extra_location_id", id);
        args.putBoolean("extra_is_home", item.selected);

        ActionRequest request = new ActionRequest(9, args);
        infoRequests.dispatch(request);
    }

    /**
     * Any info download is cancelled first. A null id closes without animation and without telling
     * the listener. Otherwise home mode forces the home flag, the close may animate, and both the
     * BackStackController and the selected signal are told.
     */
    private void selectLocationAndClose(String id, boolean isHome) {
        log("selectLocationAndClose: id=%s, home=%b", id, isHome);

        cancelInfoLoad();

        if (id == null) {
            close(true);
            selected.dispatch(new LocationSelectedEvent(null, isHome, changed));
            return;
        }
        if (myIsHomeMode) {
            isHome = true;
        }
        close(false);
        if (listener != null) {
            listener.onLocationSelect(id, isHome);
        }
        selected.dispatch(new LocationSelectedEvent(id, isHome, changed));
    }

    /**
     * Makes the id the fixed home and turns geolocation off. homeChanged and lastLocationId are
     * set so later Back or close calls report it.
     */
    private void setHomeLocation(String id) {
        homeChanged = true;
        lastLocationId = id;
        locationManager.setFixedHomeId(id);
        locationManager.setGeoLocationEnabled(false);
    }

    /**
     * A null id is reported, or thrown while tracing, and nothing loads. Otherwise the earlier
     * download is cancelled, the search reset, and progress shown until onInfoLoadFinished or
     * onInfoLoadError.
     */
    private void loadInfo(String id) {
        log("loadInfo: %s", id);
        if (id == null) {
            if (Debug2.isTracing) {
                throw new RuntimeException("locationId is null, unexpected");
            }
            DebugLog.logSevereWithException("LocationSearchController.loadInfo(), locationId=null", Log2.captureStackTrace());
            return;
        }
        cancelInfoLoad();
        resetSearch();
        showProgress();
        ServerLocationInfoRequest request = new ServerLocationInfoRequest(id);
        request.clientItem = "LocationSearchController";
        infoTask = new LocationInfoDownloadTask(request, locationManager);
        infoTask.setUserCanRetryAfterError(true);
        infoTask.onErrorSignal.add(onInfoLoadError);
        infoTask.onFinishSignal.addOnce(onInfoLoadFinished);
        infoTask.manual = true;
        infoTask.start();
    }

    /**
     * Must only be called while visible. Large screens and unchanged orientation need nothing.
     * Rotating to portrait closes at once and reopens on the next loop pass in normal mode.
     * Rotating to landscape narrows the view to 420dp.
     */
    public void onConfigurationChanged() {
        log("onConfigurationChanged");
        if (!visible) {
            throw new IllegalStateException("Window NOT shown");
        }
        boolean isWide = fragment.getResources().getBoolean(R.bool.large_screen);
        int currentOrientation = fragment.getResources().getConfiguration().orientation;
        if (isWide || orientation == currentOrientation) {
            /* nothing */
        } else if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
                close(true);
                log("onConfigurationChanged: reopening search");
                handler.post(() -> open(false));
        } else {
            ViewGroup.LayoutParams params = searchView.getLayoutParams();
            params.width = DensityUtils.dpToPx(fragment.getContext(), 420);
            searchView.setLayoutParams(params);
        }
        orientation = currentOrientation;
    }

    /**
     * A refusal changes nothing. A grant enables geolocation, fixes home to the last geolocated
     * id, marks the session changed, and closes without a specific location but with the home
     * flag.
     */
    private void onHomePermissionResult(boolean granted) {
        if (!granted) {
            return;
        }
        activateGeoLocation();
        changed = true;
        homeChanged = true;
        lastLocationId = "#home";
        String locationId = locationManager.getLastGeoLocationId();
        DebugLog.logDebugFormatIfEnabled("LocationSearchController", "onInitialHomeSearchPermissionResult: fixedId=%s", locationId);
        locationManager.setFixedHomeId(locationId);
        locationManager.setGeoLocationEnabled(true);
        selectLocationAndClose(null, true);
    }

    /**
     * Shown when the permission is permanently denied, since only app settings can grant it then.
     * The button leaves permission-denied mode after opening settings.
     */
    private void showLocationDeniedDialog() {
        Activity context = getHostActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(LocaleManager.getString("YoWindow was denied location access.") + " " + LocaleManager.getString("Enable location access in YoWindow system settings."));
        builder.setPositiveButton(LocaleManager.getFormattedString("Open {0}", new String[] {LocaleManager.getOptionsLabel()}), (di, i) -> {

            openAppSettings();
            if (permissionDenied) restoreSearch();
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }
    /**
     * Code 20 matches the listener registered in setActivityLauncher, so returning from settings
     * refreshes the overlay.
     */
    private void openAppSettings() {
        Intent intent = DeviceUtils.getAppSettingsIntent(fragment.getActivity());
        this.activityLauncher.startWithCode(20, fragment, intent);

    }

    /**
     * A result arriving after the overlay closed is ignored.
     */
    private Listener<ActivityResultController.Result> onActivityResultListener = result -> {
        if (!isVisible()) return;
        this.refresh();
    };

    /**
     * Empty queries do nothing. Shorter Latin queries show a hint, which CJK text never reaches
     * since its minimum is 1. Longer ones open a separate search screen through the launcher. Its
     * result goes to onLocationSearchResult, and the busy state ends only when the first result
     * extra is true.
     */
    private void onFullSearch(String query) {
        cancelGeoRequest();
        resetHomeItem();
        if (!TextUtils.isEmpty(query)) {
            query = query.trim();
        }
        log("onFullSearch: %s", query);

        if (pendingSearch != null) {
            pendingSearch.cancelled = true;
        }

        int minQueryLength = getMinQueryLength(query);
        int n = query.length();
        if (n == 0) {
            return;
        }

        boolean isCjk = StringUtils.instance.containsCjk(query);
        if (n < minQueryLength && !isCjk) {
            searchView.showHint(LocaleManager.getString("Enter at least 3 characters"));
            return;
        }

        Intent intent = MainFragment.createLocationSearchIntent(getHostActivity(), query, false);
        if (intent == null) {
            return;
        }

        if (fragment instanceof MainFragment) {
            ((MainFragment) fragment).beginBusy();
        }
        activityLauncher.listeners.addOnce((ActivityResultController.Result r) -> {
            if (!isVisible()) return;
            onLocationSearchResult(r.succeeded, false, r.data);
            if (fragment instanceof MainFragment) {
                if ((Boolean) r.extras[0]) ((MainFragment) fragment).endBusy();
            }
        });
        activityLauncher.start(fragment, intent);
    }

    /**
     * A cancelled search only reloads recents when asked. An empty id is ignored. Otherwise the id
     * becomes the fixed home in permission-denied mode or during a home search (the latter keeps
     * the overlay open), and is selected normally in all other cases.
     */
    public void onLocationSearchResult(boolean succeeded, boolean reloadOnCancel, Intent intent) {
        log("onLocationSearchResult");
        CoreUtils.clearPending();
        if (!succeeded) {
            if (reloadOnCancel) showRecentItems();
            return;
        }
        String locationId = intent.getStringExtra("extraLocationId");
        if (TextUtils.isEmpty(locationId)) {
            return;
        }
        log("onLocationSearchResult: %s", locationId);
        if (permissionDenied) {
            setHomeLocation(locationId);
            selectLocationAndClose(locationId, true);
            return;
        }
        if (myHomeSearchStarted) {
            myHomeSearchStarted = false;
            setHomeLocation(locationId);
            showRecentItems();
            return;
        }
        selectLocationAndClose(locationId, false);
    }

    /**
     * Must be called before any path that starts an activity. It registers the app-settings return
     * listener under code 20.
     */
    public void setActivityLauncher(ActivityResultController launcher) {
        activityLauncher = launcher;
        activityLauncher.register(20, onActivityResultListener);

    }

    /**
     * A home change re-reads the geolocation state and rebuilds the list. A rename rebuilds the
     * rows and refreshes the renamed one. With neither, only geoLocationActive may be cleared.
     */
    public void onLocationPropertiesResult(Intent data) {
        CoreUtils.clearPending();

        final String locationId = data.getStringExtra("extra_location_id");
        boolean changed = data.getBooleanExtra("exta_location_changed", false);
        boolean renamed = data.getBooleanExtra("extra_location_renamed", false);
        log("onLocationPropertiesFinish: location=%s, homeChanged=%b, renamed=%b", locationId, changed, renamed);

        if (changed) {
            this.homeChanged = true;
        }

        if (changed) {
            updateGeoState();
        }

        if (!locationManager.isGeoLocationEnabled()) {
            geoLocationActive = false;
        }

        if (changed) {
            showRecentItems();
            return;
        }

        if (renamed) {
            List<OrganizerItemState> items = buildRecentItems();
            int index = CollectionUtil.findIndex(items, new CollectionUtil.Condition<OrganizerItemState>() {
                @Override
                protected boolean condition() {
                    Object item = this.item;
                    return item instanceof LocationItem && locationId.equals(((LocationItem) item).locationId);
                }
            });
            searchView.setItems(items);
            searchView.notifyItemChanged(index);
        }
    }

    /**
     * Inflates a new view into the search container, so any earlier view must be gone. An
     * unfinished close is completed first, and opening while visible or with a leftover view
     * throws. Views on large screens or in landscape are 420dp wide.
     */
    public void open(boolean home) {
        CoreUtils.clearPending();
        myIsHomeMode = home;
        changed = false;
        log("open: myIsAnimating=%b, myIsVisible=%b", isAnimating(), visible);

        if (openAnimation != null) return;

        if (closeAnimation != null) {
            stopCloseAnimation();
            finishHide();
        }

        ViewGroup parent = (ViewGroup) findView(R.id.search_container);

        if (visible) throw new IllegalStateException("Already shown");

        if (searchView != null || parent.getChildCount() > 0) {
            throw new IllegalStateException("SearchView already added");
        }

        LayoutInflater layoutInflater = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        searchView = (LocationSearchView) layoutInflater.inflate(R.layout.location_search_view, parent, false);

        boolean isWide =  fragment.getResources().getBoolean(R.bool.large_screen);
        orientation = fragment.getResources().getConfiguration().orientation;
        boolean isLandscape = orientation == Configuration.ORIENTATION_LANDSCAPE;
        if (isWide || isLandscape) {
            ViewGroup.LayoutParams params = searchView.getLayoutParams();
            params.width = DensityUtils.dpToPx(fragment.getContext(), 420);
            searchView.setLayoutParams(params);
        }

        parent.addView(searchView);

        updateShowWeather();
        updateGeoState();
        visible = true;
        bindView(findView(R.id.search_container));

        if (showWeather) {
            recentWeather.resetFailedOrOutdatedResults();
            recentWeather.loadedSignal.add(onWeatherLoaded);
        }

        showRecentItems();
        View container = searchView.findViewById(R.id.suggestions_section);
        AnimationHelper helper = new AnimationHelper(anchorView);
        helper.startSignal.add((Listener<Event>) e -> {
            anchorView.setVisibility(View.VISIBLE);
        });
        helper.endSignal.add((Listener<Event>) e -> {
            onShowAnimationFinished();
        });
        openAnimation = helper;
        helper.addChild(container);

        animationsEnabled = UiOptions.isKeyboardVisible();
        searchView.requestEditorFocus(true);
        if (animationsEnabled) searchView.showKeyboard();

        // In home mode with geolocation off the view starts in state 5.
        if (home && !locationManager.isGeoLocationEnabled()) {
            searchView.setState(5);
        }
    }


    /**
     * Returns false only when the overlay is hidden, so the caller handles Back itself.
     */
    public boolean onBackPressed() {
        if (!visible) {
            return false;
        }
        if (permissionDenied) {
            restoreSearch();
        } else {
            selectLocationAndClose(lastLocationId, homeChanged);
        }
        return true;
    }

    /**
     * Saves the keyboard state for the next open, returns if a close is already animating, and
     * interrupts an open animation. It then resets all session state before finishHide runs,
     * either now or after the fade-out. Calling it with no view, or when already hidden, throws.
     */
    public void close(boolean noAnimation) {
        noAnimation = noAnimation || pickerMode;

        if (searchView == null) {
            throw new IllegalStateException("SearchView already removed");
        }

        animationsEnabled = searchView.isKeyboardShown();
        UiOptions.setKeyboardVisible(animationsEnabled);
        CoreUtils.clearPending();
        log("close: skipAnimation=%b, myIsAnimating=%b, myIsVisible=%b", noAnimation, isAnimating(), visible);
        if (closeAnimation != null) return;

        if (openAnimation != null) {
            stopOpenAnimation();
        }

        if (!visible) throw new IllegalStateException("Closed already");

        visible = false;
        detachView();
        cancelInfoLoad();
        cancelSearch();
        cancelGeoRequest();
        permissionDenied = false;
        myHomeSearchStarted = false;
        geoLocationBlocked = false;
        lastLocationId = null;
        homeChanged = false;

        if (noAnimation) {
            finishHide();
            return;
        }
        AnimationHelper animate = new AnimationHelper(anchorView);
        animate.endSignal.add(onHideFinished);
        closeAnimation = animate;
        animate.fadeOut();
    }

    /**
     * Looks up the id in the whole activity, not only the fragment's view.
     */
    private View findView(int id) {
        return fragment.getActivity().findViewById(id);
    }

    private void log(String message, Object... args) {
        DebugLog.logDebugFormat("LocationSearchController", message, args);
    }

    /**
     * The assert reports a missing view, and the null check still keeps setText from running when
     * assertions do not throw.
     */
    public void setSearchText(String text) {
        CoreUtils.assertNotNull(searchView, "Search view NULL");
        if (searchView == null) {
            DebugLog.reportError("Search view NULL");
            return;
        }
        suppressTextEvents = true;
        searchView.setText(text);
        suppressTextEvents = false;
    }

    /**
     * View positions are one higher than recent-list positions because the home row is first. For
     * example, moving recent 0 to 2 moves view row 1 to 3. The rows are rebuilt before the move is
     * applied.
     */
    private void onRecentMoved(int from, int to) {
        log("handleRecentMoved: %d -> %d", from, to);

        List<OrganizerItemState> items = buildRecentItems();
        searchView.setItems(items);
        searchView.notifyItemChanged(from + 1);
        if (from != to) {
            searchView.moveItem(from + 1, to + 1);
        }
    }

    /**
     * Shows only the error's message text.
     */
    private void showError(RsError error) {
        log("showError");
        searchView.showError(error.getErrorMessage());
    }
}
