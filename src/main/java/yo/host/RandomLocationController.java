/*
 * Maps a location id to the landscape id to show, and keeps the random-landscape manager's state
 * in the options store. resolveLandscapeId picks a landscape from the city's location info and the
 * geolocation data. resolveRandomId turns the "#random" marker into the manager's current pick,
 * and resolveLocation chains the two; each of these resolvers checks that it runs on the main
 * thread. Random-manager state is restored from the read options by loadFromReadOptions and is
 * written to the write options only when markDirty was called before saveIfDirty.
 */
package yo.host;

import kotlin.jvm.internal.Intrinsics;

import app.core.DisplayInfo;
import app.core.SystemContext;
import app.jsonload.JsonUtil;

import org.json.JSONException;
import org.json.JSONObject;

import yo.host.migration2.HostConfig;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.repository.Options;

public final class RandomLocationController {

    /**
     * Set by markDirty and cleared by saveIfDirty; while it is false, saveIfDirty writes nothing.
     */
    private boolean dirty;
    private final RandomLandscapeManager randomController = new RandomLandscapeManager(this);

    private void applyOptions() {
        loadFromWriteOptions();
        Options.getWrite().invalidate();
    }

    /**
     * Walks to locationManager, then random, in the write options JSON and hands that object to
     * the manager to fill; a null at either level ends in a NullPointerException rather than a
     * skipped save.
     */
    private void loadFromWriteOptions() {
        Options options = Options.getWrite();
        JSONObject all = options.getJson();
        JSONObject locationManagerJson = JsonUtil.getObject(all, "locationManager", true);
        if (locationManagerJson == null) throw new NullPointerException();
        JSONObject randomJson = JsonUtil.getObject(locationManagerJson, "random", true);
        if (randomJson == null) throw new NullPointerException();
        getRandomController().save(randomJson);
    }

    public final void saveIfDirty() {
        if (!this.dirty) return;
        // The flag is cleared before saving, so a markDirty call made during the save leaves the
        // controller dirty for the next saveIfDirty.
        this.dirty = false;
        this.applyOptions();
    }

    public final RandomLandscapeManager getRandomController() {
        return this.randomController;
    }

    public final void markDirty() {
        this.dirty = true;
    }

    public final void loadFromReadOptions() throws JSONException {
        Options options = Options.getRead();
        JSONObject all = options.getJson();
        JSONObject locationManagerJson = JsonUtil.getObject(all, "locationManager");
        JSONObject randomJson = JsonUtil.getObject(locationManagerJson, "random");
        getRandomController().restore(randomJson);
    }

    public final void refreshRandom() {
        SystemContext.getInstance().checkMainThread();
        getRandomController().start();
    }

    public final String resolveRandomId(String landscapeId) {
        SystemContext.getInstance().checkMainThread();
        if (landscapeId == null) {
            return null;
        }
        // Only the exact "#random" marker is replaced, by the random manager's current id; any
        // other id comes back unchanged, and null stays null.
        return Intrinsics.areEqual(landscapeId, "#random") ? getRandomController().getCurrentId() : landscapeId;
    }

    /**
     * Two-step resolution: if the city-derived landscape id is "#random", the result is the random
     * manager's current id, otherwise it is the landscape id itself.
     */
    public final String resolveLocation(String locationId) {
        SystemContext.getInstance().checkMainThread();
        String landscapeId = resolveLandscapeId(locationId);
        if (landscapeId == null) {
            return null;
        }
        return resolveRandomId(landscapeId);
    }

    public final String resolveLandscapeId(String locationId) {
        SystemContext.getInstance().checkMainThread();
        YoHost yoHost = YoHost.getInstance();
        HostConfig hostConfig = yoHost.getModel();
        LocationManager locationManager = hostConfig.getLocationManager();
        String cityId = locationManager.resolveCityId(locationId);
        LocationInfo info = LocationInfoCollection.Companion.geti().getOrNull(cityId);
        // The fixed default, kept when the city has no location info or when no candidate below
        // survives as non-null.
        String landscapeId = "com.yowindow.village";
        if (info != null) {
            String id = info.findLandscapeId();
            String detectedLandscapeId = locationManager.getGeoLocationInfo().getLandscape();
            boolean isGeoLocationUpdate = Intrinsics.areEqual("#home", locationId) && locationManager.isGeoLocationEnabled();
            boolean isGlobal = Intrinsics.areEqual("#global", id);
            // A "#global" landscape becomes the detected geolocation landscape when geolocation is
            // on and one is known, else the default.
            if (isGlobal) {
                if (locationManager.isGeoLocationEnabled() && detectedLandscapeId != null) {
                    id = detectedLandscapeId;
                } else {
                    id = "com.yowindow.village";
                }
            }
            // For "#home" with geolocation on, the detected landscape is the fallback: a
            // non-global city landscape beats it, and the city landscape is used when nothing is
            // detected. Example: city "A" with detected "X" gives "A"; city null with detected "X"
            // gives "X"; a global city with detected "X" gives "X".
            String chosenId = detectedLandscapeId;
            if (isGeoLocationUpdate) {
                // On desktop the "#home" geolocation case ignores the city landscape and returns
                // the detected id, or the default when none is detected.
                if (DisplayInfo.isDesktop) {
                    return detectedLandscapeId != null ? detectedLandscapeId : landscapeId;
                }
                if (id != null && !isGlobal || detectedLandscapeId == null) {
                    chosenId = id;
                }
            } else {
                // Any other location takes the city landscape, already substituted if it was
                // "#global".
                chosenId = id;
            }
            if (chosenId != null) {
                landscapeId = chosenId;
            }
        }
        return landscapeId;
    }

    public final RandomLandscapeManager getRandomLandscapeManager() {
        return getRandomController();
    }

    /**
     * findLandscapeId and getLandscapeId both resolve "#random", while getLandscapeIdForLocation
     * returns the landscape id without that step.
     */
    public final String findLandscapeId(String locationId) {
        return resolveLocation(locationId);
    }

    public final String getLandscapeId(String locationId) {
        return resolveLocation(locationId);
    }

    public final String getLandscapeIdForLocation(String locationId) {
        return resolveLandscapeId(locationId);
    }
}
