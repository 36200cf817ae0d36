/*
 * Hosts the TV screen: a LocationsFragment side panel in the navigation dock and a TvFragment
 * landscape in the content dock, inside a TvRootFragmentLayout whose focus hooks open and close
 * the panel. Focus entering the navigation dock opens the panel, and focus entering the content
 * dock closes it. setNavigationVisible then applies the change either at once or through a scene
 * transition. While a transition runs, `transition` is non-null, and focus search and focus-change
 * handling freeze. Search and settings run as separate activities with request codes 0 and 1;
 * their results reload the landscape and then select the found location or apply the settings
 * result.
 */
package yo.tv;

import android.content.Intent;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentTransaction;
import androidx.leanback.transition.TransitionHelper;
import androidx.leanback.transition.TransitionListener;

import java.util.Map;

import app.main.AppController;
import app.server.config.ServerConfig;
import app.core.DebugLog;
import rs.lib.mp.Analytics;
import rs.lib.core.ErrorLogger;
import rs.lib.mp.locale.LocaleManager;
import yo.activity.AppFragment;
import yo.app.R;
import yo.host.YoHost;
import yo.lib.model.location.LocationManager;
import yo.tv.settings.TvSettingsActivity;

public class TvRootFragment extends AppFragment {
    private LocationsFragment navigationFragment;
    private TvFragment contentFragment;
    private TvRootFragmentLayout layout;
    /**
     * Ensures the initial panel state and focus are applied on the first onStart only.
     */
    private boolean firstStart = true;
    /**
     * Non-null from a successful load in runNavigationTransition until that transition ends.
     */
    private Object transition;
    private Object enterTransition;
    private Object exitTransition;
    /**
     * Set as soon as opening or closing begins, not when the animation finishes.
     */
    private boolean navigationOpen = false;
    /**
     * Panel width in pixels, used to slide the panel almost fully off screen.
     */
    private int navigationWidth;

    /**
     * Final step of a panel change: it runs directly on the immediate path or as the scene's
     * change during a transition.
     */
    private void updateNavigation(final boolean isVisible) {
        navigationFragment.setChildrenVisible(isVisible);
        setNavigationMargin(isVisible);
    }

    private void setNavigationVisible(boolean isVisible) {
        // No fragment or view work is done once the child fragments are being torn down.
        if (getFragmentManager().isDestroyed()) {
            return;
        }

        navigationOpen = isVisible;
        if (isVisible) {
            // The panel is made visible before any transition so it can animate in; hiding waits
            // until the change completes.
            navigationFragment.getView().setVisibility(View.VISIBLE);
        }

        // The grid stays disabled for the whole change; enableGrid runs when it completes, either
        // at once below or in the transition's end listener.
        navigationFragment.disableGrid(isVisible);

        navigationFragment.lockChildren();

        // Leaves transition null on older platforms or on load failure, which selects the
        // immediate path below.
        runNavigationTransition(navigationOpen);
        if (transition == null) {
            updateNavigation(isVisible);
            navigationFragment.getView().setVisibility(isVisible ? View.VISIBLE : View.GONE);
            if (!isVisible) {
                contentFragment.getView().requestFocus();
            }
            navigationFragment.enableGrid(isVisible);
        } else {
            // Runs the scene whose change is updateNavigation, so the layout shift is animated by
            // the loaded transition.
            TransitionHelper.runTransition(isVisible ? enterTransition : exitTransition, transition);
        }
    }

    private boolean isTransitioning() {
        return transition != null;
    }

    @Override
    public void refresh() {
    }

    @Override
    public boolean onBackPressed() {
        // Web builds use the back key to request a screenshot on the controller's thread, and
        // consume the key.
        if (DebugLog.isWebBuild) {
            AppController app = this.contentFragment.getController();
            app.getThreadController().post(()-> {
                app.getScreenshotController().takeNextShot();
                return null;
            });
            return true;
        }
        // An open panel restores its selection and closes, consuming the key.
        if (navigationOpen) {
            navigationFragment.onResumeSelection();
            hideNavigation();
            return true;
        }
        // Back is consumed whenever the landscape is loaded. It returns false only when no
        // landscape is loaded, leaving the key to the caller.
        if (contentFragment != null && contentFragment.isLandscapeLoaded()) {
            return true;
        }
        return false;
    }

