/*
 * Edits the current-weather source of one location: either a provider chosen in a
 * ProviderListController2 list or a weather station chosen on a separate screen. The location
 * comes from the extra_location_id extra, falling back to the controller's loaded location. Picker
 * changes and station results go to the WeatherSettingsController at once with the final argument
 * false. On back, if the user touched the picker, the choice is committed again with true,
 * RESULT_OK is set and the screen closes, optionally after offering the foreca forecast too.
 */
package yo.host.ui.weather;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import kotlinx.serialization.json.JsonElementKt;
import kotlinx.serialization.json.JsonObject;

import app.ui.base.BaseActivity;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.json.JsonUtils;
import rs.lib.mp.locale.LocaleManager;
import rs.lib.util.CoreUtils;

import yo.app.R;
import yo.host.YoHost;
import yo.lib.android.view.PropertyView;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.StationInfo;
import yo.lib.model.weather.WeatherManager;

public class CurrentWeatherLocationSettingsActivity extends BaseActivity {
    private WeatherSettingsController locationSettings;
    private PropertyView stationProperty;
    private ProviderListController2 stationPicker;
    /**
     * Cleared when the forecast prompt is cancelled, so later back presses skip it.
     */
    private boolean allowForecastPrompt = true;

    public CurrentWeatherLocationSettingsActivity() {
        super(YoHost.getInstance().activityController);
    }

    private void updateTitleAndSummary() {
        this.stationProperty.setTitle(LocaleManager.getString("Weather station"));
        this.stationProperty.setSummary(this.locationSettings.getStationDescription());
    }

    /**
     * Commits the picker choice with empty mapped to null, then returns RESULT_OK (-1) with an
     * empty intent so the caller refreshes.
     */
    private void handleBackPressInternal() {
        String provider = this.loadContent();
        this.locationSettings.selectCurrentProvider(provider, true);
        this.setResult(-1, new Intent());
        this.finish();
    }

