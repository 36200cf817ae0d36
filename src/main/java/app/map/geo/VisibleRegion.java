/*
 * Value holder for the area the camera shows: four corner points plus an enclosing GeoRegion. Only
 * the bounds have a getter; the corners take part only in equals, hashCode and toString.
 */
package app.map.geo;

import kotlin.jvm.internal.Intrinsics;

public final class VisibleRegion {
    private final GeoRegion bounds;
    private final GeoPoint farLeft;
    private final GeoPoint farRight;
    private final GeoPoint nearLeft;
    private final GeoPoint nearRight;

    /**
     * Corner arguments come in the order farRight, nearRight, nearLeft, farLeft, which differs
     * from the field declaration order, so callers must pass them in this order.
     */
    public VisibleRegion(GeoRegion bounds, GeoPoint farRight, GeoPoint nearRight, GeoPoint nearLeft, GeoPoint farLeft) {
        this.bounds = bounds;
        this.farRight = farRight;
        this.nearRight = nearRight;
        this.nearLeft = nearLeft;
        this.farLeft = farLeft;
    }

    public final GeoRegion getBounds() {
        return this.bounds;
    }

    public boolean equals(Object o) {
        if (this != o) {
            if (o instanceof VisibleRegion) {
                VisibleRegion other = (VisibleRegion) o;
                // All five components are compared null-safely, so two regions with the same null
                // corner are equal.
                if (Intrinsics.areEqual(this.bounds, other.bounds) && Intrinsics.areEqual(this.farRight, other.farRight)
                        && Intrinsics.areEqual(this.nearRight, other.nearRight) && Intrinsics.areEqual(this.nearLeft, other.nearLeft)
                        && Intrinsics.areEqual(this.farLeft, other.farLeft)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Each component's hash is added and then multiplied by 31, with null counting as 0; the last
     * corner is added without a final multiply.
     */
    public int hashCode() {
        GeoRegion bounds = this.bounds;
        int i = 0;
        int result = (bounds != null ? bounds.hashCode() : 0) * 31;
        GeoPoint farRight = this.farRight;
        result = (result + (farRight != null ? farRight.hashCode() : 0)) * 31;
        GeoPoint nearRight = this.nearRight;
        result = (result + (nearRight != null ? nearRight.hashCode() : 0)) * 31;
        GeoPoint nearLeft = this.nearLeft;
        result = (result + (nearLeft != null ? nearLeft.hashCode() : 0)) * 31;
        GeoPoint farLeft = this.farLeft;
        if (farLeft != null) {
            i = farLeft.hashCode();
        }
        return result + i;
    }

    public String toString() {
        return "YoVisibleRegion(bounds=" + this.bounds + ", farRight=" + this.farRight + ", nearRight=" + this.nearRight + ", nearLeft=" + this.nearLeft + ", farLeft=" + this.farLeft + ")";
    }
}
