/*
 * Hosts the Advanced preference screen. The activity only sets the title and supplies
 * AdvancedSettingsFragment, which builds switches from an XML resource and labels them with
 * localized strings. onStart copies stored options into the switches and decides which ones are
 * editable, based on the subscription state and remote config. onPause copies every switch back
 * and applies the options write. Tapping the report or advertising entries ends the activity with
 * a result code for the caller.
 */
package yo.host.ui.options;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;

import app.ui.base.BaseActivity;

import rs.lib.mp.locale.LocaleManager;

import yo.app.R;
import yo.host.YoHost;
import yo.host.migration2.SubscriptionStatus;
import yo.host.options.GeneralOptions;
import yo.host.options.LocationIdStore;
import yo.host.remoteconfig.RemoteConfigController;
import yo.lib.model.repository.Options;

public class AdvancedActivity extends BaseActivity {
    public AdvancedActivity() {
        // The fragment is placed in the window's root content container.
        super(YoHost.getInstance().loadRequester, android.R.id.content);
    }

    @Override
    protected void setUpContent(Bundle savedInstanceState) {
        setTitle(LocaleManager.getString("Advanced"));
    }

    @Override
    protected Fragment createFragment(Bundle savedInstanceState) {
        return new AdvancedSettingsFragment();
    }

    public static class AdvancedSettingsFragment extends SettingsPreferenceFragment {
        @Override
        protected void setupPreferences(Bundle savedInstanceState) {
            // Only titles are set here. Checked states and enabled flags are filled in by
            // loadSettings on every start.
            addPreferencesFromResource(R.xml.advanced_settings);
            PreferenceScreen screen = (PreferenceScreen) findPreference("root");

            Preference preference = findPreference("fun");
            preference.setTitle(LocaleManager.getString("I want to have fun"));
            preference.setSummary(LocaleManager.getString("Enable surprises"));

            preference = findPreference("exit_confirmation");
            preference.setTitle(LocaleManager.getString("Exit confirmation"));

            preference = findPreference("no_ads_on_launch");
            preference.setTitle(LocaleManager.getString("Disable ads on app launch"));

            preference = findPreference("animate_photo_landscapes");
            preference.setTitle(LocaleManager.getString("Animate photo-landscapes"));

            preference = findPreference("advertising");
            preference.setTitle(LocaleManager.getString("Advertising"));

            preference = findPreference("send_report");
            preference.setTitle(LocaleManager.getString("Send report"));

        }

        /**
         * Writes every switch back to its store, including tomorrow_visible, then applies the
         * options write once so all changes are committed together. Because onPause calls it,
         * anything toggled is saved when the screen leaves the foreground.
         */
        private void hasSettingsHost() {
            SwitchPreferenceCompat preference;

            preference = (SwitchPreferenceCompat) findPreference("fun");
            GeneralOptions.setFunEnabled(preference.isChecked());

            preference = (SwitchPreferenceCompat) findPreference("exit_confirmation");
            GeneralOptions.setShowExitConfirmation(preference.isChecked());

            preference = (SwitchPreferenceCompat) findPreference("no_ads_on_launch");
            GeneralOptions.setSkipPsi(preference.isChecked());

            preference = (SwitchPreferenceCompat) findPreference("animate_photo_landscapes");
            GeneralOptions.setAnimatePhotoLandscapes(preference.isChecked());

            preference = (SwitchPreferenceCompat) findPreference("tomorrow_visible");
            LocationIdStore.setTomorrowVisible(preference.isChecked());
            Options.getWrite().apply();
        }

        private void loadSettings() {
            SubscriptionStatus subscriptionStatus = YoHost.getInstance().getModel().getSubscription();
            RemoteConfigController remoteConfigController = YoHost.getInstance().getAppSettings();

            SwitchPreferenceCompat preference;

            preference = (SwitchPreferenceCompat) findPreference("fun");
            preference.setChecked(GeneralOptions.isFunEnabled());

            preference = (SwitchPreferenceCompat) findPreference("exit_confirmation");
            preference.setChecked(GeneralOptions.isShowExitConfirmation());
            // Exit confirmation can be changed only while the subscription is inactive; otherwise
            // the switch shows its value but is locked.
            if (!subscriptionStatus.isInactive()) preference.setEnabled(false);

            preference = (SwitchPreferenceCompat) findPreference("no_ads_on_launch");
            preference.setChecked(GeneralOptions.isSkipPsi());
            // Locked if a subscription is active or remote config turns off the post-splash
            // interstitial. For example, an inactive subscription with the interstitial on leaves
            // the switch editable.
            if (!subscriptionStatus.isInactive() || !remoteConfigController.shouldShowPostSplashInterstitial()) {
                preference.setEnabled(false);
            }

            Preference preference2 = findPreference("advertising");
            // Clickable only when the subscription is inactive and the "support_gdpr" flag is
            // true. In every other case it is disabled and gets no listener.
            if (!(subscriptionStatus.isInactive() && remoteConfigController.getBoolean("support_gdpr"))) {
                preference2.setEnabled(false);
            } else {
                preference2.setOnPreferenceClickListener(this);
            }

            preference = (SwitchPreferenceCompat) findPreference("tomorrow_visible");
            boolean isVisible = LocationIdStore.isTomorrowVisible();
            preference.setChecked(isVisible);
            // Always editable, with no subscription or config check.
            preference.setEnabled(true);

            preference = (SwitchPreferenceCompat) findPreference("animate_photo_landscapes");
            preference.setChecked(GeneralOptions.isAnimatePhotoLandscapes());
            // Editable only while the "photo_landscape_magic_parallax" flag is on.
            if (!remoteConfigController.getBoolean("photo_landscape_magic_parallax")) {
                preference.setEnabled(false);
            }

            preference2 = findPreference("send_report");
            if(preference2 != null) {
                preference2.setOnPreferenceClickListener(this);
            }
        }

        @Override
        public void onPause() {
            hasSettingsHost();
            super.onPause();
        }

        @Override
        public void onStart() {
            super.onStart();
            // Runs after super.onStart, so each return to the screen shows the current stored
            // values and enable rules.
            loadSettings();
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // Accepts every change. Switch values are read only on pause, not here.
            return true;
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            String key = preference.getKey();
            // Keys are compared case-insensitively. send_report returns result 5 and advertising
            // returns result 8, and both finish the activity; any other key reports the click as
            // unhandled.
            if("send_report".equalsIgnoreCase(key)) {
                getActivity().setResult(5);
                getActivity().finish();
                return true;
            }
            if("advertising".equalsIgnoreCase(key)) {
                getActivity().setResult(8);
                getActivity().finish();
                return true;
            }
            return false;
        }
    }
}
