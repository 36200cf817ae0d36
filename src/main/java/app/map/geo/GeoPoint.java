/*
 * Immutable latitude/longitude pair with value equality, used as the geographic coordinate type
 * passed to the map projection and region checks.
 */
package app.map.geo;

public final class GeoPoint {
    private final double latitude;
    private final double longitude;

    public GeoPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public final double getLatitude() {
        return this.latitude;
    }

    public final double getLongitude() {
        return this.longitude;
    }

    /**
     * Compares both coordinates with Double.compare, so NaN equals NaN and 0.0 differs from -0.0,
     * which keeps equals consistent with hashCode.
     */
    public boolean equals(Object o) {
        if (this != o) {
            if (o instanceof GeoPoint) {
                GeoPoint other = (GeoPoint) o;
                if (Double.compare(this.latitude, other.latitude) == 0 && Double.compare(this.longitude, other.longitude) == 0) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    public int hashCode() {
        // Folds each coordinate's 64 bits into 32 by XOR of the high and low halves, then combines
        // them as latitude*31 plus longitude.
        long latitudeBits = Double.doubleToLongBits(this.latitude);
        long longitudeBits = Double.doubleToLongBits(this.longitude);
        return (((int) (latitudeBits ^ (latitudeBits >>> 32))) * 31) + ((int) (longitudeBits ^ (longitudeBits >>> 32)));
    }

    public String toString() {
        return "YoLatLng(latitude=" + this.latitude + ", longitude=" + this.longitude + ")";
    }
}
