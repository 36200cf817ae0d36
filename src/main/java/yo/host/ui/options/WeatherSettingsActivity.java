/*
 * Screen showing the global current-weather and forecast providers, the provider summary of the
 * active location, and three parameter switches (water temperature, UV index, rain chance) that
 * are on only while every provider in play is foreca or foreca-nowcasting. Tapping a provider row
 * opens a sub-screen with request code 1 (current), 2 (forecast) or 3 (location), and
 * refreshForRequest redraws the affected rows on return. Turning a switch on asks to move to
 * foreca, globally or, when the location has other overrides, for the location too. Rows are
 * rebuilt from WeatherManager and the WeatherSettingsController in settings.
 */
package yo.host.ui.options;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import app.ui.base.BaseActivity;

import rs.lib.mp.locale.LocaleManager;
import rs.lib.util.CoreUtils;

import yo.app.R;
import yo.host.ui.weather.CurrentWeatherSettingsActivity;
import yo.host.ui.weather.ForecastWeatherSettingsActivity;
import yo.host.ui.weather.WeatherSettingsController;
import yo.host.YoHost;
import yo.lib.android.view.PropertyView;
import yo.lib.android.view.YoSwitch;
import yo.lib.model.weather.WeatherManager;

public class WeatherSettingsActivity extends BaseActivity {
    /**
     * Created in setUpContent; onActivityResult treats null as "content not built yet" and defers
     * the result.
     */
    private WeatherSettingsController settings;
    /**
     * Request code of a result that arrived before settings existed, or -1 for none; replayed at
     * the end of setUpContent.
     */
    private int pendingRequestCode = -1;

    public WeatherSettingsActivity() {
        super(YoHost.getInstance().activityController);
    }

