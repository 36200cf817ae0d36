/*
 * Immutable position and scale for one decoration on the hippie bus; nothing here draws it.
 */
package yo.lib.gl.town.car;

/**
 * A place on the side of the hippie bus for a painted decoration: position in vector units and
 * scale.
 */
public class HippoDecorationPlate {
    public final float x;
    public final float y;
    public final float scale;

    public HippoDecorationPlate(float x, float y, float scale) {
        this.x = x;
        this.y = y;
        this.scale = scale;
    }
}
