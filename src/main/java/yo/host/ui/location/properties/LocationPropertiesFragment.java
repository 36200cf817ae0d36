/*
 * Edits the properties of one location: its name, landscape, season override, weather providers
 * (through a child WeatherPropertiesFragment) and, for the home location, whether home follows the
 * device's current position. The location id and home flag come from the activity intent. Edits go
 * straight to LocationManager and LocationInfo objects, and updateViews rebuilds every control
 * after each change. Location search and the landscape organizer return through onActivityResult,
 * and permission requests return through PermissionUiController. On back or up, applyChanges
 * writes the season, applies the manager and finishes with a result intent that reports what
 * changed.
 */
package yo.host.ui.location.properties;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import app.core.DebugLog;
import app.core.SystemContext;
import app.util.DeviceUtils;
import app.util.SystemServices;
import app.server.config.ServerConfig;
import app.ui.base.BaseFragment;
import app.main.PermissionUiController;
import app.main.PermissionCallback;

import rs.lib.core.Debug2;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.locale.LocaleManager;
import rs.lib.mp.task.Task2;
import rs.lib.mp.time.DateUtil;

import yo.app.R;
import yo.host.LocationPermissions;
import yo.host.YoHost;
import yo.host.ui.landscape.LandscapeOrganizerActivity;
import yo.host.ui.location.organizer.LocationSearchActivity;
import yo.host.ui.weather.WeatherPropertiesFragment;
import yo.lib.android.view.YoSwitch;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.lib.gl.stage.landscape.LandscapeManifestLoadTask;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.LocationUtil;
import yo.lib.model.location.climate.SeasonMap;
import yo.lib.model.location.geo.GeoLocationInfo;

public class LocationPropertiesFragment extends BaseFragment {
	/**
	 * Checked in createContentView, which builds the weather section only while this is null.
	 */
	private Bundle savedState;
	private ViewGroup rootView;
	private String[] seasonNames;
	/**
	 * Set on any switch of location, but applyChanges reports it to the caller only when isHome is
	 * true.
	 */
	private boolean locationChanged;
	private YoSwitch useCurrentSwitch;
	private TextView landscapeNameView;

	@SuppressWarnings("FieldCanBeLocal")
	private View.OnClickListener landscapeClickListener = view -> openLandscapeOrganizer();
	/**
	 * Set by updateViews while paused, so the child fragment transaction waits until onResume runs
	 * it.
	 */
	private boolean needsWeatherReload;
	private boolean paused;
	private SwitchCompat seasonOverrideSwitch;
	private TextView seasonOverrideTitleView;
	private TextView seasonNameView;
	/**
	 * Set when this screen sends the user to system settings. It is saved in the instance state
	 * and consumed by the check posted in onResume.
	 */
	private boolean openedPermissionsSettings;
	private PermissionUiController permissionHelper;
	/**
	 * Non-null while a remote landscape manifest is loading. It blocks a second load and is
	 * cancelled in releaseContent.
	 */
	private Task2 manifestLoadTask;

