/*
 * Moves the "current" and "forecast" weather provider ids from the geolocation info to the weather
 * manager. It sets each id on the manager and then clears it on the geolocation info. Slots that
 * are null are left alone. The task applies the geolocation info and finishes synchronously inside
 * doStart.
 */
package yo.host.migration;

import rs.lib.mp.task.Task2;

import yo.host.YoHost;
import yo.lib.model.location.geo.GeoLocationInfo;
import yo.lib.model.weather.WeatherManager;

public class ProviderIdMigrationTask extends Task2 {


    @Override
    protected void doStart() {
        WeatherManager weatherManager = WeatherManager.geti();
        GeoLocationInfo geoLocationInfo = YoHost.getInstance().getModel().getLocationManager().getGeoLocationInfo();
        String id = geoLocationInfo.getProviderId("current");
        if (id != null) {
            weatherManager.setProviderId("current", id);
            geoLocationInfo.setProviderId("current", null);
        }
        id = geoLocationInfo.getProviderId("forecast");
        if (id != null) {
            weatherManager.setProviderId("forecast", id);
            geoLocationInfo.setProviderId("forecast", null);
        }
        geoLocationInfo.apply();
        finish();
    }

}
