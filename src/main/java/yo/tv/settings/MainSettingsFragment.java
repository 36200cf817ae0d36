/*
 * Builds the top-level TV settings menu and routes each choice to a sub-step or to the system
 * daydream screen. onCreateActions creates entries for daydream (not on Amazon), units, weather
 * and sound, each with a summary of the current setting. onGuidedActionClicked dispatches by
 * action id, and the open helpers push a new GuidedStepFragment onto the fragment manager. onStart
 * rewrites the summaries so they reflect changes made in those sub-steps once the user returns.
 */
package yo.tv.settings;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.leanback.app.GuidedStepFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import java.util.List;

import app.core.DebugLog;

import app.util.DeviceUtils;

import common.units.UnitsSummary;

import rs.lib.core.Debug2;
import rs.lib.core.Log2;
import rs.lib.mp.locale.LocaleManager;
import rs.lib.util.CoreUtils;

import yo.app.R;
import yo.host.migration2.HostConfig;
import yo.host.migration2.StoreSettings;
import yo.host.options.SoundOptions;
import yo.lib.model.weather.WeatherManager;

@SuppressLint("NewApi")
public class MainSettingsFragment extends GuidedStepFragment {

    /**
     * Kept so onStart can update their descriptions; daydreamAction stays null when the entry is
     * not offered.
     */
    private GuidedAction daydreamAction;
    private GuidedAction unitsAction;
    private GuidedAction weatherAction;
    private GuidedAction soundAction;

    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        String title = LocaleManager.getString("Options");
        // When the lookup returns the key unchanged, the heading reads "Settings" instead.
        if (title.equals("Options")) {
            title = "Settings";
        }
        GuidanceStylist.Guidance guidance = new GuidanceStylist.Guidance(
                title,
                null,
                getString(R.string.app_name),
                ContextCompat.getDrawable(getActivity(), R.drawable.ic_settings_white_48dp)
                );
        return guidance;
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        int index = (int) action.getId();
        // Dispatch is by action id, not list position: 1 daydream, 2 units, 3 sound, 4 locations,
        // 5 weather.
        switch (index) {
            case 1:
                openDaydreamSettings();
                break;
            case 2:
                openUnitsSettings();
                break;
            case 3:
                openSoundSettings();
                break;
            case 4:
                onLocationsSelected();
                break;
            case 5:
                openWeatherSettings();
                break;
        }

        super.onGuidedActionClicked(action);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Refreshed on every start because sub-steps change these values and this step's actions
        // were built only once.
        unitsAction.setDescription(getUnitsSummary());
        if (weatherAction != null) {
            weatherAction.setDescription(formatProviderSummary());
        }
        if (soundAction != null) {
            soundAction.setDescription(formatSoundLevel());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
        // Daydream is hidden for Amazon store builds, and also in debug mode on devices whose
        // manufacturer is Amazon.
        if (StoreSettings.store != HostConfig.StoreType.AMAZON && !(Debug2.enabled && CoreUtils.areEqual(Build.MANUFACTURER, "Amazon"))) {

            actions.add(daydreamAction = new GuidedAction.Builder(getActivity())
                            .id(1)
                            .title(LocaleManager.getString("Daydream"))
                            .description(LocaleManager.getString("Set As Daydream"))
                            .build()
            );
        }
        String units = getUnitsSummary();
        actions.add(unitsAction = new GuidedAction.Builder(getActivity())
                        .id(2)
                        .title(LocaleManager.getString("Units"))
                        .description(units)
                        .build()
        );
        String weatherSummary = formatProviderSummary();
        // Weather uses id 5 but is listed before sound (id 3); ids only need to match the switch
        // in onGuidedActionClicked.
        actions.add(weatherAction = new GuidedAction.Builder(getActivity())
                        .id(5)
                        .title(LocaleManager.getString("Weather"))
                        .description(weatherSummary)
                        .build())
        ;

        String volumePercent = formatSoundLevel();
        actions.add(soundAction = new GuidedAction.Builder(getActivity())
                            .id(3)
                            .title(LocaleManager.getString("Sound"))
                            .description(volumePercent)
                            .build());

        super.onCreateActions(actions, savedInstanceState);
    }


    private String formatSoundLevel() {
        float volume = SoundOptions.getVolume();
        // The cast truncates: a volume of 0.75 gives "75%", and 0.999 gives "99%".
        int percent = (int) (volume * 100);
        return "" + percent + "%";
    }

    /**
     * Joins the labels of the resolved current and forecast providers as "current / forecast";
     * each null id shows the localized "Default".
     */
    private String formatProviderSummary() {
        String currentProviderId = WeatherManager.geti().resolveProviderId("current");
        String forecastProviderId = WeatherManager.geti().resolveProviderId("forecast");
        String currentLabel = WeatherSettingsFragment.getProviderLabel(currentProviderId);
        String forecastLabel = WeatherSettingsFragment.getProviderLabel(forecastProviderId);
        return currentLabel + " / " + forecastLabel;
    }

    /**
     * The same summary text that the units step shows on its unit system row.
     */
    private String getUnitsSummary() {
        return UnitsSummary.format();
    }

    /**
     * Opens the system TV settings daydream activity by explicit package and class name. If that
     * activity does not exist, an analytics assert is logged and an "Error" toast is shown. Any
     * other failure is logged with its stack trace, and the in-app DaydreamSettingsFragment help
     * step is pushed instead.
     */
    private void openDaydreamSettings() {
        Intent intent;
        try {
            intent = new Intent(Intent.ACTION_MAIN);
            intent.setClassName("com.android.tv.settings",
                    "com.android.tv.settings.device.display.daydream.DaydreamActivity");
            getActivity().startActivity(intent);

            DeviceUtils.canHandleIntent(getActivity(), intent);
        }
        catch (ActivityNotFoundException e) {
            DebugLog.analyticsAssert2("TV Daydream activity not found");
            String text = LocaleManager.getString("Error");
            Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
        }
        catch (Exception e) {
            String assertLabel = "TV Daydream activity crashed";
            DebugLog.analyticsAssertLabeled(assertLabel, e + ", trace...\n" + Log2.getStackTraceString(e));
            GuidedStepFragment f = new DaydreamSettingsFragment();
            GuidedStepFragment.add(getFragmentManager(), f);
        }
    }

    private void onLocationsSelected() {
        // Only logs; nothing else happens for id 4.
        DebugLog.logInfo("onLocations()");
    }


    private void openSoundSettings() {
        // Each open helper pushes a new step on this fragment manager; when the user comes back,
        // onStart refreshes this step's summaries.
        GuidedStepFragment f = new SoundLevelFragment();
        GuidedStepFragment.add(getFragmentManager(), f);
    }

    private void openUnitsSettings() {
        GuidedStepFragment f = new UnitsSettingsFragment();
        GuidedStepFragment.add(getFragmentManager(), f);
    }


    private void openWeatherSettings() {
        GuidedStepFragment f = new WeatherSettingsFragment();
        GuidedStepFragment.add(getFragmentManager(), f);
    }


}
