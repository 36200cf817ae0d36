/*
 * Mutable scale and pan pair for a landscape view, duplicated through the copy constructor or
 * assign.
 */
package yo.lib.gl.stage.landscape;

import rs.lib.mp.display.Point2;

public class LandscapeTransform {

    public float scale = 1.0F;

    public Point2 pan = new Point2(0, 0);


    public LandscapeTransform() {
    }

    public LandscapeTransform(LandscapeTransform other) {
        assign(other);
    }

    /**
     * Copies coordinates into this object's own pan instead of sharing other's Point2, so later
     * pan edits don't reach the source.
     */
    public void assign(LandscapeTransform other) {
        pan.setX(other.pan.getX());
        pan.setY(other.pan.getY());
        scale = other.scale;
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    @Override
    public String toString() {
        return "scale=" + scale + ", pan=" + pan.getX() + ", " + pan.getY();
    }
}
