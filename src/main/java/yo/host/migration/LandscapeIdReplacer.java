/*
 * Rewrites stored landscape ids wherever the app keeps them: the landscape id of each location in
 * the shared location collection, the wallpaper landscape, and the landscape of the geolocation
 * entry. The caller supplies a predicate that picks which ids to change and a function that
 * returns the new id. Each changed location info and the geolocation info is applied right after
 * its change, and the collection and location manager are applied once at the end.
 */
package yo.host.migration;

import java.util.Map;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import rs.lib.util.CoreUtils;

import app.core.DebugLog;

import yo.host.YoHost;
import yo.host.migration2.HostConfig;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.geo.GeoLocationInfo;
import yo.wallpaper.model.settings.WallpaperLandscape;

public final class LandscapeIdReplacer {
    public LandscapeIdReplacer() {
    }

    /**
     * An id is changed only when it is non-null and the condition returns true, so null ids are
     * never passed to either function. For example, a condition of "key is in this map" and a
     * replace of "look up the mapped value" turns a matched id A into the value stored under A.
     * Every other id stays untouched.
     */
    public final void replaceIds(Function1<? super String, Boolean> condition, Function1<? super String, String> replace) {
        Intrinsics.checkNotNullParameter(condition, "condition");
        Intrinsics.checkNotNullParameter(replace, "replace");

        // Runs before any model is read or changed.
        CoreUtils.clearPending();

        LocationInfoCollection infoCollection = LocationInfoCollection.Companion.geti();
        for(Map.Entry<String, LocationInfo> kv: infoCollection.getMap().entrySet()) {
            LocationInfo info = kv.getValue();
            String id = info.getLandscapeId();
            if (id == null || !condition.invoke(id)) continue;
            id = replace.invoke(id);
            // The old value is read again from the info, which still holds it because the setter
            // runs on the next line, so the log shows the old id and then the new one.
            DebugLog.logDebugFormat("LandscapeIdReplacer", "replace: location landscapeId %s with %s", info.getLandscapeId(), id);
            info.setLandscapeId(id);
            info.apply();
        }

        String wallpaperId = WallpaperLandscape.getLandscapeId();
        if (wallpaperId != null && condition.invoke(wallpaperId)) {
            wallpaperId = replace.invoke(wallpaperId);
            DebugLog.logDebugFormat("LandscapeIdReplacer", "replace: wallpaper landscapeId %s with %s", WallpaperLandscape.getLandscapeId(), wallpaperId);
            WallpaperLandscape.setLandscapeId(wallpaperId);
        }

        YoHost host = YoHost.getInstance();
        Intrinsics.checkNotNullExpressionValue(host, "Host.geti()");
        HostConfig model = host.getModel();
        Intrinsics.checkNotNullExpressionValue(model, "Host.geti().model");
        LocationManager manager = model.getLocationManager();
        GeoLocationInfo geoInfo = manager.getGeoLocationInfo();
        String id = geoInfo.getLandscape();
        if (id != null && condition.invoke(id)) {
            id = replace.invoke(id);
            DebugLog.logDebugFormat("LandscapeIdReplacer", "replace: geolocation landscapeId %s with %s", geoInfo.getLandscape(), id);
            geoInfo.setLandscape(id);
            geoInfo.apply();
        }

        // Run after all three sources so that every per-item change is saved together.
        infoCollection.apply();
        manager.apply();

    }

}
