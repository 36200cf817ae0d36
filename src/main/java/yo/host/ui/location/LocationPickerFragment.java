/*
 * Wraps a location search presenter in picker mode and turns the chosen location into the host
 * activity's result. onCreate builds the presenter and the result controller it launches
 * activities through. createContentView then inflates the search view and subscribes to
 * selections, and onResume opens the presenter on that view. A selection records the location in
 * recents, returns its id (or "#home" for home), and finishes without animation.
 */
package yo.host.ui.location;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.main.ActivityResultController;
import app.ui.base.BaseFragment;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;

import yo.app.R;
import yo.host.YoHost;
import yo.host.ui.location.organizer.LocationSearchPresenter;
import yo.host.ui.location.organizer.view.LocationSearchView;
import yo.lib.model.location.LocationManager;

public class LocationPickerFragment extends BaseFragment {
    private LocationSearchView searchView;
    /**
     * The presenter's activity launcher; onActivityResult offers each result to it.
     */
    private ActivityResultController resultHandler;
    private LocationSearchPresenter presenter;
    private ViewGroup placeholder;

    public LocationPickerFragment() {
        setLogTag("LocationPickerFragment");
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.location_picker_fragment, container, false);
        this.searchView = (LocationSearchView)view.findViewById(R.id.search_view_root);
        this.searchView.initViews();
        // Looked up in the host activity rather than the inflated view, so the host layout must
        // contain the placeholder.
        this.placeholder = (ViewGroup)this.getActivity().findViewById(R.id.fragment_placeholder);
        // Uses the presenter created in onCreate, so that must already have run.
        this.presenter.onLocationSelected.add((Listener<Event>)(event -> {
            LocationSearchPresenter.LocationSelectedEvent selected = (LocationSearchPresenter.LocationSelectedEvent)event;
            this.addRecentLocation(selected.locationId, selected.home);
            Intent data = new Intent();
            data.putExtra("locationId", selected.home ? "#home" : selected.locationId);
            // RESULT_OK (-1) is set first. An empty id then replaces it with RESULT_CANCELED (0),
            // and Activity.setResult(int) also drops the data intent.
            this.getActivity().setResult(-1, data);
            if (TextUtils.isEmpty(selected.locationId)) {
                this.getActivity().setResult(0);
            }

            this.getActivity().finish();
            this.getActivity().overridePendingTransition(0, 0);
        }));
        return view;
    }

    @Override
    public boolean consumesBackPress() {
        // True means the presenter handled the press itself, and the activity then stays open.
        return this.presenter.onBackPressed();
    }

    @Override
    public void releaseContent() {
        this.presenter.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (this.resultHandler.handleResult(requestCode, resultCode, data, new Object[0])) {
            return;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.resultHandler = new ActivityResultController(17);
        this.presenter = new LocationSearchPresenter(this);
        this.presenter.setPickerMode(true);
        this.presenter.setActivityLauncher(this.resultHandler);
    }

    @Override
    public void onDestroyView() {
        // Removes every selection listener with the view, so a recreated view does not stack a
        // second one.
        this.presenter.onLocationSelected.removeAll();
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Opens the presenter only when it is not already showing, so resuming after a launched
        // activity returns does not reopen it.
        if (!this.presenter.isVisible()) {
            this.presenter.openWithView(this.searchView, this.placeholder);
        }
    }

    /**
     * Only non-empty, non-home ids enter recents. An id already in recents causes no change and no
     * apply().
     */
    private void addRecentLocation(String id, boolean isHome) {
        if (!TextUtils.isEmpty(id)) {
            if (!isHome) {
                LocationManager manager = YoHost.getInstance().getModel().getLocationManager();
                if (!manager.hasRecent(id)) {
                    manager.putToRecentsAndPurgeOld(id);
                    manager.apply();
                }
            }
        }
    }
}
