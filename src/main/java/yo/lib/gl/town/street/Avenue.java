/*
 * Gives the x a walker should keep on an avenue at a given depth. It interpolates the middle and
 * the width linearly between the two ends, then shifts by a quarter width to the side his
 * direction belongs to.
 */
package yo.lib.gl.town.street;

/**
 * A road that runs into the depth, from z1 to z2, linking the streets it crosses. Its middle is at
 * x1 at depth z1 and at x2 at depth z2, and it is width1 and width2 wide there. People walking away
 * (direction 3) keep to its left half, people coming towards the viewer (direction 4) to its right
 * half.
 */
public class Avenue extends Road {
    public float width1;
    public float width2;

    public Avenue(float x1, float x2, float width1, float width2, float z1, float z2) {
        super(z1, z2);
        this.x1 = x1;
        this.x2 = x2;
        this.width1 = width1;
        this.width2 = width2;
    }

    private float interpolate(float v1, float v2, float z) {
        // A flat avenue would divide by zero here, so the values at z1 are used.
        if (z1 == z2) return v1;
        return v1 + (v2 - v1) * (z - z1) / (z2 - z1);
    }

    public float getXForZ(float z, int direction) {
        float x = interpolate(x1, x2, z);
        // For example, x1 = 100, x2 = 200 and both widths 40 give x = 150 and quarter = 10
        // halfway. Direction 3 then gets 140 and direction 4 gets 160.
        float quarter = interpolate(width1, width2, z) / 4;
        if (direction == 3) return x - quarter;
        if (direction == 4) return x + quarter;
        return x;
    }

    @Override
    public void scale(float s) {
        // The widths are scaled with the coordinates, so the side offsets stay in the same units.
        super.scale(s);
        width1 *= s;
        width2 *= s;
    }
}
