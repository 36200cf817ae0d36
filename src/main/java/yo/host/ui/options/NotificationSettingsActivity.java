/*
 * Hosts the notification preferences. NotificationSettingsFragment inflates the screen from XML,
 * labels it and removes entries the running Android version cannot use. onStart loads values from
 * NotificationOptions and registers the fragment as click and change listener. Every click or
 * theme change writes all values back at once, and onPause writes them again. The "show" switch
 * gates the lock-screen, forecast and status-bar switches, which are disabled whenever it is off.
 */
package yo.host.ui.options;

import android.os.Build;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;

import app.ui.base.BaseActivity;

import rs.lib.mp.locale.LocaleManager;

import yo.app.R;
import yo.host.YoHost;
import yo.host.options.NotificationOptions;
import yo.lib.model.repository.Options;

public class NotificationSettingsActivity extends BaseActivity {
    public NotificationSettingsActivity() {
        super(YoHost.getInstance().loadRequester, android.R.id.content);
    }

    @Override
    protected void setUpContent(Bundle savedInstanceState) {
    }

    @Override
    protected Fragment createFragment(Bundle savedInstanceState) {
        return new NotificationSettingsFragment();
    }

    public static class NotificationSettingsFragment extends SettingsPreferenceFragment {
        @Override
        protected void setupPreferences(Bundle savedInstanceState) {
            addPreferencesFromResource(R.xml.notification_settings);

            PreferenceScreen screen = (PreferenceScreen) findPreference("root");
            Preference preference;

            preference = findPreference("show");
            preference.setTitle(LocaleManager.getString("Ongoing notification"));

            preference = findPreference("show_forecast");
            preference.setTitle(LocaleManager.getString("Weather forecast"));
            // With an inactive subscription the forecast switch only gains a summary line; it
            // stays visible here.
            if (YoHost.getInstance().getModel().getSubscription().isInactive()) {
                preference.setSummary(LocaleManager.getString("Available in Full Version"));
            }

            preference = findPreference("show_on_lock_screen");
            preference.setTitle(LocaleManager.getString("Show on Lock Screen"));
            // The lock-screen option is removed below API 21.
            if (Build.VERSION.SDK_INT < 21) {
                screen.removePreference(preference);
            }

            preference = findPreference("show_temperature_in_status_bar");
            preference.setTitle(LocaleManager.getString("Temperature in Status Bar"));
            preference.setSummary(LocaleManager.getString("Show temperature for \"Home\" location"));
            // Status-bar temperature is kept only on API 16 through 25; on API 26, for example, it
            // is removed from its parent group. After removal, lookups of this key return null.
            if (Build.VERSION.SDK_INT < 16 || Build.VERSION.SDK_INT >= 26) {
                preference.getParent().removePreference(preference);
            }

            preference = findPreference("warnings");
            preference.setTitle(LocaleManager.getString("Warnings"));

            preference = findPreference("umbrella");
            preference.setTitle(LocaleManager.getString("Umbrella reminder"));
            preference.setSummary(LocaleManager.getString("Rain warning in the morning"));

            preference = findPreference("temperature_leap");
            preference.setTitle(LocaleManager.getString("Sudden warming or cooling"));

            preference = findPreference("enable_landscape_notification");
            preference.setTitle(LocaleManager.getString("New landscapes added"));

            preference = findPreference("view");
            preference.setTitle(LocaleManager.getString("View"));

            setupThemePreference();
        }

        /**
         * Keys that are missing, as after version-based removal, are skipped.
         */
        private void setSubOptionsEnabled(boolean value) {
            Preference preference;
            String[] keys = {"show_on_lock_screen", "show_forecast", "show_temperature_in_status_bar"};
            for(String key: keys) {
                preference = findPreference(key);
                if(preference != null) {
                    preference.setEnabled(value);
                }
            }
        }

        /**
         * Every lookup except "show" is null-checked because setupPreferences may have removed
         * some entries, and the theme is written only when it has a value. It ends with a single
         * apply of the options write. Called on pause, on every click and on every theme change.
         */
        private void hasSettingsHost() {
            SwitchPreferenceCompat preference;

            preference = (SwitchPreferenceCompat) findPreference("show");
            NotificationOptions.setEnable(preference.isChecked());

            preference = (SwitchPreferenceCompat) findPreference("show_on_lock_screen");
            if (preference != null) {
                NotificationOptions.setEnableOnLockScreen(preference.isChecked());
            }

            preference = (SwitchPreferenceCompat) findPreference("umbrella");
            if (preference != null) {
                NotificationOptions.setRainEnabled(preference.isChecked());
            }

            preference = (SwitchPreferenceCompat) findPreference("temperature_leap");
            if (preference != null) {
                NotificationOptions.setTemperatureLeapEnabled(preference.isChecked());
            }

            preference = (SwitchPreferenceCompat) findPreference("show_temperature_in_status_bar");
            if (preference != null) {
                NotificationOptions.setTemperatureEnabled(preference.isChecked());
            }

            preference = (SwitchPreferenceCompat) findPreference("show_forecast");
            if (preference != null) {
                NotificationOptions.setEnableForecast(preference.isChecked());
            }

            preference = (SwitchPreferenceCompat) findPreference("enable_landscape_notification");
            if (preference != null) {
                NotificationOptions.setEnableLandscapeNotifications(preference.isChecked());
            }

            ListPreference listPreference = (ListPreference) findPreference("theme");
            if (listPreference != null) {
                String value = listPreference.getValue();
                if(value != null) NotificationOptions.setTheme(value);
            }

            Options.getWrite().apply();
        }