	public LocationPropertiesFragment() {
		setLogTag("LocationPropertiesFragment");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Routes results by request code to the location or landscape handler.
		dispatchActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setMenuEnabled(true);
		// Released and set to null in releaseContent.
		permissionHelper = new PermissionUiController(this);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Forwarding here is what delivers the PermissionCallback that enableGeoLocation
		// registers.
		permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.location_properties_menu, menu);
		MenuItem renameItem = menu.findItem(R.id.action_rename);
		renameItem.setTitle(LocaleManager.getString("Rename"));
		// Rename is hidden when the location cannot be resolved. updateViews calls
		// invalidateOptionsMenu, so this visibility follows later changes.
		renameItem.setVisible(resolveLocationInfo() != null);
		MenuItem makeHomeItem = menu.findItem(R.id.action_make_home);
		makeHomeItem.setTitle(LocaleManager.getString("Set as Home"));
		// A location that is already home has nothing to make home.
		makeHomeItem.setVisible(!isHome);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// The up arrow is handled like back: the changes are applied and the activity finishes
			// with a result.
			consumesBackPress();
			return true;
		}
		if (item.getItemId() == R.id.action_rename) {
			showRenameDialog();
		}
		if (item.getItemId() == R.id.action_make_home) {
			makeHome();
		}
		// Rename and Set as Home run their handlers and then also reach the superclass.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		// While paused, updateViews only flags the weather reload instead of committing a fragment
		// transaction.
		paused = true;
		super.onPause();

	}

	@Override
	public void onResume() {
		paused = false;
		// Posted so that it runs after resume has finished, when the child fragment transaction
		// can be committed.
		SystemContext.getInstance().getHandler().post(() -> {
			if (needsWeatherReload) {
				updateWeatherFragment();
				needsWeatherReload = false;
			}
		});
		// The user may be returning from system settings opened by this screen. The switch is
		// re-checked only when location services are now on and fine permission has been granted;
		// this mirrors the checked-switch branch of the listener.
		SystemContext.getInstance().getHandler().post(() -> {
			if (!openedPermissionsSettings) {
				return;
			}
			// Cleared first, so each visit to settings gets only one re-check.
			openedPermissionsSettings = false;
			if (!useCurrentSwitch.isChecked() && Build.VERSION.SDK_INT >= 23) {
				boolean hasPermission = DeviceUtils.hasPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION);
				boolean isLocationEnabled = DeviceUtils.isLocationEnabled(getActivity());
				if (hasPermission && isLocationEnabled) {
					useCurrentSwitch.setChecked(true);
				}
			}
		});
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outData) {
		// Persisted so that a re-created fragment can still run the resume check. It is restored
		// at the end of createContentView.
		outData.putBoolean("opened_permissions_settings", openedPermissionsSettings);
	}

	@Override
	public boolean consumesBackPress() {
		// Returning true tells the host that back is handled. applyChanges itself finishes the
		// screen.
		applyChanges();
		return true;
	}

	@Override
	public void releaseContent() {
		permissionHelper.release();
		permissionHelper = null;
		// Cancelling the pending manifest load stops its listener from touching views after
		// release.
		if (manifestLoadTask != null) {
			manifestLoadTask.cancel();
		}
	}

	@Override
	public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = (ViewGroup) inflater.inflate(R.layout.location_properties_layout, container, false);

		// Must be set before resolveLocationInfo or isGeoLocation run, since both read it.
		locationManager = YoHost.geti().getModel().getLocationManager();

		rootView.findViewById(R.id.advanced_section).setVisibility(Debug2.advancedEnabled ? View.VISIBLE : View.GONE);

		Intent intent = getActivityIntent();

		locationId = intent.getStringExtra("extra_location_id");

		// Lookups in LocationInfoCollection use the resolved id. locationId stays as passed in and
		// is what goes to landscape and provider lookups and back to the caller.
		resolvedLocationId = locationManager.resolveId(locationId);

		isHome = intent.getBooleanExtra("extra_is_home", false);

		if (savedState == null) {
			// On first creation the weather section is built here, while not paused, before
			// updateViews runs.
			updateWeatherFragment();
		}

		rootView.findViewById(R.id.home_properties).setVisibility(isHome ? View.VISIBLE : View.GONE);

		if (isHome) {
			setupHomeViews();
		}

		// An unresolved location throws in debug mode. Otherwise it is reported to analytics and
		// the screen continues with no location info.
		if (resolveLocationInfo() == null) {
			String report = "myResolvedInfo is null, myResolvedId=" + resolvedLocationId + ", myLocationId=" + locationId + ", myIsGeoLocation=" + isGeoLocation();
			if (Debug2.debugMode) {
				throw new RuntimeException(report);
			}
			DebugLog.analyticsAssertLabeled("LocationPropertiesActivity.onCreate(), myResolvedInfo is null", report);
		}

		intent.getBooleanExtra("canDelete", false);

		// Fills every control, and also runs setupHomeViews at its end.
		updateViews();

		if (savedInstanceState != null) {
			 openedPermissionsSettings = savedInstanceState.getBoolean("opened_permissions_settings", false);
		}
		return rootView;
	}

	private void openLocationSearch() {
		// An empty query opens search. The picked location returns through REQUEST_CHANGE_LOCATION
		// to onLocationSelected.
		openSearch("", REQUEST_CHANGE_LOCATION);
	}

	private void openLandscapeOrganizer() {
		Intent intent = new Intent();
		intent.putExtra("locationId", locationId);
		intent.putExtra("resolvedLocationId", resolvedLocationId);
		// The current landscape is passed so the organizer can preselect it. Its choice returns
		// through REQUEST_CHANGE_LANDSCAPE.
		intent.putExtra("selectedLandscapeId", YoHost.geti().getLandscapeManager().getLandscapeIdForLocation(locationId));
		intent.setClass(getActivity(), LandscapeOrganizerActivity.class);
		intent.putExtra("extra_landscape_selection_mode", true);
		startActivityForResult(intent, REQUEST_CHANGE_LANDSCAPE);
	}

	private void onLocationSelected(int resultCode, Intent data) {
		// A cancelled search or one without data leaves everything unchanged.
		if (data == null) {
			return;
		}
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		locationId = data.getStringExtra("extraLocationId");
		// The picked id is already concrete, so it is used directly as the resolved id.
		resolvedLocationId = locationId;
		locationChanged = true;
		// On the home screen a picked location becomes the fixed home and turns geolocation off.
		if (isHome) {
			LocationManager locationManager = YoHost.geti().getModel().getLocationManager();
			locationManager.setGeoLocationEnabled(false);
			this.locationManager.setFixedHomeId(locationId);
			locationManager.setFixedHomeId(locationId);
		}
		updateViews();
	}

	/**
	 * Maps the resolved location to its city entry via resolveCityId. It needs resolveLocationInfo
	 * to return non-null, because that result's id is read.
	 */
	private LocationInfo getLocationInfo() {
		LocationInfo info = resolveLocationInfo();
		String cityId = locationManager.resolveCityId(info.getId());
		info = LocationInfoCollection.geti().get(cityId);
		return info;
	}

	/**
	 * Runs from createContentView for home and at the end of every updateViews. It resets the home
	 * icon, the switch state and listener, and the home title from the current state.
	 */
	private void setupHomeViews() {
		ImageView homeImage = (ImageView)rootView.findViewById(R.id.image_home);
		boolean isGeoLocation = isGeoLocation();
		boolean hasFineLocationPermission = SystemServices.hasPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION);
		// The near-me icon appears only when home follows geolocation and fine permission is
		// granted. Otherwise the home icon is shown.
		homeImage.setImageResource(isGeoLocation && hasFineLocationPermission ? R.drawable.ic_near_me_grey_24dp : R.drawable.ic_home_grey600_24dp);
		Button changeButton = (Button) rootView.findViewById(R.id.change_button);
		changeButton.setOnClickListener(v -> openLocationSearch());
		changeButton.setText(LocaleManager.getString("Change"));

		useCurrentSwitch = rootView.findViewById(R.id.use_current);
		useCurrentSwitch.setText(LocaleManager.getString("Use current location"));
		// The listener is detached first, so setting the initial state does not run the enable or
		// disable logic.
		useCurrentSwitch.setOnCheckedChangeListener(null);
		// Checked only when all three hold, so a geolocation home without permission or with
		// services off shows as unchecked.
		useCurrentSwitch.setChecked(isGeoLocation && hasFineLocationPermission && DeviceUtils.isLocationEnabled(getActivity()));
		useCurrentSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
			// enableGeoLocation raises this flag so that its own setChecked calls do not re-enter
			// here.
			if (suppressListeners) {
				return;
			}
			if (isChecked && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				// When permission is permanently denied, the system prompt will not appear. The
				// user is offered app settings and the switch reverts.
				if (DeviceUtils.isPermissionPermanentlyDenied(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
					showLocationPermissionDialog();
					useCurrentSwitch.setChecked(false);
					return;
				}
			}

			// This applies in both directions. For example, turning the switch on with services
			// off opens settings, sets the flag and reverts the switch. Back in onResume with
			// permission granted and services on, setChecked(true) fires this listener again and
			// reaches enableGeoLocation.
			if (!DeviceUtils.isLocationEnabled(getActivity())) {
				openedPermissionsSettings = true;
				DeviceUtils.openLocationSettings(getActivity());
				useCurrentSwitch.setChecked(false);
				return;
			}

			if (isChecked) {
				enableGeoLocation();
			} else {
				// Turning the switch off falls back to the stored fixed home.
				useFixedHome();
			}
		});
		((TextView)rootView.findViewById(R.id.name_home)).setText(getLocationTitle());
	}

	/**
	 * Shown when the fine-location permission is permanently denied and the system prompt cannot
	 * appear.
	 */
	private void showLocationPermissionDialog() {
		FragmentActivity activity = getActivity();
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(LocaleManager.getString("Location access restricted for YoWindow.") + " " + LocaleManager.getString("Enable location access in YoWindow system settings."));
		builder.setPositiveButton(LocaleManager.getFormattedString("Open {0}", new String[]{LocaleManager.getOptionsLabel()}), (dialog, which) -> {
			startActivity(DeviceUtils.getAppSettingsIntent(getActivity()));
			// Marks the trip to settings, so onResume re-checks the switch on return.
			openedPermissionsSettings = true;
		});
		builder.create().show();
	}

	private String getLocationTitle() {
		LocationInfo resolvedInfo = resolveLocationInfo();
		String title = resolvedInfo != null ? resolvedInfo.formatTitleWithSubtitle() : null;
		if (title == null) {
			// An unresolved location shows the localized Home label followed by a question mark.
			title = LocaleManager.getString("Home") + " ?";
		}
		return title;
	}

	private String getLocationName() {
		LocationInfo info = resolveLocationInfo();
		// Precedence: geolocation home shows Current Location, then a plain home shows Home, then
		// the location's own name, and "?" when unresolved.
		return isGeoLocation() ? LocaleManager.getString("Current Location") : isHome ? LocaleManager.getString("Home") : info != null ? info.getName() : "?";
	}

	/**
	 * Switches the screen back to the stored fixed home id and turns geolocation off.
	 */
	private void useFixedHome() {
		LocationManager locationManager = YoHost.geti().getModel().getLocationManager();
		String fixedHomeId = locationManager.getFixedHomeId();
		locationId = fixedHomeId;
		resolvedLocationId = fixedHomeId;
		locationManager.setGeoLocationEnabled(false);
		this.locationManager.setFixedHomeId(fixedHomeId);
		locationChanged = true;
		updateViews();
	}

	/**
	 * Raised during enableGeoLocation. The home switch listener ignores changes while it is set,
	 * and updateViews detaches the season switch listener while it is set.
	 */
	private boolean suppressListeners;

	/**
	 * Three outcomes: services off opens system settings; permission missing requests it and
	 * re-enters on grant; otherwise geolocation is turned on. suppressListeners is cleared on
	 * every path, in the callback for the permission path.
	 */
	private void enableGeoLocation() {
		// Raised first, so the programmatic switch changes below are ignored by the listener.
		suppressListeners = true;
		if (!DeviceUtils.isLocationEnabled(getActivity())) {
			((YoSwitch)rootView.findViewById(R.id.use_current)).setChecked(false);
			suppressListeners = false;
			try {
				// If no location settings screen exists, the exception is swallowed and the switch
				// simply stays off.
				startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
			}
			catch (ActivityNotFoundException e) {
				//ignore
			}
			return;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !SystemServices.hasPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
			String[] permissions = LocationPermissions.getRequiredPermissions();
			permissionHelper.requestPermissions(REQUEST_CODE_GEO_LOCATION, permissions, new PermissionCallback() {
				@Override
				public void onResult(int[] grantResults) {
					// An empty result array counts as a denial, as does a refusal of the first
					// permission.
					if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
						((YoSwitch) rootView.findViewById(R.id.use_current)).setChecked(false);
					} else {
						// After a grant, the method runs again and this time passes the permission
						// check. The inner run clears the flag before this line clears it again.
						enableGeoLocation();
					}
					suppressListeners = false;
				}
			});
			return;
		}
		locationManager.setGeoLocationEnabled(true);
		locationChanged = true;
		// Called for its side effects: it refreshes geoLocationInfo and may switch
		// resolvedLocationId to the "#home" resolution before the views are rebuilt.
		resolveLocationInfo();
		updateViews();
		suppressListeners = false;
		Toast.makeText(getActivity(), (LocaleManager.getString("Current Location") + ": " + getLocationTitle()), Toast.LENGTH_SHORT).show();
	}

	/**
	 * Makes the shown location the fixed home and turns geolocation off. Because isHome becomes
	 * true, the home section and menu change on the next rebuild.
	 */
	private void makeHome() {
		LocationManager rootManager = YoHost.geti().getModel().getLocationManager();
		rootManager.setGeoLocationEnabled(false);
		rootManager.setFixedHomeId(locationId);
		locationChanged = true;
		isHome = true;
		updateViews();
	}

	private void updateViews() {
		if (paused) {
			needsWeatherReload = true;
		} else {
			updateWeatherFragment();
		}
		// Re-runs onCreateOptionsMenu, so Rename and Set as Home visibility follow the new state.
		getActivity().invalidateOptionsMenu();
		setScreenTitle(getLocationName());
		TextView weatherCaptionView = (TextView)rootView.findViewById(R.id.weatherCaption);
		weatherCaptionView.setText(LocaleManager.getString("Weather"));
		rootView.findViewById(R.id.landscape_label).setOnClickListener(landscapeClickListener);

		TextView landscapeTitleView = (TextView)rootView.findViewById(R.id.landscape_title);

		landscapeTitleView.setText(LocaleManager.getString("Landscape"));
		landscapeNameView = (TextView)rootView.findViewById(R.id.landscape_name);

		landscapeNameView.setText(getLandscapeTitle());

		String currentSeason;

		// Goes through getLocationInfo, so the resolved location must exist here.
		LocationInfo info = getLocationInfo();
		boolean hasLocation = info != null;
		// The season row is shown only in debug mode and only when a location exists.
		boolean showSeason = Debug2.debugMode && hasLocation;
		TextView advancedCaptionView = (TextView) rootView.findViewById(R.id.advancedCaption);
		advancedCaptionView.setText(LocaleManager.getString("Advanced"));
		rootView.findViewById(R.id.season_override).setVisibility(showSeason ? View.VISIBLE : View.GONE);
		seasonOverrideTitleView = (TextView) rootView.findViewById(R.id.title_season_override);
		seasonOverrideTitleView.setText(LocaleManager.getString("Override current season"));
		seasonOverrideTitleView.setOnClickListener(seasonClickListener);
		// The season comes from the geolocation info, else from the city info, else defaults to
		// summer.
		if (isGeoLocation()) {
			currentSeason = geoLocationInfo.getSeasonId();
		} else if (info != null) {
			currentSeason = info.getSeasonId();
		} else {
			currentSeason = SeasonMap.SEASON_SUMMER;
		}
		this.currentSeason = currentSeason;
		// A null season means no override is stored. The field falls back to winter only for
		// display and dialog preselection, while the local null still leaves the switch unchecked.
		// For example, getSeasonId() returns null, the switch is off, the controls are disabled
		// and the picker preselects winter.
		if (currentSeason == null) {
			this.currentSeason = SeasonMap.SEASON_WINTER;
		}
		String seasonName = SeasonMap.SEASON_NAMES.get(this.currentSeason);
		seasonNameView = (TextView) rootView.findViewById(R.id.season_name);
		seasonNameView.setOnClickListener(seasonClickListener);
		seasonNameView.setVisibility(seasonName != null ? View.VISIBLE : View.GONE);
		if (seasonName != null) {
			seasonNameView.setText(LocaleManager.getString(seasonName));
		}

		// Uses the local value, not the field with its default, so the switch reflects whether an
		// override is actually stored.
		boolean hasSeasonOverride = currentSeason != null;
		seasonOverrideSwitch = (SwitchCompat) rootView.findViewById(R.id.override_season);
		if (suppressListeners) {
			// Detached during enableGeoLocation, so setChecked below cannot open the confirmation
			// dialog.
			seasonOverrideSwitch.setOnCheckedChangeListener(null);
		}
		seasonOverrideSwitch.setChecked(hasSeasonOverride);
		seasonOverrideSwitch.setOnCheckedChangeListener(seasonSwitchListener);
		setSeasonControlsEnabled(hasSeasonOverride);
		// Rebuilt in the same order as SeasonMap.SEASONS, which showSeasonDialog and selectSeason
		// index into.
		this.seasonNames = new String[SeasonMap.SEASONS.size()];
		for (int i = 0, n = SeasonMap.SEASONS.size(); i < n; i++) {
			String season = SeasonMap.SEASONS.get(i);
			this.seasonNames[i] = LocaleManager.getString(SeasonMap.SEASON_NAMES.get(season));
		}

		// The location id block appears only in advanced mode or when logging to file.
		boolean showLocationIdBlock = Debug2.advancedEnabled || DebugLog.logToFile;
		rootView.findViewById(R.id.locationIdBlock).setVisibility(showLocationIdBlock ? View.VISIBLE : View.GONE);
		if (showLocationIdBlock) {
			((TextView)rootView.findViewById(R.id.locationIdLabel)).setText(LocaleManager.getString("Location ID"));
			TextView locationIdView = (TextView)rootView.findViewById(R.id.locationId);
			locationIdView.setText(LocationUtil.stripGn(this.resolvedLocationId));
			locationIdView.setVisibility(!showLocationIdBlock ? View.GONE : View.VISIBLE);
		}
		// Re-run so the icon, switch and home title match the state just changed.
		setupHomeViews();
	}

	/**
	 * For a geolocation home the weather section is removed and its caption hidden. Otherwise a
	 * new WeatherPropertiesFragment replaces any existing one, with the current id and default
	 * provider ids.
	 */
	private void updateWeatherFragment() {
		boolean isGeoLocation = isGeoLocation();
		rootView.findViewById(R.id.weatherCaption).setVisibility(isGeoLocation ? View.GONE : View.VISIBLE);
		if (isGeoLocation) {
			WeatherPropertiesFragment existingWeatherFragment = (WeatherPropertiesFragment) getChildFragmentManager().findFragmentById(R.id.weather_section);
			if (existingWeatherFragment != null) {
				FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
				fragmentTransaction.remove(existingWeatherFragment);
				fragmentTransaction.commit();
			}
			return;
		}
		Fragment weatherFragment = new WeatherPropertiesFragment();
		Bundle arguments = new Bundle();
		arguments.putString("extra_location_id", locationId);
		arguments.putBoolean("isGeoLocation", isGeoLocation());
		LocationInfo locationInfo = resolveLocationInfo();
		// A missing location is only reported, and the weather fragment is still built.
		if (locationInfo == null) {
			DebugLog.reportError("locationInfo is null, myResolvedId=" + resolvedLocationId);
		}
		DateUtil.now();
		// Default providers are resolved separately for the current and forecast kinds and handed
		// to the child as arguments.
		String resolvedCurrentId = locationManager.resolveDefaultProviderId(locationId, "current");
		arguments.putString("defaultCurrentProviderId", resolvedCurrentId);
		String resolvedForecastId = locationManager.resolveDefaultProviderId(locationId, "forecast");
		arguments.putString("defaultForecastProviderId", resolvedForecastId);
		weatherFragment.setArguments(arguments);
		FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
		fragmentTransaction.replace(R.id.weather_section, weatherFragment);
		fragmentTransaction.commit();
	}

	private void applyChanges() {
		Intent intent = new Intent();
		// An unchecked switch writes null, which clears any stored override. A checked one writes
		// the season chosen in the picker.
		String season = seasonOverrideSwitch.isChecked() ? this.currentSeason : null;
		LocationInfo info = getLocationInfo();
		// A geolocation home stores the season on the geolocation info. Otherwise it goes on the
		// city info, if one exists.
		if (isGeoLocation()) {
			this.geoLocationInfo.setSeasonId(season);
			this.geoLocationInfo.apply();
		} else if (info != null) {
			info.setSeasonId(season);
			info.apply();
		}
		intent.putExtra("extra_location_id", locationId);
		// A change of location is reported to the caller only when this screen edits home.
		intent.putExtra("exta_location_changed", locationChanged && isHome);
		intent.putExtra("extra_location_renamed", locationRenamed);
		intent.putExtra("extra_landscape_changed", landscapeChanged);
		WeatherPropertiesFragment weatherFragment = (WeatherPropertiesFragment) getChildFragmentManager().findFragmentById(R.id.weather_section);
		if (weatherFragment != null) {
			// The weather fragment adds its own selection to the result intent.
			weatherFragment.putLocationId(intent);
		}
		// Invalidated and applied before finishing, so the caller reads the updated state.
		this.locationManager.invalidate();
		this.locationManager.apply();
		finishWithResult(Activity.RESULT_OK, intent);
	}

	private void dispatchActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// Any other request code is ignored.
			case REQUEST_CHANGE_LOCATION:
				onLocationSelected(resultCode, data);
				break;
			case REQUEST_CHANGE_LANDSCAPE:
				onLandscapeSelected(resultCode, data);
				break;
		}
	}

	private boolean isGeoLocation() {
		// Geolocation applies only to the home screen. A non-home location is never treated as
		// geolocation, whatever the manager's setting.
		return isHome && this.locationManager.isGeoLocationEnabled();
	}

	/**
	 * Returns "Default" when the location has no landscape. When the manifest is not loaded yet it
	 * returns an empty name, and for remote ids it starts one load. For example, the first call
	 * starts the task and returns empty, calls during the load also return empty, and after
	 * success the listener calls again and gets the manifest's name.
	 */
	private String getLandscapeTitle() {
		String unsortedTitle = LocaleManager.getString("Default");
		String landscapeId = YoHost.geti().getLandscapeManager().getLandscapeIdForLocation(locationId);
		if (landscapeId == null) {
			return unsortedTitle;
		}
		LandscapeInfoCollection collection = LandscapeInfoCollection.geti();
		LandscapeInfo landscapeInfo = collection.get(landscapeId);
		if (landscapeInfo == null || !landscapeInfo.hasManifest()) {
			if (LandscapeInfo.isRemote(landscapeId)) {
				if (manifestLoadTask != null) {
					return "";
				}
				Task2 task = new LandscapeManifestLoadTask(landscapeId);
				task.onFinishSignal.add(manifestLoadListener);
				manifestLoadTask = task;
				task.start();
			}
			return "";
		}
		String name = landscapeInfo.getManifest().getName();
		return LocaleManager.getString(name);
	}

	protected void showSeasonDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// The index is -1 when the season is not in the list, which leaves no item preselected.
		int i = SeasonMap.SEASONS.indexOf(this.currentSeason);
		builder.setTitle(LocaleManager.getString("Override current season"));
		builder.setSingleChoiceItems(seasonNames, i, (dialog, which) -> {
			// which indexes seasonNames, and so also SeasonMap.SEASONS.
			selectSeason(which);
			dialog.dismiss();
		});
		// Cancelling the picker turns the override switch off. The switch listener then disables
		// the season controls.
		builder.setOnCancelListener(dialog -> seasonOverrideSwitch.setChecked(false));
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void setSeasonControlsEnabled(boolean isEnabled) {
		seasonOverrideTitleView.setEnabled(isEnabled);
		seasonNameView.setEnabled(isEnabled);
	}

	private void selectSeason(int which) {
		// Changes only the pending choice and its label. applyChanges stores it when the screen
		// closes.
		this.currentSeason = SeasonMap.SEASONS.get(which);
		seasonNameView.setText(LocaleManager.getString(SeasonMap.SEASON_NAMES.get(this.currentSeason)));
	}

	private String resolvedLocationId;
	private LocationManager locationManager;
	private boolean isHome;
	private boolean locationRenamed;
	private GeoLocationInfo geoLocationInfo;
	private String locationId;
	private String currentSeason;
	/**
	 * Unchecking disables the season controls at once. Checking asks for confirmation first: OK
	 * enables the controls and opens the picker, while Cancel, back or tapping outside reverts the
	 * switch, which comes back through here unchecked.
	 */
	private SwitchCompat.OnCheckedChangeListener seasonSwitchListener = new CompoundButton.OnCheckedChangeListener() {
		@SuppressLint("NewApi")
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (!seasonOverrideSwitch.isChecked()) {
				setSeasonControlsEnabled(false);
				return;
			}

			String warningTitle = LocaleManager.getString("Warning").toUpperCase();
			// Needs a resolved location, since its title is read even for a geolocation home.
			String locationTitle = resolveLocationInfo().formatTitle();
			String warningText = LocaleManager.getFormattedString("Do you really want to override the season for {0}?", new String[]{isGeoLocation() ? LocaleManager.getString("Current Location") : locationTitle});
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(warningText);
			builder.setTitle(warningTitle);
			builder.setPositiveButton("OK", (dialog, which) -> {
				setSeasonControlsEnabled(true);
				showSeasonDialog();
			});
			// Cancel calls dialog.cancel, so it shares the cancel listener below with back and
			// outside taps.
			builder.setNegativeButton(LocaleManager.getString("Cancel"), (dialog, which) -> dialog.cancel());
			builder.setOnCancelListener(dialog -> seasonOverrideSwitch.setChecked(false));
			AlertDialog alert = builder.create();
			alert.show();
		}
	};

	/**
	 * Applies any returned selectedLandscapeId, whatever resultCode is. The landscape is saved on
	 * the city info and the name view is refreshed.
	 */
	private void onLandscapeSelected(int resultCode, Intent data) {
		if (data == null) {
			return;
		}
		String landscapeId = data.getStringExtra("selectedLandscapeId");
		if (landscapeId == null) {
			return;
		}
		// Reported through extra_landscape_changed when the screen closes.
		landscapeChanged = true;
		LocationInfo locationInfo = getLocationInfo();
		if (locationInfo != null) {
			locationInfo.setLandscapeId(landscapeId);
			locationInfo.apply();
		}
		// For a remote landscape without a manifest this shows an empty name until the manifest
		// listener fills it.
		landscapeNameView.setText(getLandscapeTitle());
	}

	/**
	 * Re-reads geoLocationInfo on every call. For a geolocation home that has a location id, it
	 * also replaces resolvedLocationId with the resolution of "#home", so later lookups follow the
	 * current position.
	 */
	private LocationInfo resolveLocationInfo() {
		this.geoLocationInfo = locationManager.getGeoLocationInfo();
		if (isGeoLocation() && this.geoLocationInfo.getLocationId() != null) {
			this.resolvedLocationId = locationManager.resolveId("#home");
		}
		locationManager.getLastGeoLocationId();
		LocationInfoCollection collection = LocationInfoCollection.geti();
		return collection.get(this.resolvedLocationId);
	}

	private void showRenameDialog() {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
		dialogBuilder.setTitle(LocaleManager.getString("Rename"));
		View dialogContentView = LayoutInflater.from(getActivity()).inflate(R.layout.rename_location_dialog, null);
		EditText editText  = (EditText) dialogContentView.findViewById(R.id.location_name);
		editText.setHint(LocaleManager.getString("Name"));
		// Reads and renames the city entry from getLocationInfo, not the resolved entry itself.
		LocationInfo locationInfo = getLocationInfo();
		String name = locationInfo.getName();
		editText.setText(name);
		if(!TextUtils.isEmpty(name)) {
			// Puts the cursor at the end of the prefilled name.
			editText.setSelection(name.length());
		}
		dialogBuilder.setView(dialogContentView);
		AlertDialog dialog = dialogBuilder.create();
		dialog.setOnDismissListener(dialog1 -> {

		});
		// The placeholder handlers create the buttons. The real OK handler is set on show, so
		// tapping OK with an empty name keeps the dialog open.
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, LocaleManager.getString("Ok"), (d, which) -> {

		});
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, LocaleManager.getString("Cancel"), (d, which) -> {

		});
		dialog.setOnShowListener(dialog1 -> {
			Button okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
			okButton.setOnClickListener(view -> {
				String newName = editText.getText().toString();
				if(!TextUtils.isEmpty(newName)) {
					// Trimming only when non-empty avoids nothing: an all-space name trims to
					// empty and is then rejected below.
					newName = newName.trim();
				}
				if(!newName.isEmpty()) {
					// The rename flag is raised only when the name actually differs, but the name
					// is saved either way.
					if (!locationInfo.getName().equals(newName)) {
						locationRenamed = true;
					}
					locationInfo.setName(newName);
					locationInfo.apply();
					updateViews();
					dialog.dismiss();
				}
			});
			InputMethodManager inputMethodManager = (InputMethodManager)okButton.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMethodManager.showSoftInput(editText, 0);
		});
		dialog.show();
		// The keyboard calls are posted, so they run after the focus change has settled.
		editText.setOnFocusChangeListener((view, hasFocus) -> view.post(() -> {
			InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			if (hasFocus) {
				inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
			} else {
				inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
		}));
		// Requesting focus triggers the listener above, which shows the keyboard.
		editText.requestFocus();
	}

	private void openSearch(String query, int requestCode) {
		Intent search = new Intent(getActivity(), LocationSearchActivity.class);
		// The clear-top flag reuses an existing search activity in the task rather than stacking a
		// new one.
		search.setFlags(search.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		search.setAction(Intent.ACTION_SEARCH);
		search.putExtra(SearchManager.QUERY, query);
		String serverUrl = ServerConfig.requireInstance().label;
		// Without a server label the failure is logged and search is not opened.
		if (serverUrl == null) {
			DebugLog.failWithStack("locationServerUrl is null, skipped");
			return;
		}
		search.putExtra("extraServerUrl", serverUrl);
		String language = LocaleManager.getLanguageCode(LocaleManager.getLocale());
		// The search runs in the app's current locale language.
		search.putExtra("extraLanguage", language);
		startActivityForResult(search, requestCode);
	}

	private View.OnClickListener seasonClickListener = view -> showSeasonDialog();

	private Listener<Event> manifestLoadListener = new Listener<Event>() {
		@Override
		public void onEvent(Event e) {
			// The task is kept locally because the field is cleared before its result is checked.
			Task2 task = manifestLoadTask;
			manifestLoadTask.onFinishSignal.remove(manifestLoadListener);
			// Cleared before getLandscapeTitle runs, because that method returns an empty name
			// while a task is pending.
			manifestLoadTask = null;
			if (!task.isSuccess()) {
				return;
			}
			landscapeNameView.setText(getLandscapeTitle());
		}
	};

	/**
	 * These request codes route results in dispatchActivityResult.
	 */
	private static final int REQUEST_CHANGE_LOCATION = 3;
	private static final int REQUEST_CHANGE_LANDSCAPE = 2;
	/**
	 * Used for the fine-location permission request, whose result arrives through
	 * PermissionUiController rather than onActivityResult.
	 */
	private static final int REQUEST_CODE_GEO_LOCATION = 2;
	private boolean landscapeChanged;
}
