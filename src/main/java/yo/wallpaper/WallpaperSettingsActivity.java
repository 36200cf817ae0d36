/*
 * Hosts the wallpaper preference screen. The activity wraps a SettingsFragment that, once the
 * host's work finishes, titles and prunes the preferences and loads their values from
 * WallpaperLandscape and InspectorSettings, then writes them back in onPause. Tapping the
 * landscape entry opens the landscape organizer for result with request code 1, and the activity
 * receives the chosen id in onLandscapeResult. A plain id is saved at once and the fragment
 * reloaded; a content: URI is first imported behind a progress dialog, and the resulting URI is
 * saved when the import finishes. Choosing set_as_wallpaper finishes the activity with result code
 * 7.
 */
package yo.wallpaper;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;
import androidx.preference.TwoStatePreference;

import app.core.DebugLog;
import app.core.SystemContext;

import app.ui.base.BaseActivity;
import app.ui.base.DeviceDpi;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.file.FileUtil;
import rs.lib.mp.locale.LocaleManager;
import rs.lib.mp.task.Task2;

import rs.lib.util.CoreUtils;

import yo.app.R;
import yo.host.YoHost;
import yo.host.RandomLocationController;
import yo.host.migration2.HostConfig;
import yo.host.ui.landscape.LandscapeOrganizerActivity;
import yo.host.ui.landscape.actionmode3.LandscapeImportTask;
import yo.host.ui.options.AboutActivity;
import yo.host.ui.options.SoundPreference;
import yo.host.ui.options.SettingsPreferenceFragment;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.lib.gl.stage.landscape.LandscapeManifestLoadTask;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.repository.Options;
import yo.wallpaper.model.settings.WallpaperLandscape;
import yo.wallpaper.model.settings.InspectorSettings;

public class WallpaperSettingsActivity extends BaseActivity<WallpaperSettingsActivity.SettingsFragment> {

	/**
	 * Set while the import progress dialog is showing; loadContent and handleBackPressInternal use
	 * it as the flag that stops a second dialog from opening and a closed one from being cancelled
	 * again.
	 */
	private ProgressDialog progressDialog;
	/**
	 * The import started by applyLandscapeId; finishListener reads its result URI.
	 */
	private LandscapeImportTask landscapeTask;
	
	public WallpaperSettingsActivity() {
		// Passes the host's load requester and android.R.id.content as the container id to the
		// base activity.
		super(YoHost.getInstance().loadRequester, android.R.id.content);
	}

	/**
	 * Closes the import dialog if one is open; finishListener posts this through the SystemContext
	 * handler.
	 */
	private void handleBackPressInternal() {
		if (progressDialog == null) {
			return;
		}
		progressDialog.cancel();
		progressDialog = null;
	}

	private void loadContent() {
		if (progressDialog != null) {
			return;
		}
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(LocaleManager.getString("Please wait..."));
		// The dialog cannot be cancelled by the user, so only handleBackPressInternal closes it.
		progressDialog.setCancelable(false);
		progressDialog.setIndeterminate(true);
		progressDialog.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results that arrive before the base activity is ready are dropped.
		if (!isReady()) return;
		switch (requestCode) {
		// Request code 1 is the one openLandscapeOrganizer uses.
		case 1:
			onLandscapeResult(resultCode, data);
		}
	}

	@Override
	protected void setUpContent(Bundle savedInstanceState) {
		// Volume keys adjust the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		setTitle(LocaleManager.getString("Wallpaper"));
	}

	@Override
	protected SettingsFragment createFragment(Bundle savedInstanceState) {
		return new SettingsFragment();
	}
	
	public static class SettingsFragment extends SettingsPreferenceFragment {

		/**
		 * The running manifest load. While it is set, loadSettings starts no other load, and
		 * onDestroyView cancels it.
		 */
		private Task2 manifestTask;
		/**
		 * Read from the launching intent's inApp extra. When true, vote and about are removed and
		 * set_as_wallpaper stays; when false, set_as_wallpaper is removed.
		 */
		private boolean inApp;
		/**
		 * Set only after loadSettings passes the home-location check, so onPause never saves
		 * switches that were never filled from stored values.
		 */
		private boolean settingsChanged;
		/**
		 * Remembers the landscape shown and whether it came from the home fallback;
		 * openLandscapeOrganizer preselects it only when it is not the fallback.
		 */
		private LandscapeSelection landscapeSelection;

