/*
 * Axis-aligned geographic rectangle given by southwest and northeast corners; contains tests a
 * point's latitude as a plain range and hands longitude to a check that handles wrapping.
 */
package app.map.geo;

public final class GeoRegion {
    private final GeoPoint northeast;
    private final GeoPoint southwest;

    public GeoRegion(GeoPoint southwest, GeoPoint northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public final GeoPoint getNortheast() {
        return this.northeast;
    }

    public final GeoPoint getSouthwest() {
        return this.southwest;
    }

    public final boolean contains(GeoPoint point) {
        double latitude = point.getLatitude();
        // Latitude never wraps, so it is a closed range check with both edges inclusive.
        return this.southwest.getLatitude() <= latitude && latitude <= this.northeast.getLatitude() && containsLongitude(point.getLongitude());
    }

    // The region may cross the antimeridian, in which case southwest longitude exceeds northeast longitude.
    private final boolean containsLongitude(double longitude) {
        if (this.southwest.getLongitude() <= this.northeast.getLongitude()) {
            return this.southwest.getLongitude() <= longitude && longitude <= this.northeast.getLongitude();
        }
        // Wrapped case: with southwest 170 and northeast -170, longitudes 175 and -175 match while
        // 0 does not.
        return (this.southwest.getLongitude() <= longitude) || (longitude <= this.northeast.getLongitude());
    }
}
