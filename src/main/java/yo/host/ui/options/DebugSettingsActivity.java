/*
 * Hosts the Debug preference screen, whose options live mostly in LocationIdStore.
 * DebugSettingsFragment inflates its controls from XML. onStart fills the switches from the store
 * and builds the two list preferences at run time. onPause writes every control back and applies
 * the options write. Some controls are editable only in developer mode, and the geo-location
 * choice is also opened up on the Huawei store build.
 */
package yo.host.ui.options;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.SwitchPreferenceCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import app.ui.base.BaseActivity;

import rs.lib.core.Debug2;
import rs.lib.mp.locale.LocaleManager;

import yo.app.R;
import yo.host.YoHost;
import yo.host.migration2.HostConfig;
import yo.host.migration2.StoreSettings;
import yo.host.options.LocationIdStore;
import yo.lib.model.repository.Options;

public class DebugSettingsActivity extends BaseActivity {
    public DebugSettingsActivity() {
        super(YoHost.getInstance().loadRequester, android.R.id.content);
    }

    @Override
    protected void setUpContent(Bundle savedInstanceState) {
        setTitle(LocaleManager.getString("Debug"));
    }

    @Override
    protected Fragment createFragment(Bundle savedInstanceState) {
        return new DebugSettingsFragment();
    }

    public static class DebugSettingsFragment extends SettingsPreferenceFragment {

        /**
         * Copies each switch into LocationIdStore. The parallax switch goes to parallaxPanel's
         * enabled flag rather than to a setter.
         */
        private void hasSettingsHost() {
            SwitchPreferenceCompat preference;

            preference = (SwitchPreferenceCompat) findPreference("nano_monitor");
            LocationIdStore.setNanoMonitorVisible(preference.isChecked());

            preference = (SwitchPreferenceCompat) findPreference("fps_counter");
            LocationIdStore.setFpsCounterVisible(preference.isChecked());

            preference = (SwitchPreferenceCompat) findPreference("debug_panel");
            LocationIdStore.setDebugPanelVisible(preference.isChecked());

            preference = (SwitchPreferenceCompat) findPreference("parallax_panel");
            LocationIdStore.parallaxPanel.setEnabled(preference.isChecked());

            preference = (SwitchPreferenceCompat) findPreference("debug_visibility");
            LocationIdStore.setDebugVisibility(preference.isChecked());

            preference = (SwitchPreferenceCompat) findPreference("do_not_lock_landscapes");
            LocationIdStore.setDoNotLockLandscapes(preference.isChecked());

            ListPreference listPreference = (ListPreference) findPreference("minimal_hours_to_fill_screen");
            // Skipped when the list is missing or has no value. Otherwise the chosen string, for
            // example "12", is parsed to 12 hours.
            if (listPreference != null && listPreference.getValue() != null) {
                String value = listPreference.getValue();
                int hours = Integer.parseInt(value);
                LocationIdStore.setMinimalHoursToFillScreen(hours);
            }

            Options.getWrite().apply();
            Options.getWrite().apply();
        }

        private void loadSettings() {
            SwitchPreferenceCompat preference;

            preference = (SwitchPreferenceCompat) findPreference("nano_monitor");
            preference.setChecked(LocationIdStore.isNanoMonitorVisible());

            preference = (SwitchPreferenceCompat) findPreference("fps_counter");
            preference.setChecked(LocationIdStore.isFpsCounterVisible());

            preference = (SwitchPreferenceCompat) findPreference("debug_panel");
            // Shows the stored state in all builds, but can be toggled only in developer mode;
            // do_not_lock_landscapes below follows the same rule.
            preference.setEnabled(Debug2.developerMode);
            preference.setChecked(LocationIdStore.isDebugPanelVisible());

            preference = (SwitchPreferenceCompat) findPreference("parallax_panel");
            preference.setChecked(LocationIdStore.parallaxPanel.isEnabled());

            preference = (SwitchPreferenceCompat) findPreference("debug_visibility");
            preference.setChecked(LocationIdStore.isDebugVisibility());

            preference = (SwitchPreferenceCompat) findPreference("do_not_lock_landscapes");
            preference.setChecked(LocationIdStore.isDoNotLockLandscapes());
            preference.setEnabled(Debug2.developerMode);

            // The list preferences are rebuilt on every start, after the switches are filled.
            setupGeoLocationPreference();
            setupMinimalHoursPreference();
        }

