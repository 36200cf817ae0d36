/*
 * A road drawn across the view, with a random x between its ends. The three-argument form makes a
 * street at a single depth.
 */
package yo.lib.gl.town.street;

/**
 * A road across the view, from x1 to x2, between depths z1 and z2; people walk along it.
 */
public class Street extends Road {
    public Street(float x1, float x2, float z1, float z2) {
        super(z1, z2);
        this.x1 = x1;
        this.x2 = x2;
    }

    public Street(float x1, float x2, float z) {
        this(x1, x2, z, z);
    }

    public float randomiseX() {
        return (float) (x1 + (x2 - x1) * Math.random());
    }
}