    @Override
    protected void setUpContent(Bundle bundle) {
        setContentView(R.layout.current_weather_settings_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        String locationId = getIntent().getStringExtra("extra_location_id");
        WeatherSettingsController controller = new WeatherSettingsController();
        this.locationSettings = controller;
        if (locationId == null) {
            this.locationSettings.loadLocation();
        }
        else {
            this.locationSettings.setLocationId(locationId);
        }

        LocationInfo location = this.locationSettings.getLocation();

        this.setTitle(LocaleManager.getString("Current weather") + " - " + location.getName());

        this.stationProperty = (PropertyView)this.findViewById(R.id.station_property);
        this.updateTitleAndSummary();
        this.stationProperty.setOnClickListener((View v) -> {
            locationSettings.openStationList(this, 1);
        });

        this.stationPicker = new ProviderListController2(this);
        this.stationPicker.setLocation(location);

        // The initial entry is the location's default provider; the selection is its explicit
        // provider, with empty standing for none.
        this.stationPicker.setInitialProviderId(this.locationSettings.getDefaultProviderId("current"));
        String providerId = location.getProviderId("current");
        if (providerId == null) {
            providerId = "";
        }

        // When a station is set, the picker is left without a selection so the station reads as
        // the active choice.
        if (location.getStationInfo() == null) {
            this.stationPicker.setSelectedProvider(providerId);
        }

        this.stationPicker.initView();
        // The listener is added after initView, so setting up the selection does not trigger
        // applyProvider.
        this.stationPicker.selectionSignal.add(this.stationChangeListener);

    }

    private void applyProvider(String providerId) {
        this.locationSettings.selectCurrentProvider(providerId, false);
        this.updateTitleAndSummary();
    }

    private Listener<Event> stationChangeListener = new Listener<Event>() {
        @Override
        public void onEvent(Event e) {
            String providerId = CurrentWeatherLocationSettingsActivity.this.stationPicker.getSelectedProvider();
            // The picker uses an empty string for the default entry; the controller expects null.
            if ("".equals(providerId)) {
                providerId = null;
            }
            CurrentWeatherLocationSettingsActivity.this.applyProvider(providerId);
        }
    };

    private void onStationResult(int resultCode, Intent data) {
        // Only RESULT_OK (-1) results carry a station.
        if (-1 != resultCode) {
            return;
        }
        String providerId = data.getStringExtra("extraProviderId");

        String stationId = data.getStringExtra("extraStationId");
        String stationDataRaw = data.getStringExtra("extraStationJson");
        JsonObject stationData = null;
        StationInfo station = null;
        if (stationDataRaw != null) {
            stationData = JsonElementKt.getJsonObject(JsonUtils.parse(stationDataRaw));
            station = StationInfo.fromJson(stationData);
        }

        // A "pws" type marks a private station, whose id gets a pws: prefix and which needs
        // confirmation before use.
        String type = JsonUtils.getString(stationData, "type");
        boolean pws = CoreUtils.areEqual(type, "pws");
        if (pws) {
            stationId = "pws:" + stationId;
        }

        if (stationId != null && pws) {
            String warning = LocaleManager.getString("Warning").toUpperCase();
            String msg = LocaleManager.getFormattedString("Private Weather Stations may not be reliable.", new String[0]);
            msg += "\n\n";
            msg += LocaleManager.getFormattedString("Do you really want to receive the weather from \"{0}\"?", new String[]{station.getCleanId() + " " + station.getName()});
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(msg);
            builder.setTitle(warning);
            // Copied to a final local so the lambda can capture it.
            StationInfo stationCopy = station;

            builder.setPositiveButton("OK", (dialog, id) -> {
                applyStation(providerId, stationCopy);
            });

            builder.setNegativeButton(LocaleManager.getString("Cancel"), (dialog, id) -> {
                // Cancelling keeps the previous station.
                dialog.cancel();
            });

            builder.create().show();
        }
        else {
            this.applyStation(providerId, station);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!this.isReady()) {
            return;
        }
        if (requestCode == 1) {
            onStationResult(resultCode, data);
            return;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns the picker selection with the empty default entry mapped to null.
     */
    private String loadContent() {
        String location = this.stationPicker.getSelectedProvider();
        if ("".equals(location)) {
            location = null;
        }
        return location;
    }

    private boolean showUnsupportedDialog() {
        String updater = this.loadContent();
        // Prompts only for a foreca id chosen here while the location's own forecast provider is
        // not foreca. Example: selection "foreca-nowcasting" with forecast override null gives
        // true.
        boolean show = this.allowForecastPrompt && ("foreca".equals(updater) || "foreca-nowcasting".equals(updater)) && !"foreca".equals(this.locationSettings.getProviderIdFor("forecast"));
        return show;
    }

    /**
     * Yes sets the location's forecast to foreca before committing; No commits only the current
     * provider; cancel keeps the screen open.
     */
    private void restoreFragment() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(LocaleManager.getFormattedString("Receive Weather Forecast from \"{0}\" as well?", new String[]{WeatherManager.getProviderName("foreca")}));
        builder.setPositiveButton(LocaleManager.getString("Yes"), (DialogInterface dialog, int id) -> {
            this.locationSettings.selectForecastProvider("foreca", true);
            this.handleBackPressInternal();
        });

        builder.setNegativeButton(LocaleManager.getString("No"), (DialogInterface dialog, int id) -> {
            this.handleBackPressInternal();
        });

        builder.setOnCancelListener((DialogInterface dialog) -> {
            this.allowForecastPrompt = false;
        });

        builder.create().show();
    }

    @Override
    public void onBackPressed() {
        // Without a picker interaction nothing is committed and no result is set.
        if (this.stationPicker.isUserSelected()) {
            if (this.showUnsupportedDialog()) {
                this.restoreFragment();
            }
            else {

                this.handleBackPressInternal();
            }
        }
        else {
            super.onBackPressed();
        }
    }

    private void applyStation(String providerId, StationInfo station) {
        // Clearing the picker selection makes the station the active choice for this location.
        this.stationPicker.setSelectedProvider(null);
        this.locationSettings.selectStation(providerId, station, false);
        updateTitleAndSummary();
    }

    @Override
    protected void onPreDestroy() {
        this.stationPicker.dispose();
    }
}
