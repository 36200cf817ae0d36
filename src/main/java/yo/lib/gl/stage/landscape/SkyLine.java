/*
 * Polyline of points used to test whether a point lies beyond the line in the y direction.
 */
package yo.lib.gl.stage.landscape;

import rs.lib.mp.display.Point2;

public class SkyLine {
	private Point2[] myPoints = null;

	public SkyLine(Point2[] points) {
		myPoints = points;
	}
	
	/**
	 * Finds a segment whose x range contains p.x, interpolates the line's y there and reports
	 * coverage when p.y is greater. For segment (0,10)-(10,20) at x=5 the line's y is 15, so a
	 * point at y=16 is covered. A point outside every segment's x range is not covered.
	 */
	public boolean isCovered(Point2 p) {
		int size = myPoints.length;
		Point2 last = null;
		for (int i = 0; i < size; i++) {
			Point2 point = myPoints[i];
			if (last != null) {
				if (p.getX() >= last.getX() && p.getX() <= point.getX()) {
					float y = last.getY() + (p.getX() - last.getX()) * (point.getY() - last.getY()) / (point.getX() - last.getX());
					if (p.getY() > y) return true;
				}
			}
			last = point;
		}
		return false;
	}

}
