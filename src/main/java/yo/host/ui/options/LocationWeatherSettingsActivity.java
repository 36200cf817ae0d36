/*
 * Shows a location's weather settings as two tappable rows, one for the current-weather station
 * and one for the forecast provider, each opening its own settings screen. A
 * WeatherSettingsController loads the location once in setUpContent and supplies the title and row
 * summaries. When a child screen returns, the affected rows are refreshed from the same
 * controller.
 */
package yo.host.ui.options;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import app.ui.base.BaseActivity;

import rs.lib.mp.locale.LocaleManager;

import yo.app.R;
import yo.host.YoHost;
import yo.host.ui.weather.CurrentWeatherLocationSettingsActivity;
import yo.host.ui.weather.ForecastWeatherLocationSettingsActivity;
import yo.host.ui.weather.WeatherSettingsController;
import yo.lib.android.view.PropertyView;

public class LocationWeatherSettingsActivity extends BaseActivity {
    /**
     * Created and loaded in setUpContent. The row setup methods and onActivityResult read it, so
     * none of them may run before that.
     */
    private WeatherSettingsController locationSettings;

    public LocationWeatherSettingsActivity() {
        super(YoHost.getInstance().loadRequester);
    }

    @Override
    protected void setUpContent(Bundle savedInstanceState) {
        setContentView(R.layout.location_weather_settings_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        locationSettings = new WeatherSettingsController();
        locationSettings.loadLocation();
        setTitle(locationSettings.getLocation().getName());
        handleBackPressInternal();
        loadContent();
    }

    /**
     * Sets up the current-weather row with its title, station summary and a click that opens its
     * screen with request code 1.
     */
    private void handleBackPressInternal() {
        PropertyView currentProviderView = (PropertyView) findViewById(R.id.current_provider_property);
        currentProviderView.setTitle(LocaleManager.getString("Current weather"));
        currentProviderView.setSummary(locationSettings.getCurrentStationDescription());
        currentProviderView.setOnClickListener(v -> {
            startActivityForResult(new Intent(LocationWeatherSettingsActivity.this, CurrentWeatherLocationSettingsActivity.class), 1);
        });
    }

    /**
     * Sets up the forecast row, whose screen opens with request code 2; calling it again only
     * refreshes the summary and listener.
     */
    private void loadContent() {
        PropertyView forecastProviderView = (PropertyView) findViewById(R.id.forecast_provider_property);
        forecastProviderView.setTitle(LocaleManager.getString("Weather forecast"));
        forecastProviderView.setSummary(locationSettings.getForecastProviderName());
        forecastProviderView.setOnClickListener(v -> {
            startActivityForResult(new Intent(LocationWeatherSettingsActivity.this, ForecastWeatherLocationSettingsActivity.class), 2);
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that arrive before the activity is ready are dropped.
        if (!isReady()) {
            return;
        }
        // Code 1 refreshes both rows and code 2 only the forecast row. Any other code goes to the
        // superclass.
        if (requestCode == 1) {
            handleBackPressInternal();
            loadContent();
            return;
        } else if (requestCode == 2) {
            loadContent();
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
