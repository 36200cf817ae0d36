/*
 * Runs the main settings screen: an activity that sets its title and volume-key stream, plus a
 * preference fragment inflated from an XML resource. setupPreferences sets localized titles once.
 * Each onResume reattaches click listeners and decides which entries are enabled from remote
 * config, store type, subscription state and the debug flag, then loads stored values into the
 * switches and sound slider. onPause writes those values back. A click either opens a sub-settings
 * activity or finishes this activity with a result code for its caller, and results coming back
 * from the advanced and wallpaper screens can be passed outward the same way.
 */
package yo.host.ui.options;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;

import app.main.SummaryProvider;
import app.ui.base.BaseActivity;
import app.core.DebugLog;
import rs.lib.core.Debug2;
import rs.lib.mp.locale.LocaleManager;
import yo.activity.subscription.Subscription;
import yo.activity.subscription.SubscriptionManager;
import yo.app.R;
import yo.host.YoHost;
import yo.host.migration2.HostConfig;
import yo.host.migration2.StoreSettings;
import yo.host.options.GeneralOptions;
import yo.host.options.LocationIdStore;
import yo.host.options.SoundOptions;
import yo.host.remoteconfig.RemoteConfigController;
import yo.host.ui.alarm.AlarmListActivity;
import yo.lib.model.repository.Options;
import yo.wallpaper.WallpaperSettingsActivityForApp;

public class SettingsActivity extends BaseActivity {

	/**
	 * The base activity receives the host's load requester and android.R.id.content as the
	 * container id.
	 */
	public SettingsActivity() {
		super(YoHost.getInstance().loadRequester, android.R.id.content);
	}

