/*
 * Builds and drives the provider radio list for one activity. Callers set the location, the
 * forecast provider id and the selected id, then call setupList, which finds the list view, builds
 * the ids and items and attaches the adapter. Both kinds of user pick, a radio check and a row
 * click, go through onProviderSelected. It stores the picked id, sets userChanged, redraws the
 * list and dispatches selectionEvents. The default row is kept as the empty id.
 */
package yo.host.ui.weather;

import android.app.Activity;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.events.Signal;

import rs.lib.core.Debug2;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.locale.LocaleManager;
import rs.lib.util.CoreUtils;

import yo.app.R;
import yo.host.ui.weather.provider.ProviderItem;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.weather.WeatherManager;

public class ProviderListController {
    private ProviderListAdapter adapter;
    private LocationInfo locationInfo;
    /**
     * Holds "" for the default row; setSelectedProviderId never stores null.
     */
    private String selectedProviderId;
    private String forecastProviderId;
    /**
     * Same order as providers, so one index names the same provider in both lists.
     */
    private List<String> providerIds;
    private List<ProviderItem> providers;
    private ListView listView;
    private final Activity activity;
    public Signal selectionEvents = new Signal();
    private boolean userChanged;

    public ProviderListController(Activity activity) {
        this.activity = activity;
    }

    /**
     * An id missing from the list gives -1 from indexOf and no row is marked.
     */
    private void updateSelection() {
        int selectedIndex = 0;
        if (selectedProviderId != null) {
            selectedIndex = providerIds.indexOf(selectedProviderId);
        }
        adapter.setSelectedIndex(selectedIndex);
    }

    public void setSelectedProviderId(String providerId) {
        selectedProviderId = providerId;
        if (selectedProviderId == null) {
            selectedProviderId = "";
        }

        // Before setupList there is no adapter; the id is only stored and is read when the list is
        // built.
        if (adapter != null) {
            updateSelection();
        }

    }

    /**
     * Needs setLocationInfo first, since isUsa is read from the location, and a content view
     * holding the provider list.
     */
    public void setupList() {
        listView = (ListView) activity.findViewById(R.id.provider_list);
        providerIds = getProviderIds(locationInfo.isUsa());
        providers = buildProviderItems(forecastProviderId, locationInfo.isUsa());

        // For example, a selected id of "" gives index 0, the default row.
        int selectedIndex = 0;
        if (selectedProviderId != null) {
            selectedIndex = providerIds.indexOf(selectedProviderId);
        }

        adapter = new ProviderListAdapter(activity, providers, selectedIndex, Collections.emptyMap());
        adapter.setShowWeather(false);
        adapter.setLayoutResId(R.layout.provider_list_item_layout);
        adapter.setShowRadioButtons(true);
        adapter.selectionEvents.add((Listener<Event>) event -> {
            onProviderSelected(adapter.getSelectedIndex());
        });
        listView.setAdapter(adapter);
        // A row click marks the same row that a radio check would.
        listView.setOnItemClickListener((parent, view, position, id) -> onProviderSelected(position));
    }

    public boolean isUserChanged() {
        return userChanged;
    }

    /**
     * Makes one item per id from getProviderIds, in the same order, so positions match that list.
     */
    public static List<ProviderItem> buildProviderItems(String currentProviderId, boolean isUs) {
        List<String> providerIds = getProviderIds(isUs);
        int providerCount = providerIds.size();
        List<ProviderItem> itemList = new ArrayList<>(providerCount);

        for (int i = 0; i < providerCount; ++i) {
            String providerId = providerIds.get(i);
            String providerName = WeatherManager.getProviderName(providerId);
            ProviderItem item = new ProviderItem();
            if (CoreUtils.areEqual(providerId, "foreca-nowcasting")) {
                item.note = "By Foreca";
            }

            item.providerId = providerId;
            item.providerName = providerName;
            // The first item is the empty id and shows the localized "Default" instead of a
            // provider name.
            if (i == 0) {
                item.providerName = LocaleManager.getString("Default");
            }

            itemList.add(item);
        }

        return itemList;
    }

    public String getSelectedProviderId() {
        return selectedProviderId;
    }

    /**
     * The result starts with "", then the forecast provider list (the debug list in debug builds),
     * and ends with "nws" for US locations; two listed providers and isUs true give four ids.
     */
    public static List<String> getProviderIds(boolean isUs) {
        String[] providers = WeatherManager.FORECAST_PROVIDERS;
        if (Debug2.isDebug) {
            providers = WeatherManager.DEBUG_FORECAST_PROVIDERS;
        }

        ArrayList<String> providerIds = new ArrayList();
        // the empty id stands for the default provider
        providerIds.add("");
        providerIds.addAll(Arrays.asList(providers));
        if (isUs) {
            providerIds.add("nws");
        }

        return providerIds;
    }

    /**
     * userChanged is set even when the already selected row is picked again.
     */
    private void onProviderSelected(int index) {
        ProviderItem item = (ProviderItem) adapter.getItem(index);
        String providerId = item.providerId;
        userChanged = true;
        selectedProviderId = providerId;
        updateSelection();
        selectionEvents.dispatch(null);
    }

    public void setForecastProviderId(String providerId) {
        forecastProviderId = providerId;
    }

    /**
     * Detaches every listener from selectionEvents, so later picks notify no one.
     */
    public void dispatchChanges() {
        selectionEvents.removeAll();
    }

    public void setLocationInfo(LocationInfo location) {
        locationInfo = location;
    }
}
