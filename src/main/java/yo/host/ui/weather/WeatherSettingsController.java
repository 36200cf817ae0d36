/*
 * Reads and edits the weather provider settings of one location and of the whole app.
 * setLocationId or loadLocation must run first, since they fill locationId, the resolved cityId
 * and the LocationInfo that most methods read. Per-location choices are written onto that
 * LocationInfo. With apply set, or through applyChanges, the location is applied and the location
 * manager is invalidated and applied. App-wide choices go to WeatherManager. Other methods build
 * provider and station text and open the station list with coordinates and a day/night flag.
 */
package yo.host.ui.weather;

import android.app.Activity;
import android.content.Intent;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;

import app.core.DebugLog;
import app.server.config.ServerConfig;

import rs.lib.core.ErrorLogger;
import rs.lib.core.Log2;
import rs.lib.mp.astro.SunMoonCalculator;
import rs.lib.mp.locale.LocaleManager;
import rs.lib.mp.time.DateUtil;
import rs.lib.util.CoreUtils;

import yo.host.ui.location.properties.StationListActivity;
import yo.host.YoHost;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.StationInfo;
import yo.lib.model.location.geo.GeoLocationInfo;
import yo.lib.model.weather.WeatherManager;

public class WeatherSettingsController {
    private LocationManager locationManager;
    private String locationId;
    private String cityId;
    private LocationInfo location;
    /**
     * Created on first use by getDayNightCalc and reused afterwards.
     */
    private SunMoonCalculator dayNightCalc;

    public WeatherSettingsController() {
        locationManager = YoHost.getInstance().getModel().getLocationManager();
    }

    /**
     * Asks the location manager for the default provider of kind id, such as "current" or
     * "forecast", at this location.
     */
    public String getDefaultProviderId(String id) {
        return locationManager.resolveDefaultProviderId(this.locationId, id);
    }

    /**
     * Returns "Default" when there is no location or no station; otherwise the station name, with
     * the clean id and a space inserted in front when present.
     */
    public CharSequence getStationDescription() {
        LocationInfo info = this.getLocation();
        StationInfo station = null;
        if (info != null) {
            station = info.getStationInfo();
        }

        if (station == null) {
            return LocaleManager.getString("Default");
        } else {
            SpannableStringBuilder builder = new SpannableStringBuilder();
            builder.append(station.getName());
            String cleanId = station.getCleanId();
            // For a station named "Airport" with clean id "ABC", the text becomes "ABC Airport",
            // and the span covers only indices 0 to 3.
            if (cleanId != null) {
                builder.insert(0, cleanId + " ");
                builder.setSpan(new StyleSpan(1), 0, cleanId.length(), 33);
            }

            return builder;
        }
    }

    /**
     * The location may be null if the collection holds no entry for the resolved city id.
     */
    public void setLocationId(String locationId) {
        this.locationId = locationId;
        cityId = locationManager.resolveCityId(locationId);
        location = LocationInfoCollection.geti().get(this.cityId);
    }

    /**
     * Without a per-location override, falls back to the id the weather manager resolves app-wide.
     */
    public CharSequence getForecastProviderName() {
        String providerId = getProviderIdFor("forecast");
        if (providerId == null) {
            providerId = WeatherManager.geti().resolveProviderId("forecast");
        }

        return WeatherManager.geti().getProviderName("forecast", providerId);
    }

    public LocationInfo getLocation() {
        return this.location;
    }

    /**
     * Builds "<current> / <forecast>": "Default" when neither kind has an override, otherwise the
     * current part and then the forecast name, where a null forecast id reads "Default".
     */
    public CharSequence getProvidersSummary() {
        LocationInfo info = this.getLocation();
        SpannableStringBuilder sb = new SpannableStringBuilder();
        String currentProviderId = info.getProviderId("current");
        String forecastProviderId = info.getProviderId("forecast");
        // With a current override and a station, the current part becomes "Weather station: ABC
        // Airport"; otherwise it is the current provider's name.
        if (currentProviderId == null && forecastProviderId == null) {
            sb.append(LocaleManager.getString("Default"));
        } else {
            StationInfo currentStationInfo = info.getStationInfo();
            String providerName;
            if (currentProviderId != null && info.getStationInfo() != null) {
                providerName = currentStationInfo.getName();
                sb.append(providerName);
                String cleanId = currentStationInfo.getCleanId();
                if (cleanId != null) {
                    sb.insert(0, cleanId + " ");
                    sb.setSpan(new StyleSpan(1), 0, cleanId.length(), 33);
                }

                sb.insert(0, LocaleManager.getString("Weather station") + ": ");
            } else {
                providerName = this.getProviderName(currentProviderId);
                // getProviderName maps null to "Default", so this is null only when the weather
                // manager has no name for the id; the error is reported and empty text is
                // returned.
                if (providerName == null) {
                    ErrorLogger.putExtra("currentProviderId", currentProviderId);
                    IllegalStateException ex = new IllegalStateException("providerName is null");
                    ErrorLogger.report(ex);
                    return "";
                }

                sb.append(providerName);
            }

            sb.append(" / ");
            sb.append(this.getProviderName(forecastProviderId));
        }

        return sb.toString();
    }

    /**
     * Loads the location that the location manager has selected.
     */
    public void loadLocation() {
        setLocationId(locationManager.getSelectedId());
    }

    public SunMoonCalculator getDayNightCalc() {
        if (dayNightCalc == null) {
            dayNightCalc = new SunMoonCalculator();
        }

        return this.dayNightCalc;
    }