		private void saveSettings() {
			TwoStatePreference checkPreference;
			// The casts assume these keys exist in wallpaper_settings. Only full_screen is
			// null-checked, because initPreferences may remove it.
			checkPreference = (SwitchPreferenceCompat) findPreference("enable_animations");
			WallpaperLandscape.setDynamic(checkPreference.isChecked());
			checkPreference = (SwitchPreferenceCompat) findPreference("parallax_effect");
			WallpaperLandscape.setParallaxEnabled(checkPreference.isChecked());
			checkPreference = (SwitchPreferenceCompat) findPreference("darkGlass");
			WallpaperLandscape.setDarkGlass(checkPreference.isChecked());
			checkPreference = (SwitchPreferenceCompat) findPreference("centered");
			WallpaperLandscape.setCentered(checkPreference.isChecked());
			checkPreference = (SwitchPreferenceCompat) findPreference("full_screen");
			if (checkPreference != null) {
				// full_screen is stored inverted: checked means shift disabled.
				WallpaperLandscape.setShiftEnabled(!checkPreference.isChecked());
			}
			checkPreference = (SwitchPreferenceCompat) findPreference("show_weather");
			InspectorSettings.setVisible(checkPreference.isChecked());
			SoundPreference soundPreference = (SoundPreference)findPreference("sound");
			int level = soundPreference.getVolume();
			// The preference holds a 0 to 100 integer, so 75 is saved as 0.75f.
			float volume = (float)level / 100f;
			WallpaperLandscape.setVolume(volume);
			soundPreference.isChecked();
			Options.getWrite().apply();
		}

		private void loadSettings() {
			SwitchPreferenceCompat checkPreference = (SwitchPreferenceCompat) findPreference("enable_animations");
			checkPreference.setChecked(WallpaperLandscape.isDynamic());

			boolean isDefault = false;
			String landscapeId = null;
			final Preference landscapePreference = findPreference("landscape");
			String defaultLocationId = YoHost.getInstance().getModel().getLocationManager().resolveId("#home");
			// Without a known home location the rest of the screen keeps its layout values, and
			// the landscape summary and selection stay unset; onPause then saves nothing.
			if (LocationInfoCollection.geti().get(defaultLocationId) == null) {
				return;
			}
			settingsChanged = true;

			RandomLocationController rd = YoHost.getInstance().getShortcutManager();
			// resolveRandomId maps the stored wallpaper landscape id. A null result falls back to
			// the home location's landscape, which is marked as the default.
			landscapeId = rd.resolveRandomId(WallpaperLandscape.getLandscapeId());
			if (landscapeId == null)  {
				landscapeId = rd.findLandscapeId("#home");
				isDefault = true;
			}

			LandscapeInfo landscapeInfo = null;
			if(landscapeId != null) {
				landscapeInfo = LandscapeInfoCollection.geti().get(landscapeId);
			}
			landscapeSelection = new LandscapeSelection(landscapeId, isDefault);
			String landscapeName = "Default";
			// With a manifest, the summary is the localized name, plus " (Default)" for the
			// fallback. Without one, it is "Default" for the fallback and empty otherwise.
			if (landscapeInfo != null && landscapeInfo.hasManifest()) {
				landscapeName = LocaleManager.getString(landscapeInfo.getManifest().getName());
				if (isDefault) landscapeName += " (" + LocaleManager.getString("Default") + ")"; 
			}
			else {
				landscapeName = isDefault ? landscapeName : "";
				if (landscapeId != null) {
					// A remote id without a manifest starts a manifest load. On success
					// manifestListener calls loadSettings again, and that call can find the
					// manifest. If a load is already running, the summary and the switches below
					// are not refreshed this time.
					if (landscapeId.startsWith("http") || landscapeId.startsWith("https")) {
						// a manifest load is already running
						if (manifestTask != null) {
							return;
						}
						LandscapeManifestLoadTask t = new LandscapeManifestLoadTask(landscapeId);
						t.onFinishSignal.add(manifestListener);
						manifestTask = t;
						t.start();
					}
				}
			}
			landscapePreference.setSummary(landscapeName);

			checkPreference = (SwitchPreferenceCompat) findPreference("parallax_effect");
			checkPreference.setChecked(WallpaperLandscape.isParallaxEnabled());
			checkPreference = (SwitchPreferenceCompat) findPreference("darkGlass");
			checkPreference.setChecked(WallpaperLandscape.isDarkGlass());
			checkPreference = (SwitchPreferenceCompat) findPreference("centered");
			checkPreference.setChecked(WallpaperLandscape.isCentered());
			checkPreference = (SwitchPreferenceCompat) findPreference("full_screen");
			if (checkPreference != null) {
				checkPreference.setChecked(!WallpaperLandscape.isShiftEnabled());
			}
			SoundPreference soundPreference = (SoundPreference)findPreference("sound");
			// Converts the stored float back to the 0 to 100 scale by truncation, so 0.333f
			// becomes 33.
			int volume = (int)(WallpaperLandscape.getVolume() * 100);
			soundPreference.setVolume(volume);
			checkPreference = (SwitchPreferenceCompat) findPreference("show_weather");
			checkPreference.setChecked(InspectorSettings.isVisible());
		}

