/*
 * A mutable value type with public coordinates and no checks on them; NaN is allowed in any axis.
 */
package yo.lib.gl.stage.landscape;

/**
 * A point in landscape space: x across, y up, z into the depth. A point made with xz() has no
 * height of its own (y is NaN), it stands on the ground at that depth.
 */
public class LandscapePoint {
    public float x;
    public float y;
    public float z;

    public LandscapePoint(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * A point that rests on the ground; its y is NaN, so code that reads y must test it with
     * Float.isNaN before use.
     */
    public static LandscapePoint xz(float x, float z) {
        return new LandscapePoint(x, Float.NaN, z);
    }

    public static LandscapePoint xyz(float x, float y, float z) {
        return new LandscapePoint(x, y, z);
    }

    @Override
    public String toString() {
        return "x=" + x + ", y=" + y + ", z=" + z;
    }
}
