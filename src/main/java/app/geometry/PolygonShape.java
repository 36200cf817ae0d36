/*
 * Wraps a flat coordinate array [x1,y1,...,xn,yn] as a polygon, computing its axis-aligned
 * bounding box lazily and passing point containment to PointInPolygon's even-odd test.
 */
package app.geometry;

import rs.lib.mp.display.Rectangle;

public class PolygonShape {
	public double[] coords;
	private Rectangle bounds = null;

	public PolygonShape(double[] coords) {
		this.coords = coords;
	}

	/**
	 * The box is built once on the first call and then cached, so later changes to coords are not
	 * reflected; an empty array leaves it null. Example: (2,3) then (0,5) gives x=0, y=3, width=2,
	 * height=2.
	 */
	public Rectangle getBounds() {
		if(bounds == null) {
			int count = (int)((float)coords.length / 2f);
			for(int i = 0; i < count; i++) {
				double x = coords[i * 2];
				double y = coords[i * 2 + 1];
				if(bounds == null)
					bounds = new Rectangle((float)x, (float)y, 0, 0);
				else {
					if(x < bounds.getX()) {
						bounds.setWidth((float)(bounds.getWidth() + bounds.getX() - x));
						bounds.setX((float)x);
					}
					if(y < bounds.getY()) {
						bounds.setHeight((float)(bounds.getHeight() + bounds.getY() - y));
						bounds.setY((float)y);
					}
					if(x > bounds.getX() + bounds.getWidth())
						bounds.setWidth((float)(x - bounds.getX()));
					if(y > bounds.getY() + bounds.getHeight())
						bounds.setHeight((float)(y - bounds.getY()));
				}
			}
		}
		return bounds;
	}

	public boolean isInside(double x, double y) {
		return PointInPolygon.isInsidePolygon(x, y, coords);
	}
}