		private Listener manifestListener = new Listener<Event>() {
			@Override
			public void onEvent(Event e) {
				// The task is kept in a local variable so its result can still be checked after
				// the field is cleared. The field is cleared first so the loadSettings call below
				// is not blocked by its running-load check.
				Task2 task = manifestTask;
				manifestTask.onFinishSignal.remove(this);
				manifestTask = null;
				if (!task.isSuccess()) {
					return;
				}
				
				loadSettings();
			}
		};

		private void initPreferences() {
			PreferenceScreen screen = (PreferenceScreen)findPreference("root");
			Preference pref;
			pref = findPreference("set_as_wallpaper");
			pref.setTitle(LocaleManager.getString("Set As Wallpaper"));
			if (!inApp) {
				screen.removePreference(pref);
			}
			pref = findPreference("vote");
			pref.setTitle(LocaleManager.getString("Vote!"));
			pref.setSummary(LocaleManager.getString("Vote for YoWindow, thank you") + " :)");
			pref.setOnPreferenceClickListener(this);
			if (inApp || HostConfig.useMainWebsite)	{
				screen.removePreference(pref);
			}
			pref = findPreference("about");
			pref.setTitle(LocaleManager.getString("About"));
			pref.setOnPreferenceClickListener(this);
			if (inApp) {
				screen.removePreference(pref);
			}
			pref = findPreference("landscape");
			pref.setTitle(LocaleManager.getString("Landscape"));
			pref.setOnPreferenceClickListener(this);
			
			pref = (Preference)findPreference("enable_animations");
			pref.setTitle(LocaleManager.getString("Enable animations"));
			pref.setSummary(LocaleManager.getString("No animation - almost no battery power consumed."));
			pref.setOnPreferenceClickListener(this);
			pref = findPreference("parallax_effect");
			pref.setTitle(LocaleManager.getString("Parallax effect"));
			pref.setSummary(LocaleManager.getString("An illusion of 3D space when you tilt the device"));
			pref = findPreference("darkGlass");
			pref.setTitle(LocaleManager.getString("Dark glass"));
			pref.setSummary(LocaleManager.getString("App icons are easy to see"));
			pref = findPreference("centered");
			pref.setTitle(LocaleManager.getString("Centered"));
			pref = findPreference("full_screen");
			pref.setTitle(LocaleManager.getString("Full Screen"));
			// full_screen is removed when DeviceDpi reports -1, which is why saveSettings and
			// loadSettings null-check it.
			if (DeviceDpi.getInstance().getDpi() == -1) {
				screen.removePreference(pref);
			}
			pref = (Preference)findPreference("sound");
			if (pref != null) {
				pref.setTitle(LocaleManager.getString("Sound"));
			}
			pref = findPreference("show_weather");
			pref.setTitle(LocaleManager.getString("Show weather"));

		}

		@Override
		public void onDestroyView() {
			// A running manifest load is cancelled along with the view, since a successful finish
			// would call loadSettings.
			if (manifestTask != null)	{
				manifestTask.cancel();
			}
			super.onDestroyView();
		}
		
		private static class LandscapeSelection {
			public String landscapeId;
			public boolean isDefault;
			public LandscapeSelection(String landscapeId, boolean isDefault) {
				this.landscapeId = landscapeId;
				this.isDefault = isDefault;
			}
		}

		private void refreshSettings() {
			loadSettings();
		}

		private void openLandscapeOrganizer() {
			Intent intent = new Intent();
			String defaultLocationId = YoHost.getInstance().getModel().getLocationManager().resolveId("#home");
			// The organizer gets both the symbolic "#home" id and its resolved location id.
			intent.putExtra("locationId", "#home");
			intent.putExtra("resolvedLocationId", defaultLocationId);
			intent.putExtra("openEnabled", true);
			intent.putExtra("extra_show_default_landscape", true);
			intent.putExtra("extra_landscape_selection_mode", true);
			if (landscapeSelection != null && !landscapeSelection.isDefault) {
				intent.putExtra("selectedLandscapeId", landscapeSelection.landscapeId);
			}
			
			intent.setClass(getActivity(), LandscapeOrganizerActivity.class);
			// Started through the activity, so the result reaches the activity's onActivityResult
			// with code 1, not this fragment.
			getActivity().startActivityForResult(intent, 1);
		}

		@Override
		public void onPause() {
			if (settingsChanged) {
				saveSettings();
			}
			super.onPause();
		}