    private String getProviderName(String providerId) {
        return providerId == null ? LocaleManager.getString("Default") : WeatherManager.getProviderName(providerId);
    }

    /**
     * Changes only the app-wide provider for kind id; this location's override is left as is.
     */
    public void onGlobalProviderSelected(String providerId, String id) {
        DebugLog.logDebugFormat("WeatherSettingsController", "onGlobalProviderSelected: %s, requestId=%s", providerId, id);
        WeatherManager.geti().setProviderId(id, providerId);
    }

    /**
     * Without a station, gives the name of the per-location or app-wide current provider; with
     * one, the station text gets a "Weather station: " prefix.
     */
    public CharSequence getCurrentStationDescription() {
        LocationInfo info = this.getLocation();
        StationInfo station = null;
        if (info != null) {
            station = info.getStationInfo();
        }

        if (station == null) {
            String providerId = getProviderIdFor("current");
            if (providerId == null) {
                providerId = WeatherManager.geti().resolveProviderId("current");
            }

            return WeatherManager.geti().getProviderName("current", providerId);
        } else {
            SpannableStringBuilder builder = new SpannableStringBuilder();
            builder.append(station.getName());
            String cleanId = station.getCleanId();
            if (cleanId != null) {
                builder.insert(0, cleanId + " ");
                builder.setSpan(new StyleSpan(1), 0, cleanId.length(), 33);
            }

            builder.insert(0, LocaleManager.getString("Weather station") + ": ");
            return builder;
        }
    }

    /**
     * Clears the override for kind id; for "current" the station is cleared too. Nothing is
     * applied here.
     */
    public void resetCurrentProvider(String id) {
        this.getLocation().setProviderId(id, null);
        if ("current".equals(id)) {
            this.getLocation().setStationInfo((StationInfo)null);
        }

    }

    /**
     * Choosing a provider always clears the station; with apply, the location is applied before
     * the manager is invalidated and applied.
     */
    public void selectCurrentProvider(String providerId, boolean apply) {
        DebugLog.logDebugFormat("WeatherSettingsController", "onCurrentProviderSelected: %s, apply=%b", providerId, apply);
        LocationInfo info = this.getLocation();
        info.setProviderId("current", providerId);
        info.setStationInfo((StationInfo)null);
        if (apply) {
            info.apply();
        }

        if (apply) {
            locationManager.invalidate();
            locationManager.apply();
        }

    }

    /**
     * Returns null when the location has no override for that kind; a location must be loaded
     * first.
     */
    public String getProviderIdFor(String id) {
        return this.getLocation().getProviderId(id);
    }

    public void selectForecastProvider(String providerId, boolean apply) {
        DebugLog.logDebugFormat("WeatherSettingsController", "onForecastProviderSelected: %s, apply=%b", providerId, apply);
        // The empty id is logged with a stack trace and treated as null, meaning no forecast
        // override.
        if ("".equals(providerId)) {
            String text = "WeatherSettingsController.onForecastProviderSelected(), providerId is empty string";
            String extra = "stack...\n" + Log2.getStackTrace();
            DebugLog.logDebugFormat(text, extra);
            providerId = null;
        }

        LocationInfo info = this.getLocation();
        info.setProviderId("forecast", providerId);
        if (apply) {
            info.apply();
        }

        if (apply) {
            locationManager.invalidate();
            locationManager.apply();
        }

    }

    public void applyChanges() {
        this.getLocation().apply();
        locationManager.invalidate();
        locationManager.apply();
    }

    /**
     * Needs a set location, or it throws; for "#home" with geolocation enabled, the coordinates
     * come from the geolocation instead of the stored position.
     */
    public void openStationList(Activity activity, int resultId) {
        if (cityId == null) {
            throw new RuntimeException("locationId missing");
        } else {
            Intent intent = new Intent();
            double latitude;
            double longitude;
            if (locationManager.isGeoLocationEnabled() && CoreUtils.areEqual(locationId, "#home")) {
                GeoLocationInfo geo = locationManager.getGeoLocationInfo();
                latitude = geo.getLatitude();
                longitude = geo.getLongitude();
            } else {
                latitude = location.getEarthPosition().getLatitude();
                longitude = location.getEarthPosition().getLongitude();
            }

            intent.putExtra("extraServerScriptUrl", ServerConfig.requireInstance().getServerEndpoint());
            intent.putExtra("extraLatitudeId", latitude);
            intent.putExtra("extraLongitudeId", longitude);
            intent.putExtra("extraLocationId", this.cityId);
            // The night flag uses the location's stored position, even when geolocation supplied
            // the coordinates.
            long now = DateUtil.now();
            boolean isNight = this.isNight(now, this.location);
            intent.putExtra("extraIsNight", isNight);
            intent.setClass(activity, StationListActivity.class);
            activity.startActivityForResult(intent, resultId);
        }
    }

    /**
     * Night means the sun's elevation is below zero at that position and time; the shared
     * calculator's time is overwritten on each call.
     */
    public boolean isNight(long time, LocationInfo location) {
        SunMoonCalculator calc = getDayNightCalc();
        calc.setTime(time);
        return calc.sunPositionAt(location.getEarthPosition()).elevation < 0.0;
    }

    /**
     * Writes the station and the current provider together; apply here applies only the location,
     * not the location manager.
     */
    public void selectStation(String providerId, StationInfo st, boolean apply) {
        DebugLog.logDebugFormat("WeatherSettingsController", "onStationSelected: providerId=%s, st=%s, apply=%b", providerId, st, apply);
        this.location.setProviderId("current", providerId);
        this.location.setStationInfo(st);
        if (apply) {
            this.location.apply();
        }

    }
}
