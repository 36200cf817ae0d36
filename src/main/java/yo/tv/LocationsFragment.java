/*
 * Shows the saved locations as a vertical Leanback grid in the TV navigation panel, with search
 * and settings orbs above it and a floating menu of up, down and delete buttons beside the focused
 * row. Focus changes go through setFocusedView, which records the focused row and its adapter
 * position in selectedIndex, and updateMenuPosition then moves, shows or fades out the menu. Menu
 * clicks reorder or remove adapter items, and saveLocations writes the resulting order back to the
 * LocationManager as a fixed home id plus a recents list. loadLocations needs the grid that
 * onCreateView creates, so it must run after it; the first row gets no menu, and moving a row into
 * first place marks it as home.
 */
package yo.tv;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;

import androidx.fragment.app.Fragment;
import androidx.leanback.widget.SearchOrbView;
import androidx.leanback.widget.VerticalGridView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.core.DebugLog;
import app.util.DeviceUtils;

import rs.lib.core.Debug2;
import rs.lib.util.CoreUtils;

import yo.app.R;
import yo.host.YoHost;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.tv.LocationAdapter.LocationItem;

public class LocationsFragment extends Fragment {
	private RecyclerView.OnScrollListener scrollListener;
	/**
	 * Set once loadLocations has run and reported by isLoaded.
	 */
	private boolean dataLoaded;
	/**
	 * Last value passed to setChildrenVisible, so a repeated call with the same value leaves the
	 * grid untouched.
	 */
	private boolean childrenVisible;
	private NavigationContentLayout contentLayout;
    private SearchOrbView searchOrb;
    private SearchOrbView settingsOrb;
    private VerticalGridView locationList;
    private LocationAdapter adapter;

    public LocationsFragment() {
		new Handler();
}

	/**
	 * When the search orb gains focus no row is focused any more, so the row highlight is cleared,
	 * selectedIndex drops to -1 and the menu fades out.
	 */
	private View.OnFocusChangeListener searchFocusListener = (v, hasFocus) -> {
        if (hasFocus) {
            setFocusedView(null);
            updateMenuPosition();
        }
    };

    /**
     * Same handling as searchFocusListener, for the settings orb.
     */
    private View.OnFocusChangeListener settingsFocusListener = (v, hasFocus) -> {
        if (hasFocus) {
            setFocusedView(null);
            updateMenuPosition();
        }
    };

    /**
     * Moves focus from the location list to the search orb when UP is pressed.
     */
    private NavigationContentLayout.FocusSearchListener focusSearchListener = new NavigationContentLayout.FocusSearchListener() {
        @Override
        public View onFocusSearch(View focused, int direction) {
            // Only UP from a direct child of the grid is redirected; null means this listener does
            // not pick a target.
            if (focused.getParent() == locationList && direction == View.FOCUS_UP) {
                return searchOrb;
            }
            return null;
        }
    };

    /**
     * Grid row view that holds focus, or null while focus is on the orbs; selectedIndex holds its
     * adapter position.
     */
    private View focusedView;
	private LocationMenuView menuView;
    /**
     * Resolved selection captured by enableGrid when the grid gains focus; applySelection makes it
     * the LocationManager's selection again if it has changed since.
     */
    private String selectedLocationId;

    /**
     * Clears the row focus, then selects the captured id and refreshes the landscape, skipping
     * both when nothing was captured or the resolved current selection already matches.
     */
    private void applySelection() {
        setFocusedView(null);
        if (selectedLocationId == null) return;
        LocationManager locationManager = YoHost.getInstance().getModel().getLocationManager();
        String currentLocationId = locationManager.resolveId(locationManager.getSelectedId());
        if (CoreUtils.areEqual(currentLocationId, selectedLocationId)) return;
        locationManager.selectLocation(selectedLocationId);
        locationManager.apply();
        getRootFragment().getContentFragment().getController().applyLandscapeSelection(false);
    }

    private View.OnClickListener removeClickListener = v -> removeSelected();