    public void hideNavigation() {
        if (!navigationOpen) {
            return;
        }
        setNavigationVisible(false);
    }

    @Override
    public void setActive(boolean isActive) {
    }

    public TvFragment getContentFragment() {
        return contentFragment;
    }

    /**
     * Loads the list if needed, resolves the selected id and scrolls to it. If the id is missing
     * it logs a severe error, but focus still moves to the grid. That focus passes through
     * childFocusListener, which can open the panel.
     */
    public void scrollToSelectedLocation() {
        if (!navigationFragment.isLoaded()) {
            navigationFragment.loadLocations();
        }
        navigationFragment.getView().setVisibility(View.VISIBLE);
        LocationManager locationManager = YoHost.getInstance().getModel().getLocationManager();
        String id = locationManager.resolveId(locationManager.getSelectedId());
        LocationAdapter adapter = (LocationAdapter) navigationFragment.getGridView().getAdapter();
        int i = adapter.indexOfLocation(id);
        if (i != -1) {
            navigationFragment.getGridView().scrollToPosition(i);
        }
        else {
            DebugLog.logSevere("location not found, id=" + id);
        }
        navigationFragment.getGridView().requestFocus(View.FOCUS_LEFT);
    }

    /**
     * Stops landscape loading, then passes the server label and the current language code to the
     * search activity under request code 0.
     */
    public void openSearch() {
        contentFragment.stopLoading();
        Intent intent = new Intent(getActivity(), TvSearchActivity.class);
        intent.putExtra("extraLocationServerUrl", ServerConfig.requireInstance().label);
        intent.putExtra("extraLanguage", LocaleManager.getLanguageCode(LocaleManager.getLocale()));
        startActivityForResult(intent, 0);
    }

    @Override
    public void onActivityResult(int called, int result, Intent data) {
        // For search, the landscape always reloads, but a location is selected only when result
        // data came back. Any code other than 1, including 0, also reaches super.onActivityResult.
        if (called == 0) {
            contentFragment.reloadLandscape();
            if (data == null) {
                return;
            }

            selectLocation(data.getStringExtra("extraLocationId"), data.getStringExtra("extraName"));
        }

        if (called == 1) {
            contentFragment.reloadLandscape();
            onSettingsResult(result, data);
        }
        else {
            super.onActivityResult(called, result, data);
        }
    }

    @Override
    public void handleIntent(Intent intent) {
        contentFragment.handleIntent(intent);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Cached once, because setNavigationMargin needs it on every panel change.
        navigationWidth = getActivity().getResources().getDimensionPixelSize(R.dimen.navigation_width);
        Analytics.logEvent("tv_launch", (Map) null);

        // Volume keys on this screen adjust the music stream.
        getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Child fragments are created only on a fresh start. After recreation the manager already
        // holds them, so they are looked up instead of being duplicated.
        if (getChildFragmentManager().findFragmentById(R.id.tv_content_dock) == null) {
            navigationFragment = new LocationsFragment();
            contentFragment = new TvFragment();
            FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.tv_navigation_dock, navigationFragment);
            fragmentTransaction.replace(R.id.tv_content_dock, contentFragment);
            fragmentTransaction.commit();
        }
        else {
            navigationFragment = (LocationsFragment) getChildFragmentManager().findFragmentById(R.id.tv_navigation_dock);
            contentFragment = (TvFragment) getChildFragmentManager().findFragmentById(R.id.tv_content_dock);
        }