        private void setupGeoLocationPreference() {
            String selected = LocationIdStore.getGeoLocationMonitor();

            CustomListPreference geoLocationPreference = (CustomListPreference) findPreference("geo_location_monitor");
            // Stays disabled unless developer mode is on or the build targets the Huawei store.
            // When disabled, no entries or listener are set.
            if(!(Debug2.developerMode || StoreSettings.store.equals(HostConfig.StoreType.HUAWEI))) {
                geoLocationPreference.setEnabled(false);
                return;
            }

            // Offers two choices: pure_android first, then huawei_fused on the Huawei store or
            // google_fused otherwise.
            ArrayList<String> titles = new ArrayList<String>(Collections.singletonList("Pure Android"));
            ArrayList<String> values = new ArrayList<String>(Collections.singletonList("pure_android"));
            if (StoreSettings.store.equals(HostConfig.StoreType.HUAWEI)) {
                titles.add("Huawei Fused");
                values.add("huawei_fused");
            } else {
                titles.add("Google Fused");
                values.add("google_fused");
            }

            geoLocationPreference.setEntries(titles.toArray(new String[0]));
            geoLocationPreference.setEntryValues(values.toArray(new String[0]));
            geoLocationPreference.setDialogTitle(LocaleManager.getString("GeoLocation monitor"));
            geoLocationPreference.setValue(selected);
            final ListPreference finalGeoLocationPreference = geoLocationPreference;
            // Saves the choice right away, unlike the switches, which wait for onPause. It also
            // points the summary at the matching title.
            geoLocationPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    LocationIdStore.setGeoLocationMonitor((String) newValue);
                    int index = Arrays.asList(finalGeoLocationPreference.getEntryValues())
                            .indexOf(newValue);
                    if (index != -1) {
                        finalGeoLocationPreference.setSummary(finalGeoLocationPreference.getEntries()[index]);
                    }
                    return true;
                }
            });
            // The summary starts as the title of the stored value. If the stored value is not
            // among the entries (index -1), the summary is left unchanged.
            int index = Arrays.asList(finalGeoLocationPreference.getEntryValues())
                    .indexOf(selected);
            if (index != -1) {
                finalGeoLocationPreference.setSummary(finalGeoLocationPreference.getEntries()[index]);
            }
        }

        private void setupMinimalHoursPreference() {
            CustomListPreference minimalHoursPreference = (CustomListPreference) findPreference("minimal_hours_to_fill_screen");
            // Outside developer mode the list is disabled and left without entries.
            // hasSettingsHost then finds no value and skips saving the hours.
            if(!Debug2.developerMode) {
                minimalHoursPreference.setEnabled(false);
                return;
            }

            int minimalHoursToFillScreen = LocationIdStore.getMinimalHoursToFillScreen();
            String selectedValue = "" + minimalHoursToFillScreen;

            // Offers each whole hour from 6 to 24 inclusive: max - min + 1 = 19 entries, from "6"
            // at index 0 to "24" at index 18. Titles and values are the same strings.
            int min = 6;
            int max = 24;
            String[] values = new String[max-min+1];
            for(int i = 0; i < values.length; i++) {
                values[i] = "" + (min + i);
            }

            minimalHoursPreference.setEntries(values);
            minimalHoursPreference.setEntryValues(values);
            minimalHoursPreference.setDialogTitle(LocaleManager.getString("Minimal hours to fill screen"));
            minimalHoursPreference.setValue(selectedValue);
        }

        @Override
        protected void setupPreferences(Bundle savedInstanceState) {
            // Inflation alone fills nothing; stored values are applied in loadSettings when the
            // fragment starts.
            addPreferencesFromResource(R.xml.debug_settings);

            setupExtras();
        }

        private void setupExtras() {
        }

        @Override
        public void onPause() {
            // Saves all controls each time the fragment pauses, before the superclass pause runs.
            hasSettingsHost();
            super.onPause();
        }

        @Override
        public void onStart() {
            super.onStart();
            loadSettings();
        }
    }
}
