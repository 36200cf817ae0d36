/*
 * Edits the app-wide forecast provider rather than one location's. The list opens with the global
 * forecast id selected. On back after a user change, if the selected location has its own forecast
 * override, a dialog asks whether the new provider should be used for that location. Yes clears
 * the location's override before the global change, so the location follows it, and No changes
 * only the global choice. Without an override, the global change is made directly and normal back
 * handling runs.
 */
package yo.host.ui.weather;

import android.app.AlertDialog;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import app.ui.base.BaseActivity;

import rs.lib.mp.locale.LocaleManager;

import yo.app.R;
import yo.host.YoHost;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.weather.WeatherManager;

public class ForecastWeatherSettingsActivity extends BaseActivity {
    private WeatherSettingsController controller;
    private ProviderListController providerList;

    public ForecastWeatherSettingsActivity() {
        super(YoHost.getInstance().configurationHandler);
    }

    /**
     * Returns the list's selected id, with the default row's empty id mapped to null.
     */
    private String handleBackPressInternal() {
        String providerId = providerList.getSelectedProviderId();
        if ("".equals(providerId)) {
            providerId = null;
        }

        return providerId;
    }

    /**
     * Gives the name the dialog proposes: the picked provider, or for the default row the id the
     * weather manager resolves as the default forecast provider.
     */
    private String loadContent() {
        String providerId = handleBackPressInternal();
        if (providerId == null) {
            providerId = WeatherManager.geti().resolveDefaultProviderId("forecast");
        }

        return WeatherManager.getProviderName(providerId);
    }

    private void showUnsupportedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String message = LocaleManager.getFormattedString("Do you want to use \"{0}\" for \"{1}\"?", loadContent(), controller.getLocation().getName());
        builder.setMessage(message);
        // Yes clears the location's forecast override, then sets the global provider.
        builder.setPositiveButton(LocaleManager.getString("Yes"), (dialog, which) -> {
            applyForecastSelection(true);
            finish();
        });
        // No keeps the location's override and changes only the global provider.
        builder.setNegativeButton(LocaleManager.getString("No"), (dialog, which) -> {
            applyForecastSelection(false);
            finish();
        });
        builder.create().show();
    }

    @Override
    protected void setUpContent(Bundle savedInstanceState) {
        setContentView(R.layout.forecast_weather_settings_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(view -> onBackPressed());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(LocaleManager.getString("Weather forecast"));
        this.controller = new WeatherSettingsController();
        this.controller.loadLocation();
        LocationInfo info = this.controller.getLocation();
        this.providerList = new ProviderListController(this);
        this.providerList.setLocationInfo(info);
        this.providerList.setForecastProviderId(WeatherManager.geti().resolveDefaultProviderId("forecast"));
        // A null global id becomes "" inside the list and selects the default row.
        this.providerList.setSelectedProviderId(WeatherManager.geti().getProviderId("forecast"));
        this.providerList.setupList();
    }

    @Override
    public void onBackPressed() {
        if (this.providerList.isUserChanged()) {
            // A non-null per-location id means the location overrides the global choice; the early
            // return skips super.onBackPressed because both dialog buttons call finish themselves.
            if (this.controller.getProviderIdFor("forecast") != null) {
                showUnsupportedDialog();
                return;
            }

            applyForecastSelection(false);
        }

        super.onBackPressed();
    }

    @Override
    protected void onPreDestroy() {
        providerList.dispatchChanges();
    }

    /**
     * With forceWfp true, the location's "forecast" override is cleared first;
     * resetCurrentProvider clears station info only for "current", so the station is untouched
     * here.
     */
    private void applyForecastSelection(boolean forceWfp) {
        String providerId = handleBackPressInternal();
        if (forceWfp) {
            controller.resetCurrentProvider("forecast");
        }

        this.controller.onGlobalProviderSelected(providerId, "forecast");
    }

}
