/*
 * Edits the global current-weather provider and, through the station row, the station of the
 * active location. The ProviderListController2 picker starts on the global current provider, and
 * nothing is committed until back is pressed. On back, a foreca choice can first offer the foreca
 * forecast; then, if the active location has its own current-provider override, a dialog asks
 * whether the new provider should replace it too, otherwise the global provider is set and the
 * screen closes. Station results are applied to the location at once.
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

import rs.lib.mp.json.JsonUtils;
import rs.lib.mp.locale.LocaleManager;
import rs.lib.util.CoreUtils;

import yo.app.R;
import yo.host.YoHost;
import yo.lib.android.view.PropertyView;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.StationInfo;
import yo.lib.model.weather.WeatherManager;

public class CurrentWeatherSettingsActivity extends BaseActivity {
    private PropertyView stationProperty;
    private ProviderListController2 stationPicker;
    private WeatherSettingsController locationSettings;
    /**
     * Set when the forecast prompt is accepted, so confirming for the location also resets its
     * forecast override.
     */
    private boolean useForecastToo;
    /**
     * Only ever set to true in this class, so the forecast prompt appears on each back press that
     * qualifies.
     */
    private boolean allowForecastPrompt = true;

    public CurrentWeatherSettingsActivity() {
        super(YoHost.getInstance().activityController);
    }

    @Override
    protected void setUpContent(Bundle savedInstanceState) {
        setContentView(R.layout.current_weather_settings_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        this.setTitle(LocaleManager.getString("Current weather"));
        this.locationSettings = new WeatherSettingsController();
        this.locationSettings.loadLocation();

        this.stationProperty = (PropertyView)this.findViewById(R.id.station_property);
        // allow_station_settings defaults to true; false hides the station section.
        boolean title = getIntent().getBooleanExtra("allow_station_settings", true);
        View stationSectionView = findViewById(R.id.station_section);
        stationSectionView.setVisibility(title ? View.VISIBLE : View.GONE);

        this.updateStationSummary();
        this.stationProperty.setOnClickListener((View v) -> {
            CurrentWeatherSettingsActivity.this.locationSettings.openStationList(CurrentWeatherSettingsActivity.this, 1);
        });

        LocationInfo location = this.locationSettings.getLocation();
        LocationManager locationManager = YoHost.getInstance().getModel().getLocationManager();


        this.stationPicker = new ProviderListController2(this);
        this.stationPicker.setLocation(location);

        // The initial entry is the default resolved for the location; the selection is the stored
        // global id, which can be null.
        String providerId = locationManager.resolveDefaultProviderId(location.getId(), "current");

        this.stationPicker.setInitialProviderId(providerId);

        providerId = WeatherManager.geti().getProviderId("current");
        this.stationPicker.setSelectedProvider(providerId);

        this.stationPicker.initView();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!this.isReady()) {
            return;
        }
        if (requestCode == 1) {
            this.onStationResult(resultCode, data);
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Returns the display name of the selected provider; when the default entry is selected, it
     * names the provider that default resolves to.
     */
    private String showUnsupportedDialog() {
        String updater = this.loadContent();
        if (updater == null) {
            updater = WeatherManager.geti().resolveProviderId("current");
        }
        return WeatherManager.getProviderName(updater);
    }

    private boolean restoreFragment() {
        String updater = this.loadContent();
        // True for a foreca id selected while the global forecast provider is not foreca, e.g.
        // "foreca-nowcasting" with a forecast of null.
        boolean show = this.allowForecastPrompt && ("foreca".equals(updater) || "foreca-nowcasting".equals(updater)) && !"foreca".equals(WeatherManager.geti().getProviderId("forecast"));
        return show;
    }

    @Override
    public void onBackPressed() {
        // An untouched picker closes the screen without changes. When a dialog opens, back is
        // consumed and the dialog later closes the screen with finish().
        if (this.stationPicker.isUserSelected()) {
            if (this.restoreFragment()) {
                this.showForecastPrompt();
                return;
            }
            else if (!this.handleBackPressInternal()) {
                return;
            }
        }
        super.onBackPressed();
    }

    @Override
    protected void onPreDestroy() {
        this.stationPicker.dispose();
    }

    private void showConfirmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Yes applies the provider globally and removes the location override; No applies it
        // globally only. Both close the screen.
        builder.setMessage(LocaleManager.getFormattedString("Do you want to use \"{0}\" for \"{1}\"?", this.showUnsupportedDialog(), this.locationSettings.getLocation().getName()));
        builder.setPositiveButton(LocaleManager.getString("Yes"), (DialogInterface dialog, int id) -> {
            this.applyProviders(true);
            this.finish();
        });

        builder.setNegativeButton(LocaleManager.getString("No"), (DialogInterface dialog, int id) -> {
            this.applyProviders(false);
            this.finish();
        });

        builder.create().show();
    }

    private void showForecastPrompt() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(LocaleManager.getFormattedString("Receive Weather Forecast from \"{0}\" as well?", new String[]{WeatherManager.getProviderName("foreca")}));
        builder.setPositiveButton(LocaleManager.getString("Yes"), (DialogInterface dialog, int id) -> {
            this.useForecastToo = true;
            // The forecast switch is global and takes effect before the current provider is
            // handled.
            this.locationSettings.onGlobalProviderSelected("foreca", "forecast");
            if (this.handleBackPressInternal()) {
                this.finish();
            }
        });

        builder.setNegativeButton(LocaleManager.getString("No"), (DialogInterface dialog, int id) -> {
            if (this.handleBackPressInternal()) {
                this.finish();
            }
        });

        builder.setOnCancelListener((DialogInterface dialog) -> {
            this.allowForecastPrompt = true;
        });

        builder.create().show();
    }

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
        boolean pws = false;
        // Without station JSON, pws stays false and no warning is shown.
        if (stationDataRaw != null) {
            stationData = JsonElementKt.getJsonObject(JsonUtils.parse(stationDataRaw));
            station = StationInfo.fromJson(stationData);

            String type = JsonUtils.getString(stationData, "type");
            pws = CoreUtils.areEqual(type, "pws");
            if (pws) {
                stationId = "pws:" + stationId;
            }
        }

        if (stationId != null && pws) {
            String warning = LocaleManager.getString("Warning").toUpperCase();
            String msg = LocaleManager.getFormattedString("Private Weather Stations may not be reliable.", new String[0]);
            msg += "\n\n";
            msg += LocaleManager.getFormattedString("Do you really want to receive the weather from \"{0}\"?", new String[]{station.getCleanId() + " " + station.getName()});
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(msg);
            builder.setTitle(warning);
            StationInfo stationCopy = station;

            builder.setPositiveButton("OK", (dialog, id) -> {
                applyStation(providerId, stationCopy);
            });

            builder.setNegativeButton(LocaleManager.getString("Cancel"), (dialog, id) -> {
                dialog.cancel();
            });

            builder.create().show();
        }
        else {
            this.applyStation(providerId, station);
        }
    }

    private void updateStationSummary() {
        stationProperty.setTitle(LocaleManager.getString("Weather station"));
        stationProperty.setSummary(locationSettings.getStationDescription());
    }

    /**
     * With restoreCurrent, the location's current override, and its forecast override if
     * useForecastToo, are reset before the selected provider (null for default) becomes the global
     * current provider.
     */
    private void applyProviders(boolean restoreCurrent) {
        String providerId = loadContent();
        if (restoreCurrent) {
            this.locationSettings.resetCurrentProvider("current");
            if (this.useForecastToo) {
                this.locationSettings.resetCurrentProvider("forecast");
            }
        }

        this.locationSettings.onGlobalProviderSelected(providerId, "current");
    }

    /**
     * Returns false when the confirm dialog was opened instead; the caller must then leave the
     * screen open, because the dialog closes it.
     */
    private boolean handleBackPressInternal() {
        String idCurrent = this.locationSettings.getProviderIdFor("current");
        if (idCurrent != null) {
            this.showConfirmDialog();
            return false;
        }
        else {
            this.applyProviders(false);
            return true;
        }
    }

    private String loadContent() {
        String providerId = this.stationPicker.getSelectedProvider();
        // Empty is the picker's default entry; callers treat null as default.
        if ("".equals(providerId)) {
            providerId = null;
        }
        return providerId;
    }

    /**
     * Unlike the provider choice, a station is applied to the location immediately.
     */
    private void applyStation(String providerId, StationInfo station) {
        this.locationSettings.selectStation(providerId, station, false);
        this.updateStationSummary();
    }
}
