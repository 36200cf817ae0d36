/*
 * Owns one instance each of the showcase, landscape, app-data and location repositories. They are
 * created together with the holder and exposed through getters, behind a static singleton.
 */
package yo.lib.model.repository;

import yo.lib.model.appdata.AppdataRepository;
import yo.lib.model.landscape.LandscapeRepository;
import yo.lib.model.landscape.LandscapeShowcaseRepository;
import yo.lib.model.location.database.LocationRepository;

public class YoRepository {
    private static YoRepository ourInstance = null;
    private final LandscapeShowcaseRepository myShowcaseRepository = new LandscapeShowcaseRepository();
    private final LandscapeRepository myLandscapeRepository = new LandscapeRepository();
    private final AppdataRepository myAppDataRepository = new AppdataRepository();
    private final LocationRepository myLocationRepository = new LocationRepository();

    /**
     * Private, so instances come only from init.
     */
    private YoRepository() {
    }

    /**
     * Returns null until init has run.
     */
    public static YoRepository geti() {
        return ourInstance;
    }

    /**
     * Must be called exactly once. A second call throws Error, so the repositories are never
     * replaced once created.
     */
    public static void init() {
        if (ourInstance != null) {
            throw new Error("Already initialized");
        } else {
            ourInstance = new YoRepository();
        }
    }

    public AppdataRepository getAppDataRepository() {
        return this.myAppDataRepository;
    }

    public LandscapeRepository getLandscapeRepository() {
        return this.myLandscapeRepository;
    }

    public LocationRepository getLocationRepository() {
        return this.myLocationRepository;
    }

    public LandscapeShowcaseRepository getShowcaseRepository() {
        return this.myShowcaseRepository;
    }
}