		@Override
		public void onResume() {
			super.onResume();
			// set_as_wallpaper is absent when not inApp, hence the null check; its click listener
			// is attached here rather than in initPreferences.
			Preference pref = findPreference("set_as_wallpaper");
			if (pref != null)	{
				pref.setOnPreferenceClickListener(this);
			}
		}
		
		@Override
		public void onStart() {
			DebugLog.logInfo("WallpaperSettingsActivity.onStart()");
			super.onStart();
			YoHost host = YoHost.getInstance();
			// Reloads values each time the fragment starts, after the host's pending work, so
			// values saved while the organizer was open show on return.
			host.whenWorkFinished(() -> {refreshSettings();});
		}
		
		@Override
		protected void setupPreferences(Bundle savedInstanceState) {
			addPreferencesFromResource(R.xml.wallpaper_settings);
			Intent intent = getActivity().getIntent();
			inApp = intent.getBooleanExtra("inApp", false);
			YoHost host = YoHost.getInstance();
			// Titles, summaries and removals also wait until the host's pending work has finished.
			host.whenWorkFinished(() -> {initPreferences();});
		}

		@Override
		public boolean onPreferenceClick(Preference pref){
			String key = pref.getKey();
			// Opens the purchase URL. If no activity can handle it, a fixed store URL is tried; if
			// that also fails, the first exception is logged.
			if ("vote".equalsIgnoreCase(key)) {
				String url = HostConfig.getPurchaseUrl();
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				try {
					startActivity(intent);
				}
				catch(ActivityNotFoundException e) {
					intent = new Intent(Intent.ACTION_VIEW);
					url = "https://play.google.com/store/apps/details?id=yo.app&referrer=utm_source%3Dskyview_free";
					intent.setData(Uri.parse(url));
					try {
						startActivity(intent);
					}
					catch(ActivityNotFoundException e2) {
						DebugLog.logThrowable(e);
					}
				}
			}
			else if ("about".equalsIgnoreCase(key)) {
				Intent intent = new Intent(getActivity(), AboutActivity.class);
				intent.setFlags(intent.getFlags()|Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
			else if("landscape".equalsIgnoreCase(key)) {
				openLandscapeOrganizer();
			}
			// This is a separate if, not part of the chain above, and it is the only branch that
			// reports the click as handled. The launcher receives result code 7.
			if ("set_as_wallpaper".equalsIgnoreCase(key)) {
				getActivity().setResult(7);
				getActivity().finish();
				return true;
			}
			return false;
		}
	}
	
	public void onLandscapeResult(int resultCode, Intent intent) {
		if (intent == null) {
			DebugLog.logSevere("onLandscapeOrganizerFinish(), intent is null, skipped");
			return;
		}
		switch(resultCode) {
		// Only RESULT_OK applies a landscape; other result codes are ignored.
		case Activity.RESULT_OK:
			String landscapeId = intent.getStringExtra("selectedLandscapeId");
			applyLandscapeId(landscapeId);
			break;
		}
	}
	
	final Listener finishListener = new Listener<Event>() {
		@Override
		public void onEvent(Event e) {
			if (landscapeTask == null) return;
			landscapeTask.onFinishSignal.remove(this);
			Uri uri = landscapeTask.getResultUri();
			// A null URI means no imported landscape, so the dialog is closed and nothing is
			// saved. Both branches post to the handler.
			if (uri != null) {
				SystemContext.getInstance().getHandler().post(() -> {
					handleBackPressInternal();
					saveLandscapeId(uri.toString());
				});
			} else {
				SystemContext.getInstance().getHandler().post(() -> handleBackPressInternal());
			}
		}
	};
		
	private void saveLandscapeId(String landscapeId) {
		// Skips writing when the id is unchanged. Otherwise the options are invalidated and then
		// applied.
		if (CoreUtils.areEqual(WallpaperLandscape.getLandscapeId(), landscapeId)) return;
		WallpaperLandscape.setLandscapeId(landscapeId);
		Options.getWrite().invalidate();
		Options.getWrite().apply();
	}
	
	private void applyLandscapeId(String landscapeId) {
		// Content URIs are imported first, and the id saved is the import's result URI; only this
		// path skips the immediate fragment reload.
		if (FileUtil.hasScheme(landscapeId) && landscapeId.startsWith("content:")) {
			landscapeTask = new LandscapeImportTask(Uri.parse(landscapeId));
			landscapeTask.onFinishSignal.add(finishListener);
			loadContent();
			landscapeTask.start();
			return;
		}
		saveLandscapeId(landscapeId);
		
		SettingsFragment fragment = getCurrentFragment();
		fragment.loadSettings();
	}

}
