/*
 * Immutable pairing of a geographic target with an alpha value; it defines no equals, so instances
 * compare by identity.
 */
package app.map.geo;

public final class PointWithAlpha {
    private final float alpha;
    private final GeoPoint target;

    public PointWithAlpha(GeoPoint target, float alpha) {
        this.target = target;
        this.alpha = alpha;
    }

    public final float getAlpha() {
        return this.alpha;
    }

    public final GeoPoint getTarget() {
        return this.target;
    }
}