	@Override
	protected void setUpContent(Bundle savedInstanceState) {
		String title = LocaleManager.getString("Options");
		// Only when the lookup yields exactly "Options" is the literal "Settings" used; any other
		// localized value is kept as the title.
		if (title.equals("Options")) {
			title = "Settings";
		}
		setTitle(title);

		// While this screen is in front, the hardware volume keys adjust STREAM_MUSIC instead of
		// the default stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	@Override
	protected Fragment createFragment(Bundle savedInstanceState) {
		return new PreferencesFragment();
	}

	public static class PreferencesFragment extends SettingsPreferenceFragment {

		public PreferencesFragment() {
			// Required empty constructor
		}

		@Override
		public void onPause() {
			super.onPause();
			// Saving on every pause stores the switch and slider values whenever the user leaves,
			// including when a sub-screen opens, and stops any sound preview that is still
			// playing.
			saveSettings();
		}

		@Override
		public void onResume() {
			// This runs on every return to the screen, so enabled states always reflect the
			// current remote config, subscription and debug state; setting a listener again
			// replaces the old one.
			super.onResume();
			RemoteConfigController remoteConfig = YoHost.getInstance().getAppSettings();
			PreferenceScreen root = (PreferenceScreen) findPreference("root");
			Preference download_new_version = findPreference("download_new_version");
			DebugLog.logInfo("SettingsActivity.onResume(), remoteConfig.isNewReleaseAvailable()=" + remoteConfig.isReleaseUpdateAvailable() + ", release_version_code=" + remoteConfig.getConfigLong("release_version_code"));
			// The update entry is clickable only when remote config reports a newer release and
			// the store is not the excluded store type; in every other case it is disabled.
			if (remoteConfig.isReleaseUpdateAvailable() && (StoreSettings.store != HostConfig.StoreType.HUAWEI)) {
				download_new_version.setOnPreferenceClickListener(this);
			} else {
				if (download_new_version != null) {
					download_new_version.setEnabled(false);
				}
			}

			Preference get_full_version = findPreference("get_full_version");
			if (YoHost.getInstance().getModel().getSubscription().isActive()) {
				get_full_version.setOnPreferenceClickListener(this);
			} else {
				if (get_full_version != null) get_full_version.setEnabled(false);
			}

			Subscription sub = SubscriptionManager.getCurrentSubscription();
			// With isPremium true and no current subscription, "subscriptions" is enabled and
			// "subscription_settings" is not; with a current subscription it is the other way
			// round. When not premium, both are disabled, so at most one of the two is ever
			// enabled.
			boolean isPremium = YoHost.getInstance().getModel().getSubscription().isPremium();
			boolean isDebug = Debug2.enabled;
			
			// Premium state disables get_full_version whatever the branch above decided.
			if (isPremium) {
				get_full_version.setEnabled(false);
			}
			
			Preference subscriptions = findPreference("subscriptions");
			subscriptions.setOnPreferenceClickListener(this);
			subscriptions.setEnabled(isPremium && sub == null);

			Preference subscriptionSettings = findPreference("subscription_settings");
			subscriptionSettings.setOnPreferenceClickListener(this);
			subscriptionSettings.setEnabled(isPremium && sub != null);

			findPreference("units").setOnPreferenceClickListener(this);
			// The summary is rebuilt on each resume, so a unit change made in
			// UnitsSettingsActivity shows up on return.
			findPreference("units").setSummary(SummaryProvider.getSummary());
			findPreference("notification").setOnPreferenceClickListener(this);
			Preference alarmClockPreference = findPreference("alarm_clock");
			if (alarmClockPreference != null) {
				alarmClockPreference.setOnPreferenceClickListener(this);
			}

			findPreference("full_screen");

			PreferenceCategory androidSection = (PreferenceCategory) root.findPreference("android");

			Preference wallpaper = findPreference("wallpaper");

			if (wallpaper != null) {
				// For this store type the wallpaper entry stays visible but disabled and gets no
				// listener.
				if (StoreSettings.store == HostConfig.StoreType.AMAZON) {
					wallpaper.setEnabled(false);
				} else {
					wallpaper.setOnPreferenceClickListener(this);
				}
			}

			Preference advanced = findPreference("advanced");
			advanced.setOnPreferenceClickListener(this);

			PreferenceCategory more = (PreferenceCategory) findPreference("more");
			// The debug preference is looked up from root once, cached in a field and reused on
			// later resumes; its enabled flag follows LocationIdStore.isDebugEnabled().
			if (debugPreference == null) {
				debugPreference = root.findPreference("debug");
			}
			Preference debug = debugPreference;
			debug.setOnPreferenceClickListener(this);
			debug.setEnabled(LocationIdStore.isDebugEnabled());

			Preference about = findPreference("about");
			about.setOnPreferenceClickListener(this);
			Preference rate = findPreference("rate");
			rate.setOnPreferenceClickListener(this);

			Preference widgetPreference = findPreference("widgets");
			widgetPreference.setOnPreferenceClickListener(this);

			Preference weatherPreference = findPreference("weather");
			weatherPreference.setOnPreferenceClickListener(this);

			// Loading runs last, so the switches and slider show the stored values each time the
			// screen resumes.
			loadSettings();
		}

		@Override
		protected void setupPreferences(Bundle savedInstanceState) {
			// Every key looked up below except full_screen must exist in R.xml.settings, because
			// the lookup result is used without a null check.
			addPreferencesFromResource(R.xml.settings);
			PreferenceScreen root = (PreferenceScreen) findPreference("root");
			Preference version = findPreference("download_new_version");
			version.setTitle(LocaleManager.getString("Download new version!"));
			version.setSummary(LocaleManager.getString("You need to update YoWindow"));
			Preference getFullVersion = findPreference("get_full_version");
			getFullVersion.setTitle(LocaleManager.getString("Get Full Version"));
			// The two localized phrases are joined with ". " and a final period, and the joined
			// text is then passed through getString again.
			getFullVersion.setSummary(LocaleManager.getString(LocaleManager.getString("No ads") + ". " + LocaleManager.getString("Remove limitations") + "."));


			findPreference("units").setTitle(LocaleManager.getString("Units"));

			Preference notification = findPreference("notification");
			notification.setTitle(LocaleManager.getString("Notifications"));
			notification.setSummary(LocaleManager.getString("Temperature in Status Bar"));
			Preference alarmClock = findPreference("alarm_clock");
			alarmClock.setTitle(LocaleManager.getString("Alarm Clock"));
			alarmClock.setSummary(LocaleManager.getString("Wake up with YoWindow"));
			findPreference("sound").setTitle(LocaleManager.getString("Sound"));
			findPreference("view").setTitle(LocaleManager.getString("View"));
			Preference parallaxEffect = findPreference("parallax_effect");
			parallaxEffect.setTitle(LocaleManager.getString("Parallax effect"));
			parallaxEffect.setSummary(LocaleManager.getString("An illusion of 3D space when you tilt the device"));
			Preference show_landscape_in_full_screen_mode = findPreference("full_screen");
			if (show_landscape_in_full_screen_mode != null) {
				show_landscape_in_full_screen_mode.setTitle(LocaleManager.getString("Full Screen"));
			}

			Preference wallpaper = findPreference("wallpaper");
			// Only "Wallpaper" is localized; the "Android " prefix stays literal.
			wallpaper.setTitle("Android " + LocaleManager.getString("Wallpaper"));

			Preference more = findPreference("more");
			more.setTitle(LocaleManager.getString("More"));

			Preference advanced = findPreference("advanced");
			advanced.setTitle(LocaleManager.getString("Advanced"));

			Preference about = findPreference("about");
			about.setTitle(LocaleManager.getString("About"));

			Preference rate = findPreference("rate");
			rate.setTitle(LocaleManager.getString("Rate YoWindow"));

			Preference widgetsPreference = findPreference("widgets");
			widgetsPreference.setTitle(LocaleManager.getString("Widgets"));

			Preference weatherPreference = findPreference("weather");
			weatherPreference.setTitle(LocaleManager.getString("Weather"));

			Preference subscriptionPreference = findPreference("subscription_settings");
			subscriptionPreference.setTitle(LocaleManager.getString("Subscription"));

		}

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			// A result that arrives before the host activity is ready is ignored.
			if (!((BaseActivity) getActivity()).isReady()) {
				return;
			}
        	
        	// Request code 1 comes from the AdvancedActivity launch and 3 from the wallpaper
        	// launch in onPreferenceClick. Result codes 5 and 8 (advanced) and 7 (wallpaper) are
        	// passed on unchanged to this activity's caller, and this activity then finishes; any
        	// other code leaves the screen open.
        	switch (requestCode) {
        		// "AdvancedActivity" activity
        		case 1:
        			switch (resultCode) {
        				case 5:
        				case 8:
        					getActivity().setResult(resultCode);
        					getActivity().finish();
        					break;
        			}
        			break;
        		
        		// "WallpaperSettingsActivityForApp" activity
        		case 3:
    				if (resultCode == 7) {
    					getActivity().setResult(resultCode);
    					getActivity().finish();
    				}
    				break;
        	}
		}

		/**
		 * Filled on the first onResume and reused on later ones.
		 */
		private Preference debugPreference;

		@Override
		public boolean onPreferenceClick(Preference preference) {
			// Keys are matched ignoring case. The method returns true for every key handled here
			// and false for any other key. Four entries open nothing: download_new_version,
			// get_full_version and subscriptions, and rate finish this activity with result codes
			// 9, 1, 1 and 10, so the launching activity acts on them.
			String key = preference.getKey();

			if ("download_new_version".equalsIgnoreCase(key)) {
				getActivity().setResult(9);
				getActivity().finish();
			} else if ("get_full_version".equalsIgnoreCase(key)) {
				getActivity().setResult(1);
				getActivity().finish();
			} else if ("subscriptions".equalsIgnoreCase(key)) {
				getActivity().setResult(1);
				getActivity().finish();
			} else if ("subscription_settings".equalsIgnoreCase(key)) {
				Intent intent = SubscriptionManager.createManageIntent(getActivity());
				startActivity(intent);
			} else if ("units".equalsIgnoreCase(key)) {
				Intent intent = new Intent(getActivity(), UnitsSettingsActivity.class);
				// FLAG_ACTIVITY_CLEAR_TOP is OR-ed into the existing flags. If the target activity
				// is already in the task, the activities above it are cleared instead of a second
				// copy being stacked.
				intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			} else if ("notification".equalsIgnoreCase(key)) {
				Intent intent = new Intent(getActivity(), NotificationSettingsActivity.class);
				intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			} else if ("alarm_clock".equalsIgnoreCase(key)) {
				AlarmListActivity.start(getActivity());
			} else if ("wallpaper".equalsIgnoreCase(key)) {
				Intent intent = new Intent(getActivity(), WallpaperSettingsActivityForApp.class);
				// The "inApp" extra is set to true. Request code 3 sends the result back to
				// onActivityResult, where code 7 is passed on.
				intent.putExtra("inApp", true);
				intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivityForResult(intent, 3);
			} else if ("widgets".equalsIgnoreCase(key)) {
				Intent intent = new Intent(getActivity(), WidgetSettingsActivity.class);
				startActivity(intent);
			} else if ("debug".equalsIgnoreCase(key)) {
				Intent intent = new Intent(getActivity(), DebugSettingsActivity.class);
				intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			} else if ("about".equalsIgnoreCase(key)) {
				Intent intent = new Intent(getActivity(), AboutActivity.class);
				intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			} else if ("rate".equalsIgnoreCase(key)) {
				getActivity().setResult(10);
				getActivity().finish();
			} else if ("advanced".equalsIgnoreCase(key)) {
				Intent intent = new Intent(getActivity(), AdvancedActivity.class);
				intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// Request code 1 sends this screen's result to the first case in onActivityResult.
				startActivityForResult(intent, 1);
			} else if ("weather".equalsIgnoreCase(key)) {
				Intent intent = new Intent(getActivity(), WeatherSettingsActivity.class);
				intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			} else {
				return false;
			}
			return true;
		}

		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			// Every change is accepted with no side effect; the values are read back from the
			// widgets in saveSettings on pause.
			return true;
		}