    @Override
    protected void setUpContent(Bundle savedInstanceState) {
        setContentView(R.layout.weather_settings_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        setTitle(LocaleManager.getString("Weather"));
        this.settings = new WeatherSettingsController();
        this.settings.loadLocation();

        ((TextView)findViewById(R.id.default_label)).setText(LocaleManager.getString("Default"));

        restoreFragment();
        setupForecastProperty();
        setupLocationProperty();
        updateSwitches();

        // A sub-screen result delivered before content setup is applied only here, once every row
        // exists.
        if (this.pendingRequestCode != -1) {
            refreshForRequest(this.pendingRequestCode);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that arrive before the base activity is ready are dropped, not deferred.
        if (!this.isReady()) {
            return;
        }
        if (this.settings == null) {
            this.pendingRequestCode = requestCode;
            return;
        }

        // The result code is not checked, so any return from a sub-screen, including a cancel,
        // triggers a refresh.
        refreshForRequest(requestCode);
    }

    /**
     * type is not read; a null providerId maps to the localized Default label and any other id to
     * the WeatherManager provider name.
     */
    private String getProviderLabel(String type, String providerId) {
        String label;
        if (CoreUtils.areEqual(providerId, null)) {
            label = LocaleManager.getString("Default");
        }
        else {
            label = WeatherManager.getProviderName(providerId);
        }
        return label;
    }


    /**
     * Both foreca ids count as foreca for the switch logic; any other id, including null, does
     * not.
     */
    private boolean isForecaProvider(String id) {
        return "foreca".equals(id) | "foreca-nowcasting".equals(id);
    }

    /**
     * With all true, the location's own current and forecast overrides are reset first so the
     * global choice also reaches it. Then the global current provider becomes foreca-nowcasting
     * and the forecast provider foreca, and every row and switch is redrawn from the new state.
     */
    private void applyForecaProviders(boolean all) {
        if (all) {
            this.settings.resetCurrentProvider("current");
            this.settings.resetCurrentProvider("forecast");
        }

        this.settings.onGlobalProviderSelected("foreca-nowcasting", "current");
        this.settings.onGlobalProviderSelected("foreca", "forecast");
        updateSwitches();
        restoreFragment();
        setupForecastProperty();
        setupLocationProperty();
    }

    /**
     * Asks whether to switch to foreca for a parameter only it supplies. Yes continues in
     * loadContent; No or cancel re-runs updateSwitches, which returns the pressed switch to its
     * computed state.
     */
    private void confirmParameterProvider(String parameterName) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        String request = LocaleManager.getFormattedString("Parameter \"{0}\" is provided by \"{1}\" weather service only.", parameterName, WeatherManager.getProviderName("foreca"));
        request += "\n\n";
        request += LocaleManager.getFormattedString("Receive weather from \"{0}\"?", WeatherManager.getProviderName("foreca"));
        builder.setMessage(request);
        builder.setPositiveButton(LocaleManager.getString("Yes"), (DialogInterface dialog, int id) -> {
            loadContent();
        });
        builder.setNegativeButton(LocaleManager.getString("No"), (DialogInterface dialog, int id) -> {
            updateSwitches();
        });
        AlertDialog dialog = builder.create();
        dialog.setOnCancelListener((DialogInterface dialogInterface) -> {
            updateSwitches();
        });
        dialog.show();
    }

    /**
     * Checks the active location's own overrides: when each is unset or already a foreca id, only
     * the global providers need changing. Example: current override null and forecast override
     * "foreca" give all = true and applyForecaProviders(false); a current override naming another
     * provider opens the dialog that also resets the location.
     */
    private void loadContent() {
        String local = this.settings.getProviderIdFor("current");
        String global = this.settings.getProviderIdFor("forecast");

        boolean all = (global == null || isForecaProvider(global)) && (local == null || isForecaProvider(local));
        if (!all) {
            showUnsupportedDialog();
        }
        else {
            this.applyForecaProviders(false);
        }
    }

    /**
     * True only when both global providers are foreca ids and each location override is unset or a
     * foreca id. Example: global current "foreca-nowcasting", global forecast "foreca", both
     * overrides null gives true; a global forecast of null gives false.
     */
    private boolean handleBackPressInternal() {
        boolean globalAll = isForecaProvider(WeatherManager.geti().getProviderId("forecast")) && isForecaProvider(WeatherManager.geti().getProviderId("current"));
        String local = this.settings.getProviderIdFor("current");
        String global = this.settings.getProviderIdFor("forecast");

        boolean localAll = (local == null || isForecaProvider(local)) && (global == null || isForecaProvider(global));
        return globalAll && localAll;
    }

    private void showUnsupportedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        String request = LocaleManager.getFormattedString("Do you want to use \"{0}\" for \"{1}\"?", WeatherManager.getProviderName("foreca"), this.settings.getLocation().getName());

        builder.setMessage(request);
        builder.setPositiveButton(LocaleManager.getString("Yes"), (DialogInterface dialog, int id) -> {
            // Yes resets the location's overrides as well; No and cancel change no settings and
            // only redraw the switches.
            applyForecaProviders(true);
        });
        builder.setNegativeButton(LocaleManager.getString("No"), (DialogInterface dialog, int id) -> {
            updateSwitches();
        });

        AlertDialog dialog = builder.create();
        dialog.setOnCancelListener((DialogInterface dialogInterface) -> {
            updateSwitches();
        });
        dialog.show();
    }

    /**
     * Location row; its summary can list several providers, so up to three lines are shown. Opens
     * the location screen with request code 3.
     */
    private void setupLocationProperty() {
        PropertyView view = (PropertyView)findViewById(R.id.location_provider_property);
        view.setTitle(this.settings.getLocation().getName());
        view.setSummary(this.settings.getProvidersSummary());
        view.getSummary().setMaxLines(3);
        view.setOnClickListener(v -> {
            WeatherSettingsActivity.this.startActivityForResult(new Intent(WeatherSettingsActivity.this, LocationWeatherSettingsActivity.class), 3);
        });
    }

    private void setupForecastProperty() {
        PropertyView view = (PropertyView)this.findViewById(R.id.forecast_provider_property);
        view.setTitle(LocaleManager.getString("Weather forecast"));
        // Reads the stored global id, so null (no explicit choice) shows the Default label.
        String forecastProviderId = WeatherManager.geti().getProviderId("forecast");
        String summary;
        String defaultLabel = LocaleManager.getString("Default");
        if (forecastProviderId != null) {
            summary = this.getProviderLabel("forecast", forecastProviderId);
        }
        else {
            summary = defaultLabel;
        }

        view.setSummary(summary);
        view.setOnClickListener(v -> {
            WeatherSettingsActivity.this.startActivityForResult(new Intent(WeatherSettingsActivity.this, ForecastWeatherSettingsActivity.class), 2);
        });
    }