        private void loadSettings() {
            boolean isChecked;
            SwitchPreferenceCompat preference = (SwitchPreferenceCompat) findPreference("show");
            isChecked = NotificationOptions.isEnable();
            preference.setChecked(isChecked);
            preference.setOnPreferenceClickListener(this);
            // The dependent switches follow the stored "show" state from the start, not only after
            // a click.
            setSubOptionsEnabled(isChecked);

            preference = (SwitchPreferenceCompat) findPreference("show_on_lock_screen");
            if (preference != null) {
                preference.setChecked(NotificationOptions.isEnableOnLockScreen());
                preference.setOnPreferenceClickListener(this);
            }

            preference = (SwitchPreferenceCompat) findPreference("show_temperature_in_status_bar");
            if (preference != null) {
                preference.setChecked(NotificationOptions.isTemperatureEnabled());
                preference.setOnPreferenceClickListener(this);
            }

            preference = (SwitchPreferenceCompat) findPreference("show_forecast");
            if (preference != null) {
                preference.setChecked(NotificationOptions.isEnableForecast());
                preference.setOnPreferenceClickListener(this);
            }

            preference = (SwitchPreferenceCompat) findPreference("umbrella");
            if (preference != null) {
                preference.setChecked(NotificationOptions.isRainEnabled());
                preference.setOnPreferenceClickListener(this);
            }

            preference = (SwitchPreferenceCompat) findPreference("temperature_leap");
            if (preference != null) {
                preference.setChecked(NotificationOptions.isTemperatureLeapEnabled());
                preference.setOnPreferenceClickListener(this);
            }

            ListPreference listPreference = (ListPreference) findPreference("theme");
            if (listPreference != null) {
                listPreference.setValue(NotificationOptions.getTheme());
                listPreference.setOnPreferenceChangeListener(this);
                // The summary shows the entry title matching the loaded value.
                listPreference.setSummary(listPreference.getEntry());
            }

            preference = (SwitchPreferenceCompat) findPreference("enable_landscape_notification");
            if (preference != null) {
                preference.setChecked(NotificationOptions.isEnableLandscapeNotifications());
                preference.setOnPreferenceClickListener(this);
            }
        }

        /**
         * Three localized titles. ListPreference pairs entries with entry values by index, so this
         * order must match the theme list's values.
         */
        private CharSequence[] getThemeEntries() {
            return new CharSequence[] {
                LocaleManager.getString("Default"),
                LocaleManager.getString("Day"),
                LocaleManager.getString("Night")
            };
        }

        private void setupThemePreference() {
            ListPreference preference = (ListPreference) findPreference("theme");
            preference.setTitle(LocaleManager.getString("Theme"));
            preference.setEntries(getThemeEntries());
            preference.setDialogTitle(LocaleManager.getString("Theme"));
            // Entry values are not set here; only the titles, the dialog title and the default
            // value are.
            preference.setDefaultValue("default");
        }

        @Override
        public void onPause() {
            hasSettingsHost();
            super.onPause();
        }

        @Override
        public void onStart() {
            super.onStart();
            // The title is set on each start, since the activity's setUpContent leaves it unset.
            getActivity().setTitle(LocaleManager.getString("Notifications"));
            loadSettings();
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            if (preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) preference;
                // The value is set before the summary, so getEntry and the save that follows
                // already see the new theme. Returning true also lets the list record the value
                // itself.
                listPreference.setValue((String) newValue);
                listPreference.setSummary(listPreference.getEntry());
                hasSettingsHost();
            }
            return true;
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            String key = preference.getKey();
            if("show".equalsIgnoreCase(key)) {
                // The switch has already toggled when its click listener fires, so isChecked is
                // the new state. For example, turning "show" off disables the three dependent
                // switches at once.
                boolean isChecked = ((SwitchPreferenceCompat) preference).isChecked();
                setSubOptionsEnabled(isChecked);
            }
            // Every click saves all values, so each toggle is stored at once rather than only on
            // pause.
            hasSettingsHost();
            return true;
        }
    }
}
