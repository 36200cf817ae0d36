/*
 * Immutable pair of a GeoPoint target and a float zoom, both set only by the constructor and read
 * through getters.
 */
package app.map.model;

import app.map.geo.GeoPoint;

/**
 * Where the map camera looks: its target point and zoom level.
 */
public final class MapCameraPosition {
    private final GeoPoint target;
    private final float zoom;

    public MapCameraPosition(GeoPoint target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    public GeoPoint getTarget() {
        return target;
    }

    public float getZoom() {
        return zoom;
    }
}
