package app.map.geo;

import kotlin.jvm.internal.Intrinsics;

/**
 * Immutable description of a map marker, holding an icon resource id, a position and an alpha,
 * compared by value.
 */
public final class MarkerOptions {
    private final float alpha;
    private final int iconResId;
    private final GeoPoint position;

    public MarkerOptions(int iconResId, GeoPoint position, float alpha) {
        this.iconResId = iconResId;
        this.position = position;
        this.alpha = alpha;
    }

    public final int getIconResId() {
        return this.iconResId;
    }

    public final GeoPoint getPosition() {
        return this.position;
    }

    /**
     * Position is compared null-safely via Intrinsics.areEqual and alpha via Float.compare, so two
     * NaN alphas count as equal.
     */
    public boolean equals(Object o) {
        if (this != o) {
            if (o instanceof MarkerOptions) {
                MarkerOptions other = (MarkerOptions) o;
                if (this.iconResId == other.iconResId && Intrinsics.areEqual(this.position, other.position) && Float.compare(this.alpha, other.alpha) == 0) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Uses the usual 31-multiplier chain over icon, position and alpha bits; a null position
     * contributes 0, which matches the null-safe equals.
     */
    public int hashCode() {
        int i = this.iconResId * 31;
        GeoPoint position = this.position;
        return ((i + (position != null ? position.hashCode() : 0)) * 31) + Float.floatToIntBits(this.alpha);
    }

    public String toString() {
        return "YoMarkerOptions(iconResId=" + this.iconResId + ", position=" + this.position + ", alpha=" + this.alpha + ")";
    }
}
