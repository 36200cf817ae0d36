/*
 * Lets the user pick the forecast provider for one location, taken from the "extra_location_id"
 * extra or, when that extra is absent, from the location manager's selected location.
 * WeatherSettingsController holds the location, and ProviderListController draws the radio list
 * and signals each user pick. Each pick is written onto the location without being applied. On
 * back, if the user changed something, the pick is written again with apply and RESULT_OK is
 * returned; otherwise normal back handling runs.
 */
package yo.host.ui.weather;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import app.ui.base.BaseActivity;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.locale.LocaleManager;

import yo.app.R;
import yo.host.YoHost;
import yo.lib.model.location.LocationInfo;

public class ForecastWeatherLocationSettingsActivity extends BaseActivity {
    private WeatherSettingsController controller;
    private ProviderListController providerList;
    /**
     * Runs on each user pick; the list reports the default row as the empty id, which becomes null
     * so the location has no forecast override.
     */
    private Listener selectionListener = new Listener<Event>() {
        @Override
        public void onEvent(Event event) {
            String providerId = providerList.getSelectedProviderId();
            if ("".equals(providerId)) {
                providerId = null;
            }

            applyProvider(providerId);
        }
    };

    public ForecastWeatherLocationSettingsActivity() {
        super(YoHost.getInstance().configurationHandler);
    }

    @Override
    protected void setUpContent(Bundle savedInstanceState) {
        setContentView(R.layout.forecast_weather_location_settings_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Intent intent = getIntent();
        String locationId = intent.getStringExtra("extra_location_id");
        controller = new WeatherSettingsController();
        if (locationId == null) {
            controller.loadLocation();
        } else {
            controller.setLocationId(locationId);
        }

        // The location is used without a null check, so the id must resolve to a known location.
        LocationInfo info = controller.getLocation();
        setTitle(LocaleManager.getString("Weather forecast") + " - " + info.getName());
        providerList = new ProviderListController(this);
        providerList.setLocationInfo(info);
        providerList.setForecastProviderId(controller.getDefaultProviderId("forecast"));
        // A null id (no override) is stored by the list as "", which selects the default row at
        // index 0.
        providerList.setSelectedProviderId(controller.getProviderIdFor("forecast"));
        providerList.setupList();
        providerList.selectionEvents.add(selectionListener);
    }

    @Override
    public void onBackPressed() {
        // Only a user pick sets this flag; without one nothing is applied and no result is set, so
        // the caller gets the default canceled result.
        if (providerList.isUserChanged()) {
            Intent data = new Intent();
            String providerId = providerList.getSelectedProviderId();
            if ("".equals(providerId)) {
                providerId = null;
            }

            // Passing true applies the location and reapplies the location manager; the writes
            // made on each pick only staged the choice.
            controller.selectForecastProvider(providerId, true);
            setResult(RESULT_OK, data);
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onPreDestroy() {
        // Removes every listener from the list's signal, so no later pick reaches this activity.
        providerList.dispatchChanges();
    }

    private void applyProvider(String providerId) {
        controller.selectForecastProvider(providerId, false);
    }
}