		private void saveSettings() {
			// VIEW category
			SwitchPreferenceCompat parallaxEffect = (SwitchPreferenceCompat) findPreference("parallax_effect");
			// Switch states are written to GeneralOptions. The full_screen switch may be absent
			// from the inflated screen, so it is null-checked here and in loadSettings.
			GeneralOptions.setParallaxEnabled(parallaxEffect.isChecked());
			SwitchPreferenceCompat show_landscape_in_full_screen_mode = (SwitchPreferenceCompat) findPreference("full_screen");
			if (show_landscape_in_full_screen_mode != null) {
				GeneralOptions.setImmersiveMode(show_landscape_in_full_screen_mode.isChecked());
			}

			// SOUND category
			SoundPreference sound = (SoundPreference)findPreference("sound");
			// Slider progress is divided by 100 to get a volume fraction, e.g. progress 60 becomes
			// 0.6f. stopSound then releases the preview audio.
			SoundOptions.setVolume(sound.getProgress() / 100f);
			sound.stopSound();

			// This is called after both categories are written, so one apply covers the parallax,
			// immersive and volume changes.
			Options.getWrite().apply();
		}

		private void loadSettings() {
			// VIEW category
			SwitchPreferenceCompat parallaxEffect = (SwitchPreferenceCompat) findPreference("parallax_effect");
			parallaxEffect.setChecked(GeneralOptions.isParallaxEnabled());
			SwitchPreferenceCompat show_landscape_in_full_screen_mode =(SwitchPreferenceCompat) findPreference("full_screen");
			if (show_landscape_in_full_screen_mode != null) {
				show_landscape_in_full_screen_mode.setChecked(GeneralOptions.isImmersiveMode());
			}

			// SOUND category
			SoundPreference soundPreference = (SoundPreference)findPreference("sound");
			// This is the reverse of the save mapping: volume 0.6f becomes progress 60. The int
			// cast truncates, so 0.555f becomes 55.
			soundPreference.setSavedProgress((int)(SoundOptions.getVolume() * 100f));
		}
	}
}
