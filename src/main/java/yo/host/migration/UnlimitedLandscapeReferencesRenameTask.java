/*
 * Rewrites saved landscape paths after the app's folder was renamed. It applies the same string
 * replacement to local location landscape ids, to the wallpaper landscape, and to the geolocation
 * landscape. Only ids that actually change are set, logged and applied. The task runs
 * synchronously in doStart, and doFinish records the done flag that the migration planner checks
 * before adding this task again.
 */
package yo.host.migration;

import java.util.Map;

import rs.lib.mp.task.Task2;
import rs.lib.mp.task.TaskEvent;
import rs.lib.util.CoreUtils;

import app.core.DebugLog;

import yo.host.YoHost;
import yo.host.options.GeneralOptions;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.geo.GeoLocationInfo;
import yo.wallpaper.model.settings.WallpaperLandscape;

public class UnlimitedLandscapeReferencesRenameTask extends Task2 {
    // Points a landscape path at the renamed app folder
    private String renameReference(String id) {
        return id.replace("/YoWindow/", "/YoWindowWeather/");
    }

    @Override
    protected void doFinish(TaskEvent event) {
        // Set on finish, which makes this a one-time migration.
        GeneralOptions.setPrefBoolean("unlimited_landscape_references_migrated", true);
    }

    @Override
    protected void doStart() {
        DebugLog.logInfo("UnlimitedLandscapeReferencesRenameTask.doStart()");

        LocationInfoCollection infoCollection = LocationInfoCollection.geti();
        for(Map.Entry<String, LocationInfo> kv: infoCollection.getMap().entrySet()) {
            LocationInfo info = kv.getValue();
            String id = info.getLandscapeId();
            // For locations, only ids that LandscapeInfo.isLocal accepts are rewritten. The
            // wallpaper and geolocation ids below are not checked this way.
            if (id == null || !LandscapeInfo.isLocal(id)) {
                continue;
            }
            id = renameReference(id);
            // An id with no matching folder segment comes back equal and is skipped, so only real
            // changes are applied.
            if (CoreUtils.areEqual(info.getLandscapeId(), id)) {
                continue;
            }
            DebugLog.logInfo("Migration, location, id=" + info.getId() + ", " + info.getLandscapeId() + " replaced with " + id);
            info.setLandscapeId(id);
            info.apply();
        }

        String id = WallpaperLandscape.getLandscapeId();
        if (id != null) {
            id = renameReference(id);
            if (!CoreUtils.areEqual(id, WallpaperLandscape.getLandscapeId())) {
                DebugLog.logInfo("Migration, wallpaper, " + WallpaperLandscape.getLandscapeId() + " replaced with " + id);
                WallpaperLandscape.setLandscapeId(id);
            }
        }

        LocationManager manager = YoHost.getInstance().getModel().getLocationManager();
        GeoLocationInfo geoInfo = manager.getGeoLocationInfo();
        // The geolocation info may be null here, and then it is skipped.
        if (geoInfo != null) {
            id = geoInfo.getLandscape();
            if (id != null) {
                id = renameReference(id);
                if (!CoreUtils.areEqual(id, geoInfo.getLandscape())) {
                    DebugLog.logInfo("Migration, geoLocationInfo, " + geoInfo.getLandscape() + " replaced with " + id);
                    geoInfo.setLandscape(id);
                    geoInfo.apply();
                }
            }
        }

        // Saves the collection and the manager once, after all individual changes.
        infoCollection.apply();
        manager.apply();
        finish();
    }
}