    /**
     * Moves the focused row up one place. The focused view stays the same, so selectedIndex is
     * stepped by hand to keep saveLocations pointing at the moved item.
     */
    private View.OnClickListener moveUpClickListener = new View.OnClickListener() {

        public void onClick(View v) {
            LocationAdapter adapter = (LocationAdapter) locationList.getAdapter();
            int index = locationList.getChildAdapterPosition(focusedView);
            // The top row cannot move further up.
            if (index == 0) return;

            int nextIndex = index - 1;
            selectedIndex--;
            adapter.moveItem(index, nextIndex);
            // A row moved into first place becomes the home location; markHomeLocation rewrites
            // every item's home flag and refreshes the whole adapter, and focus is then requested
            // again on the moved view.
            if (nextIndex == 0) {
                LocationItem item = adapter.getItem(nextIndex);
                markHomeLocation(item.id);
                focusedView.requestFocus();
            }
            // For example, moving from index 1 to 0 hides the up, delete and down buttons.
            updateMenuButtons(nextIndex);
            saveLocations();
        }
    };

    /**
     * Moves the focused row down one place, stepping selectedIndex with it and saving the new
     * order.
     */
    private View.OnClickListener moveDownClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            LocationAdapter adapter = (LocationAdapter) locationList.getAdapter();
            int index = locationList.getChildAdapterPosition(focusedView);
            // The last row cannot move further down.
            if (index == adapter.getItemCount() - 1) return;
            int nextIndex = index + 1;
            // Buttons are set for the target index first; for example, moving from 2 to 3 in a
            // list of 4 rows hides the down button.
            updateMenuButtons(nextIndex);
            selectedIndex++;
            adapter.moveItem(index, nextIndex);
            if (nextIndex == adapter.getItemCount() - 1) {
                focusedView.requestFocus();
            }
            saveLocations();
        }
    };

    /**
     * Attached to the menu's deleteButton so its clicks do nothing; removal is wired to
     * deleteBetaButton.
     */
    private View.OnClickListener noopClickListener = v -> {

    };

    /**
     * Fixed home id loaded by fillItems or set by markHomeLocation; while it is null,
     * saveLocations writes nothing.
     */
    private String homeLocationId = null;
    /**
     * Adapter position of the focused or selected row, -1 when there is none.
     */
    private int selectedIndex = -1;
    /**
     * True while the fade-out animation runs, so it is started only once and can be called off
     * when a row regains focus.
     */
    private boolean menuHiding = false;
    /**
     * Number of menu slides started by the item animator that have not ended; while it is above 0,
     * scroll events leave the menu alone so the two animations do not fight.
     */
    private int scrollingCount = 0;

    /**
     * Removes the focused row and saves. Focus moves first to the row below, or to the row above
     * when the last row is removed. A list with one row is left as it is.
     */
    private void removeSelected() {
        LocationAdapter adapter = (LocationAdapter) locationList.getAdapter();
        int n = adapter.getItemCount();
        if (n == 1) return;

        int index = locationList.getChildAdapterPosition(focusedView);
        // With no row below, the menu slides to the row above before that row takes focus.
        if (index == n - 1) {
            View view = locationList.getLayoutManager().findViewByPosition(index - 1);
            int y = computeMenuY(view);
            menuView.animate().translationY(y);
            setFocusedView(view);
        } else {
            setFocusedView(locationList.getLayoutManager().findViewByPosition(index + 1));
        }
        adapter.removeItem(index);
        // When the next row took focus, the index steps back to that row's new position, but
        // never below 0.
        if (index != n - 1 && selectedIndex != 0) selectedIndex--;
        saveLocations();
    }

    /**
     * Show menu when current view has focus and is not top item.
     * Or hide, otherwise.
     */
    private void updateMenuPosition() {
        boolean focused = focusedView != null;
        focused = focused && locationList.getChildAdapterPosition(focusedView) != 0;
        if (focused) {
            int y = computeMenuY(focusedView);
            // A hidden menu jumps straight to its place; a visible one slides there.
            if (menuView.getVisibility() != View.VISIBLE) {
                menuView.setY(y);
            } else {
                menuView.animate().translationY(y);
            }
        }
        if (!focused) {
            if (!menuHiding) {
                final ViewPropertyAnimator animator = menuView.animate();
                // Any slide in progress is cancelled before fading out; the end listener sets the
                // view GONE and clears menuHiding once alpha reaches 0.
                animator.cancel();
                animator.alpha(0).setListener(new AnimatorListenerAdapter() {

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        animator.setListener(null);
                        menuView.setVisibility(View.GONE);
                        menuHiding = false;
                    }
                });
                menuHiding = true;
            }
            return;
        }
        // A row regained focus during the fade-out: removing the listener keeps the old
        // animation's end from setting the menu GONE after it is shown again.
        if (menuHiding) {
            menuView.animate().setListener(null);
            menuHiding = false;
        }
        menuView.setVisibility(View.VISIBLE);
        menuView.animate().alpha(1);
    }

    /**
     * Writes the grid to the LocationManager: the home id becomes the fixed home, geolocation is
     * turned off, recents are rebuilt from the rows, and the row at selectedIndex becomes the
     * selection.
     */
    private void saveLocations() {
        LocationManager locationManager = YoHost.getInstance().getModel().getLocationManager();
        if (homeLocationId == null) {
            return;
        }
        locationManager.setFixedHomeId(homeLocationId);
        locationManager.setGeoLocationEnabled(false);
        String selectedLocationId = null;
        // With no row selected, null is passed to selectLocation.
        if (selectedIndex != -1) {
            selectedLocationId = adapter.getItem(selectedIndex).id;
        }

        List<LocationItem> items = adapter.getItems();
        int n = items.size();

        // skip service items whose ids start with "#"
        int i = 0;
        // Only leading service rows are skipped; for items [#storeShots, home, a] the loop stops
        // at i = 1 and recents become [home, a].
        while (i < n) {
            if (items.get(i).id.indexOf("#") == 0) {
                i++;
            } else {
                break;
            }
        }

        // Recents are cleared and rebuilt so their order matches the grid.
        locationManager.clearRecents();
        List<String> recents = new ArrayList<>();
        for (; i < n; i++) {
            recents.add(items.get(i).id);
        }
        locationManager.putToRecents(recents);
        locationManager.selectLocation(selectedLocationId);
        locationManager.apply();
    }

    public View getFocusedView() {
        return focusedView;
    }

    /**
     * Builds the rows from the LocationManager. The first call creates the adapter and attaches it
     * to the grid; later calls refill the adapter's own list in place and refresh it.
     */
    public void loadLocations() {
		dataLoaded = true;
        LocationAdapter adapter = this.adapter;
        if (adapter == null) {
            ArrayList<LocationItem> items = new ArrayList<>();
            fillItems(items);
			adapter = this.adapter = new LocationAdapter(this, items);
            locationList.setAdapter(adapter);
        } else {
			// fillItems clears the list before filling it, so reloading does not duplicate rows.
			fillItems(adapter.getItems());
            adapter.notifyDataSetChanged();
        }
	}

    public boolean isLoaded() {
        return dataLoaded;
    }

    /**
     * Keeps off-screen rows attached and turns off the grid's own focus search; enableGrid turns
     * both back on.
     */
    public void lockChildren() {
        locationList.setPruneChild(false);
        locationList.setFocusSearchDisabled(true);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		NavigationView root = (NavigationView)inflater.inflate(R.layout.navigation_fragment, container, false);
        // The inflated NavigationView keeps a back reference to this fragment.
        root.locationsFragment = this;

		searchOrb = (SearchOrbView) root.findViewById(R.id.search_orb_view);
		SearchOrbView.Colors orbColor = new SearchOrbView.Colors(-13932652);
		searchOrb.setOrbColors(orbColor);
		
		searchOrb.setOnFocusChangeListener(searchFocusListener);
		
		searchOrb.setOnOrbClickedListener((v) -> getRootFragment().openSearch());

		settingsOrb = (SearchOrbView) root.findViewById(R.id.settings_button);
		settingsOrb.setOrbIcon(root.getResources().getDrawable(R.drawable.ic_settings_white_24dp));
		settingsOrb.setOrbColors(new SearchOrbView.Colors(-13932652));
		settingsOrb.setOnFocusChangeListener(settingsFocusListener);
		settingsOrb.setOnOrbClickedListener((v) -> getRootFragment().openSettings());

		contentLayout = (NavigationContentLayout) root.findViewById(R.id.navigation_frame_layout);
		contentLayout.setOnFocusSearchListener(focusSearchListener);
		
		locationList = (VerticalGridView)root.findViewById(R.id.location_list);

		// Each scroll step moves the menu along with the focused row, unless a move animation is
		// already sliding it (scrollingCount above 0).
		scrollListener = new RecyclerView.OnScrollListener() {
			@Override
            public void onScrollStateChanged(
                    final RecyclerView recyclerView, final int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (scrollingCount == 0) {
	                updateMenuPosition();
	            }
            }
        };
        locationList.addOnScrollListener(scrollListener);

        // When the focused row is animated to a new place, the menu slides to the row's target in
        // step, centred on it, so it does not trail the row.
        DefaultItemAnimator itemAnimator = new DefaultItemAnimator() {
            @Override
            public boolean animateMove(RecyclerView.ViewHolder viewHolder, int fromX, int fromY, int toX, int toY) {
                LocationAdapter.LocationViewHolder holder = (LocationAdapter.LocationViewHolder) viewHolder;
                if (holder.itemView == focusedView) {
                    View scrollView = (View) locationList.getParent();
                    // For example, parent Y 0, grid Y 100, toY 200, row height 80 and menu height
                    // 40 give 0 + 100 + 200 + 40 - 20 = 320.
                    int y = (int) (scrollView.getY() + locationList.getY() + toY + holder.itemView.getHeight() / 2 - menuView.getHeight() / 2);
                    // Counted up here and down in onAnimationEnd.
                    scrollingCount++;
                    final ViewPropertyAnimator animator = menuView.animate();
	                animator.translationY(y);
	                animator.setListener(new AnimatorListenerAdapter() {

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            animator.setListener(null);
                            scrollingCount--;
                        }
                    });
                }
                return super.animateMove(viewHolder, fromX, fromY, toX, toY);
            }

            @Override
            public void onMoveFinished(RecyclerView.ViewHolder holder) {

            }
        };
        locationList.setItemAnimator(itemAnimator);

		menuView = (LocationMenuView) root.findViewById(R.id.navigation_location_menu);
		// deleteBetaButton is the button wired to removal.
		menuView.deleteBetaButton.setOnClickListener(removeClickListener);
		menuView.upButton.setOnClickListener(moveUpClickListener);
		menuView.downButton.setOnClickListener(moveDownClickListener);

        menuView.deleteButton.setOnClickListener(noopClickListener);

        setBackgroundColor(root, -15247733);
        return root;
    }

    @Override
    public void onDestroy() {
        // The grid exists only once onCreateView has run.
        if (locationList != null) {
            locationList.removeOnScrollListener(scrollListener);
        }
        super.onDestroy();
    }


    /**
     * Selects the location in the row at selectedIndex: the landscape controller is told first,
     * then the LocationManager selection changes. Placeholder rows are ignored, and selectedIndex
     * must point at a row.
     */
    public void selectCurrent() {
        LocationAdapter adapter = (LocationAdapter)locationList.getAdapter();
        LocationItem item = adapter.getItem(selectedIndex);
        if (item.isPlaceholder()) return;
        getRootFragment().getContentFragment().getLandscapeController().onLocationSelect(item.id, item.home);
        selectLocation(item.id);
	}

	/**
	 * Moves the label's selected state from the old focused view to the new one and records the
	 * new view's adapter position in selectedIndex; null clears the focus and sets selectedIndex
	 * to -1. Passing the current view changes nothing.
	 */
	private void setFocusedView(View view) {
        int index = locationList.getChildAdapterPosition(view);
        LocationItem item = index != -1 ? this.adapter.getItem(index) : null;
        if (focusedView == view) return; // item not changed

        // unselect old item
        if (focusedView != null) {
            LocationNavigationTextView label = (LocationNavigationTextView) focusedView.findViewById(R.id.location_label);
            label.setSelected(false);
        }

        // select item
        focusedView = view;
        selectedIndex = index;

        // The menu buttons follow the new index, including -1 when focus leaves the grid.
        updateMenuButtons(index);
        if (view == null) return;

        LocationNavigationTextView label = (LocationNavigationTextView) view.findViewById(R.id.location_label);
        label.setSelected(true);
        if (item == null) return;
        if (item.isPlaceholder()) {
        }
    }

    public void setChildrenVisible(boolean visible) {
        // Guarded so the grid's children change only when the visibility actually changes.
        if (childrenVisible == visible) return;

        childrenVisible = visible;
        locationList.setChildrenVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Resuming and pausing both apply the id captured by enableGrid.
     */
    public void onResumeSelection() {
        applySelection();
    }

    public void onPauseSelection() {
        applySelection();
    }

    /**
     * The settings orb counts as menu focus. With the menu hidden, the answer is whether the first
     * row is selected; otherwise it is whether any menu button holds focus.
     */
    public boolean isMenuFocused() {
        if (settingsOrb.isFocused()) {
            return true;
        }
        if (menuView.getVisibility() != View.VISIBLE) {
            return selectedIndex == 0;
        }
        return (menuView.getVisibility() == View.VISIBLE) && (
                menuView.downButton.isFocused() ||
                        menuView.upButton.isFocused() ||
                        menuView.deleteBetaButton.isFocused() ||
                        menuView.deleteButton.isFocused()
        );
    }

    public VerticalGridView getGridView() {
        return locationList;
    }

    /**
     * The parent fragment must be a TvRootFragment, or the cast throws.
     */
    public TvRootFragment getRootFragment() {
        return (TvRootFragment) getParentFragment();
    }

    /**
     * Turns pruning, focus search, scrolling and child layout animation back on; with hasFocus it
     * also captures the resolved current selection so applySelection can restore it later.
     */
    public void enableGrid(boolean hasFocus) {
        locationList.setAnimateChildLayout(true);
        locationList.setPruneChild(true);
        locationList.setFocusSearchDisabled(false);
        locationList.setScrollEnabled(true);
        if (hasFocus) {
            LocationManager locationManager = YoHost.getInstance().getModel().getLocationManager();
            selectedLocationId = locationManager.resolveId(locationManager.getSelectedId());
        }
    }

    /**
     * Stops scrolling and child layout animation; pruning and focus search keep their current
     * settings.
     */
    public void disableGrid(boolean hasFocus) {
        locationList.setAnimateChildLayout(false);
        locationList.setScrollEnabled(false);
    }

    /**
     * Centres the menu on the row using the row's top in global visible coordinates; for example,
     * top 300, row height 80 and menu height 40 give 300 + 40 - 20 = 320.
     */
    private int computeMenuY(View view) {
        Rect r = new Rect();
        r.left = 0;
        r.top = 0;
        r.right = view.getWidth();
        r.bottom = view.getHeight();
        view.getGlobalVisibleRect(r);
        return r.top + view.getHeight() / 2 - menuView.getHeight() / 2;
    }

    /**
     * Handles only focus gains, and moves the menu only when the focused row differs from the one
     * already recorded.
     */
    public void onFocusChanged(View view, boolean hasFocus) {
        if (!hasFocus) return;
        if (this.focusedView != view) {
            setFocusedView(view);
            updateMenuPosition();
        }
    }

    /**
     * The first row shows no buttons and the last row hides only down; in 5 rows, index 4 shows up
     * and delete, while index 2 shows all three.
     */
    private void updateMenuButtons(int index) {
        menuView.upButton.setHidden(index == 0);
        menuView.deleteBetaButton.setHidden(index == 0);
        menuView.downButton.setHidden(index == 0 || index == locationList.getAdapter().getItemCount() - 1);
    }

    /**
     * Sets each item's home flag so only rows with the given id are home, then redraws the whole
     * grid; the current home id returns early.
     */
    private void markHomeLocation(String homeLocationId) {
        if (CoreUtils.areEqual(this.homeLocationId, homeLocationId)) return;

        this.homeLocationId = homeLocationId;
        LocationAdapter adapter = (LocationAdapter) locationList.getAdapter();
        int n = adapter.getItemCount();

        for (int i = 0; i < n; i++) {
            LocationItem item = adapter.getItem(i);
            item.home = CoreUtils.areEqual(item.id, homeLocationId);
        }
        locationList.getAdapter().notifyDataSetChanged();
    }

    /**
     * Adds or reveals a location, selects its row, saves and scrolls to it. An id already in the
     * grid is not inserted again.
     */
    public void addLocation(String locationId, String name) {
        // info is used only when a name is given and the row is new, and then it must exist in the
        // collection.
        LocationInfo info = LocationInfoCollection.geti().get(locationId);
        LocationAdapter adapter = (LocationAdapter) locationList.getAdapter();
        int index;
        // First location with no home yet: it becomes home, moved or inserted to the top, and is
        // selected.
        if (homeLocationId == null) {
            markHomeLocation(locationId);
            index = adapter.indexOfLocation(locationId);
            if (index == -1) {
                if (name != null) {
                    info.setName(name);
                }
                adapter.insertItem(new LocationItem(locationId), 0);
            } else {
                adapter.moveItem(index, 0);
            }
            selectedIndex = 0;
            saveLocations();
            locationList.scrollToPosition(0);
            return;
        }
        index = adapter.indexOfLocation(locationId);
        if (index == -1) {
            String demoId = null;
            int n = adapter.getItemCount();
            // Looks for the first demo location and inserts before it; items without info are
            // logged and skipped. For example, [home, demo, x] gives index 1, so the new row lands
            // between home and the demo row.
            for (int i = 0; i < n; i++) {
                LocationItem item = adapter.getItem(i);
                LocationInfo homeLocationInfo = item.getLocationInfo();
                if (homeLocationInfo == null) {
                    DebugLog.failWithStack("info missing for " + item.id);
                    continue;
                }
                if (homeLocationInfo.isDemo()) {
                    demoId = item.id;
                    index = i;
                    break;
                }
            }
            // without a demo location the new one goes to the end
            if (demoId == null) {
                index = n;
            }
            if (name != null) {
                info.setName(name);
            }
            adapter.insertItem(new LocationItem(locationId), index);
            adapter.notifyDataSetChanged();
        }
        selectedIndex = index;
        saveLocations();
        locationList.scrollToPosition(index);
    }

    /**
     * Changes the LocationManager selection only when it differs from the resolved current one,
     * but refreshes the landscape either way.
     */
    private void selectLocation(String locationId) {
        LocationManager locationManager = YoHost.getInstance().getModel().getLocationManager();
        String resolvedId = locationManager.resolveId(locationManager.getSelectedId());
        if (!CoreUtils.areEqual(locationId, resolvedId)) {
            locationManager.selectLocation(locationId);
            locationManager.apply();
        }
        getRootFragment().getContentFragment().getController().applyLandscapeSelection(false);
    }

    /**
     * Two service ids run actions instead of a selection: #storeShots starts automatic screenshots
     * and #debug opens the TV settings daydream screen. Any other row is selected and the
     * navigation is hidden.
     */
    public void onItemClicked(LocationItem item) {
        if (item.id.equals("#storeShots")) {
            getRootFragment().getContentFragment().getController().getScreenshotController().startAutoShots();
            return;
        }
        if (item.id.equals("#debug")) {
            DebugLog.logInfo("debug");
            Intent cnt = new Intent("android.intent.action.MAIN");
            cnt.setClassName("com.android.tv.settings", "com.android.tv.settings.device.display.daydream.DaydreamActivity");
            getActivity().startActivity(cnt);
            DeviceUtils.canHandleIntent(getActivity(),cnt);
            return;
        }

        // Selection goes through selectedIndex rather than the clicked item.
        selectCurrent();
        getRootFragment().hideNavigation();
    }

    /**
     * Rebuilds the list in display order: the #storeShots service row in web builds, then the
     * fixed home flagged as home, then the recents without the home id. It also reloads
     * homeLocationId; when that is null, no home row is added.
     */
    private void fillItems(List<LocationItem> list) {
        LocationManager locationManager = YoHost.getInstance().getModel().getLocationManager();
        homeLocationId = locationManager.getFixedHomeId();
        ArrayList<String> recents = new ArrayList<>(locationManager.getRecentLocations());

        list.clear();
        boolean developMode = Debug2.isDebug;
        if (DebugLog.isWebBuild) {
            LocationItem item = new LocationItem("#storeShots");
            item.name = "Store shots";
            list.add(item);
        }
        if (homeLocationId != null) {
            LocationItem item = new LocationItem(homeLocationId);
            item.home = true;
            list.add(item);
        }
        for (String id : recents) {
            if (CoreUtils.areEqual(id, homeLocationId)) continue;
            list.add(new LocationItem(id));
        }
    }

    void setBackgroundColor(View root, int color) {
        locationList.setBackgroundColor(color);
    }
}