    /**
     * Fills the current-weather row from the global current provider, like the forecast row, and
     * opens the current-weather screen with request code 1.
     */
    private void restoreFragment() {
        PropertyView view = (PropertyView)this.findViewById(R.id.current_provider_property);
        view.setTitle(LocaleManager.getString("Current weather"));
        String currentProviderId = WeatherManager.geti().getProviderId("current");
        String summary;
        String defaultLabel = LocaleManager.getString("Default");
        if (currentProviderId != null) {
            summary = this.getProviderLabel("current", currentProviderId);
        }
        else {
            summary = defaultLabel;
        }

        view.setSummary(summary);
        view.setOnClickListener(v -> {
            WeatherSettingsActivity.this.startActivityForResult(new Intent(WeatherSettingsActivity.this, CurrentWeatherSettingsActivity.class), 1);
        });
    }

    private void setupRainChanceSwitch() {
        YoSwitch toggle = (YoSwitch)this.findViewById(R.id.show_rain_chance);
        String parameterName = LocaleManager.getString("Rain chance");
        toggle.setText(parameterName);
        // The listener is removed before setChecked so the programmatic change cannot reach the
        // confirm handler.
        toggle.setOnCheckedChangeListener(null);
        boolean enabled = this.handleBackPressInternal();
        // When foreca already covers everything the switch shows on and is disabled; otherwise it
        // shows off and can be pressed.
        toggle.setEnabled(!enabled);
        toggle.setOnCheckedChangeListener(null);
        toggle.setChecked(enabled);
        toggle.setOnCheckedChangeListener((CompoundButton compoundButton, boolean checked) -> {
            // isPressed filters out changes not made by the user's touch.
            if (!compoundButton.isPressed()) {
                return;
            }
            confirmParameterProvider(parameterName);
        });
    }

    private void setupUvIndexSwitch() {
        YoSwitch toggle = (YoSwitch)this.findViewById(R.id.show_uv_index);
        String parameterName = LocaleManager.getString("UV index");
        toggle.setText(parameterName);
        toggle.setOnCheckedChangeListener(null);
        boolean enabled = this.handleBackPressInternal();
        toggle.setEnabled(!enabled);
        toggle.setOnCheckedChangeListener(null);
        toggle.setChecked(enabled);
        toggle.setOnCheckedChangeListener((CompoundButton compoundButton, boolean checked) -> {
            if (!compoundButton.isPressed()) {
                return;
            }
            confirmParameterProvider(parameterName);
        });
    }

    private void setupWaterTemperatureSwitch() {
        YoSwitch toggle = (YoSwitch)this.findViewById(R.id.show_water_temperature);
        toggle.setOnCheckedChangeListener(null);
        String parameterName = LocaleManager.getString("Water temperature");
        toggle.setText(parameterName);
        boolean enabled = this.handleBackPressInternal();
        toggle.setEnabled(!enabled);
        toggle.setOnCheckedChangeListener(null);
        toggle.setChecked(enabled);
        toggle.setOnCheckedChangeListener((CompoundButton compoundButton, boolean checked) -> {
            if (!compoundButton.isPressed()) {
                return;
            }
            confirmParameterProvider(parameterName);
        });
    }

    /**
     * Rebuilds all three switches from the current provider state; run after every provider change
     * and after each dialog closes without a change.
     */
    private void updateSwitches() {
        setupWaterTemperatureSwitch();
        setupUvIndexSwitch();
        setupRainChanceSwitch();
    }

    /**
     * Codes 1 and 2 commit the sub-screen's changes through applyChanges before redrawing; code 3
     * commits nothing here and only redraws the switches; any other code returns before touching
     * views. Each handled code ends by redrawing the location row, whose summary covers both
     * providers.
     */
    private void refreshForRequest(int requestCode) {
        if (requestCode == 1) {
            this.settings.applyChanges();
            this.restoreFragment();
            this.setupForecastProperty();
            this.updateSwitches();
        }
        else if (requestCode == 2) {
            this.settings.applyChanges();
            this.setupForecastProperty();
            this.updateSwitches();
        }
        else {
            if (requestCode != 3) {
                return;
            }
            this.updateSwitches();
        }
        this.setupLocationProperty();
    }
}
