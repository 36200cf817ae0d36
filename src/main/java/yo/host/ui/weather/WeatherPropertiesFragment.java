/*
 * Shows two rows for one location, current weather and weather forecast, each with a hint naming
 * the provider the location manager resolves for that kind. The location comes from the
 * "extra_location_id" argument. Tapping a row opens the matching per-location settings activity
 * with request code 1 or 2. A RESULT_OK coming back makes the controller apply the location and
 * refresh that row's hint.
 */
package yo.host.ui.weather;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

import app.touch.StringPair;

import app.ui.base.BaseFragment;

import rs.lib.mp.locale.LocaleManager;
import rs.lib.util.CoreUtils;

import yo.app.R;
import yo.host.YoHost;
import yo.host.ui.location.properties.LocationListAdapter;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.weather.WeatherManager;

public class WeatherPropertiesFragment extends BaseFragment {
    private String locationId;
    private ListView listView;
    private List<StringPair> items;
    private LocationListAdapter adapter;
    private LocationInfo location;
    private WeatherSettingsController controller;
    private LocationManager locationManager;
    private String cityId;
    /**
     * The row is identified by the first string of the StringPair in the view's tag; ids other
     * than "current" and "forecast" do nothing.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            StringPair si = (StringPair)view.getTag();
            String itemId = si.first;
            boolean isCurrentWeather = CoreUtils.areEqual(itemId, "current");
            boolean isForecastWeather = CoreUtils.areEqual(itemId, "forecast");
            if (isCurrentWeather) {
                Intent intent = new Intent(getActivity(), CurrentWeatherLocationSettingsActivity.class);
                intent.putExtra("extra_location_id", locationId);
                // dispatchActivityResult routes request code 1 to onCurrentResult and code 2 to
                // onForecastResult.
                startActivityForResult(intent, 1);
            } else if (isForecastWeather) {
                Intent intent = new Intent(getActivity(), ForecastWeatherLocationSettingsActivity.class);
                intent.putExtra("extra_location_id", locationId);
                startActivityForResult(intent, 2);
            }

        }
    };

    public WeatherPropertiesFragment() {
        this.setLogTag("WeatherPropertiesFragment");
    }

    /**
     * Only RESULT_OK acts; any other code leaves the location and the rows as they are.
     */
    private void onCurrentResult(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // Applies the location and reapplies the location manager before the hint is read, so
            // the hint reflects the new choice.
            controller.applyChanges();
            isActivityReady();
        }

    }

    private void onForecastResult(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            controller.applyChanges();
            refreshForecastItem();
        }

    }

    /**
     * Refreshes items at index 0, the current-weather row: the tag gets the location's own
     * "current" id ("" when there is none), and the hint gets the name of the provider the manager
     * resolves for the location.
     */
    private void isActivityReady() {
        StringPair si = (StringPair)items.get(0);
        String tag = controller.getProviderIdFor("current");
        if (tag == null) {
            tag = "";
        }

        si.tag = tag;
        si.hint = WeatherManager.getProviderName(locationManager.resolveProviderId(locationId, "current"));
        // During bindViews this runs before the adapter exists, so only the item changes.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

    }

    /**
     * Does the same for items at index 1, the forecast row, with the "forecast" kind.
     */
    private void refreshForecastItem() {
        StringPair si = (StringPair)items.get(1);
        String tag = controller.getProviderIdFor("forecast");
        if (tag == null) {
            tag = "";
        }

        si.tag = tag;
        si.hint = WeatherManager.getProviderName(locationManager.resolveProviderId(locationId, "forecast"));
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        this.dispatchActivityResult(requestCode, resultCode, data);
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.weather_properties_layout, container, false);
        this.bindViews((ViewGroup)view);
        return view;
    }

    /**
     * Expects arguments holding "extra_location_id"; the location found through the resolved city
     * id is used without a null check.
     */
    private void bindViews(ViewGroup content) {
        FragmentActivity activity = this.getActivity();
        Bundle args = this.getArguments();
        this.locationManager = YoHost.getInstance().getModel().getLocationManager();
        String id = args.getString("extra_location_id");
        locationId = id;
        controller = new WeatherSettingsController();
        controller.setLocationId(locationId);
        cityId = this.locationManager.resolveCityId(id);
        location = LocationInfoCollection.geti().get(cityId);
        boolean showLocationName = args.getBoolean("arg_show_location_name");
        TextView nameLabel = (TextView)content.findViewById(R.id.location_name);
        nameLabel.setText(location.getName());
        nameLabel.setVisibility(showLocationName ? View.VISIBLE : View.GONE);
        this.listView = (ListView)content.findViewById(R.id.weatherList);
        this.items = new ArrayList();
        // Each refresh runs right after its add, because it reads items by the fixed index 0 or 1.
        this.items.add(new StringPair("current", LocaleManager.getString("Current weather")));
        isActivityReady();
        this.items.add(new StringPair("forecast", LocaleManager.getString("Weather forecast")));
        refreshForecastItem();
        this.adapter = new LocationListAdapter(activity, R.layout.property_view_item, this.items);
        this.listView.setAdapter(this.adapter);
        this.listView.setOnItemClickListener(this.itemClickListener);
    }

    /**
     * Puts the resolved city id, not the id from the arguments, under "extra_location_id".
     */
    public void putLocationId(Intent data) {
        data.putExtra("extra_location_id", this.cityId);
    }

    /**
     * Request codes other than 1 and 2 are ignored.
     */
    private void dispatchActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case 1:
                this.onCurrentResult(resultCode, data);
                break;
            case 2:
                this.onForecastResult(resultCode, data);
        }

    }
}
