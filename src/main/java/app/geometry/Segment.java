package app.geometry;

import rs.lib.mp.display.Point2;

public class Segment {
	public Point2 start;
	public Point2 end;

	/**
	 * NaN coordinates are replaced by 0 so lengths and angles are not poisoned by NaN.
	 */
	public Segment(float startX, float startY, float endX, float endY) {
		if(Float.isNaN(startX))
			startX = 0;

		if(Float.isNaN(startY))
			startY = 0;

		if(Float.isNaN(endX))
			endX = 0;

		if(Float.isNaN(endY))
			endY = 0;

		start = new Point2(startX, startY);
		end = new Point2(endX, endY);
	}

	/**
	 * set end of vector
	 *
	 * @param x x coordinate
	 * @param y y coordinate
	 */
	public void setEnd(float x, float y) {
		end.setX(x);
		end.setY(y);
	}

	/**
	 * set start of vector
	 *
	 * @param x x coordinate
	 * @param y y coordinate
	 */
	public void setStart(float x, float y) {
		start.setX(x);
		start.setY(y);
	}

	/**
	 * Degrees in (-180, 180], e.g. dx=0, dy=1 gives 90. A zero-length segment divides by zero here
	 * and yields NaN.
	 */
	public float getAngle () {
		float dx = getDx();
		float dy = getDy();
		float l = getLength();
		float angle = (float)(Math.atan2(dy/l, dx/l) * 180.0 / Math.PI);
		return angle;
	}

	public float getDx() {
		return (end.getX() - start.getX());
	}

	public float getDy() {
		return (end.getY() - start.getY());
	}

	public float getLength() {
		float dx = getDx();
		float dy = getDy();
		return (float)Math.sqrt(dx*dx + dy*dy);
	}

	@Override
	public String toString() {
		return "start=" + start + ", end=" + end;
	}
}