        layout = (TvRootFragmentLayout) inflater.inflate(R.layout.tv_root_fragment, container, false);
        layout.setOnChildFocusListener(childFocusListener);
        layout.setOnFocusSearchListener(focusSearchListener);
        // Both scenes share the same root and differ only in the change they run.
        enterTransition = TransitionHelper.createScene(layout, () -> updateNavigation(true));
        exitTransition = TransitionHelper.createScene(layout, () -> updateNavigation(false));
        return layout;
    }

    @Override
    public void onStart() {
        super.onStart();

        // On the first start the panel state, closed by default, is applied without a transition,
        // and focus goes to the landscape.
        if (firstStart) {
            firstStart = false;
            updateNavigation(navigationOpen);

            contentFragment.getView().requestFocus();
        }
    }

    public void openSettings() {
        contentFragment.stopLoading();
        Intent intent = new Intent(getActivity(), TvSettingsActivity.class);
        startActivityForResult(intent, 1);
    }

    /**
     * Resets the field, skips transitions before Lollipop, and loads the in or out transition. If
     * loading fails, a close is finished by hand, the error is logged and transition stays null,
     * so the caller takes the immediate path.
     */
    private void runNavigationTransition(boolean isOpen) {
        transition = null;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }

        try {
            transition = TransitionHelper.loadTransition(getActivity(),
                    isOpen ? R.transition.tv_navigation_in : R.transition.tv_navigation_out);
        }
        catch (Exception e) {
            if (!isOpen) {
                navigationFragment.getView().setVisibility(View.GONE);
                contentFragment.getView().requestFocus();
            }
            ErrorLogger.logException(e);
            return;
        }

        TransitionHelper.addTransitionListener(transition, new TransitionListener() {
            @Override
            public void onTransitionEnd(Object transitionObject) {
                // Clearing the field here re-enables focus handling and sends the next panel
                // change down whichever path runNavigationTransition picks again.
                transition = null;
                navigationFragment.enableGrid(isOpen);
                if (!isOpen) {
                    // Hiding waits for the end, so the panel stays visible while it slides out.
                    navigationFragment.getView().setVisibility(View.GONE);
                    contentFragment.getView().requestFocus();
                }
            }

            @Override
            public void onTransitionStart(Object transitionObject) {

            }
        });
    }

    private final TvRootFragmentLayout.OnFocusSearchListener focusSearchListener = new TvRootFragmentLayout.OnFocusSearchListener() {
        @Override
        public View focusSearch2(View focused, int direction) {
            // While transitioning, returning the focused view keeps focus where it is.
            if (isTransitioning()) {
                return focused;
            }
            // Right from the navigation menu jumps to the content view; null leaves the search to
            // FrameLayout.
            if ((direction == View.FOCUS_RIGHT) && navigationFragment.isMenuFocused()) {
                return contentFragment.getView();
            }
            return null;
        }
    };

    private void setNavigationMargin(boolean isVisible) {
        View v = navigationFragment.getView();
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        // when hidden, one pixel of the navigation stays on screen
        params.setMarginStart(isVisible ? 0 : -navigationWidth + 1);
        v.setLayoutParams(params);
    }

    private final TvRootFragmentLayout.OnChildFocusListener childFocusListener = new TvRootFragmentLayout.OnChildFocusListener() {
        @Override
        public boolean requestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
            // Reports focus as handled once child fragments are being destroyed, so nothing tries
            // to focus their views.
            if (getChildFragmentManager().isDestroyed()) {
                return true;
            }

            // An open panel gets focus first; otherwise, or if it refuses, the content view is
            // tried.
            if (navigationOpen && navigationFragment.getView() != null
                && navigationFragment.getView().requestFocus(direction, previouslyFocusedRect)) {
                return true;
            }
            else if (contentFragment.getView() != null
                && contentFragment.getView().requestFocus(direction, previouslyFocusedRect)) {
                return true;
            }
            return false;
        }

        @Override
        public void onChildFocusChanged(View view, View view2) {
            if (getChildFragmentManager().isDestroyed()) {
                return;
            }

            if (isTransitioning()) {
                // Don't make focus changes while transitioning
                return;
            }

            int containerId = view.getId();
            // Focus entering the content dock while the panel is open closes it. Focus entering
            // the navigation dock while it is closed opens it. Other cases change nothing.
            if (containerId == R.id.tv_content_dock && navigationOpen) {
                contentFragment.getView().requestFocus();
                navigationFragment.onPauseSelection();
                setNavigationVisible(false);
            }
            else if (containerId == R.id.tv_navigation_dock && !navigationOpen) {
                setNavigationVisible(true);
            }
        }
    };

    private void onSettingsResult(int result, Intent data) {
        handleSettingsResult(result);
    }

    private void handleSettingsResult(int result) {
        // Only result 1 acts: it sets the controller's orientation to 0.
        if (result == 1) {
            contentFragment.getController().setOrientation(0);
        }
    }

    /**
     * Ensures the list is loaded, adds the chosen location, selects it through selectCurrent and
     * closes the panel.
     */
    private void selectLocation(String locationId, String name) {
        if (!navigationFragment.isLoaded()) {
            navigationFragment.loadLocations();
        }
        navigationFragment.addLocation(locationId, name);
        navigationFragment.selectCurrent();
        hideNavigation();
    }

}
