/*
 * A mutable 2D point with float coordinates, at the origin unless given values. Setters and
 * copyFrom change it in place, so every holder of a shared instance sees the change.
 */
package rs.lib.mp.display;

public final class Point2 {

	private float x;
	private float y;

	public Point2() {
		this.x = 0.0F;
		this.y = 0.0F;
	}

	public final float getX() {
		return this.x;
	}

	public final float getY() {
		return this.y;
	}

	public String toString() {
		return "x=" + this.x + ", y=" + this.y;
	}

	public final void setX(float f) {
		this.x = f;
	}

	public final void setY(float f) {
		this.y = f;
	}

	public Point2(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public final void setXY(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public final void copyFrom(Point2 p) {
		this.x = p.x;
		this.y = p.y;
	}
}
