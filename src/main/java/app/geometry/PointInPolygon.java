package app.geometry;

public class PointInPolygon {
	/**
	 * Check whether a point is inside a polygon
	 *
	 * @param pointX x of the point
	 * @param pointY y of the point
	 * @param polygon The format is [x1,y1,x2,y2,x3,y3,..., xn,yn]
	 * @return true if the point is inside the polygon
	 */
	public static boolean isInsidePolygon (double pointX, double pointY, double[]polygon) {
		// An odd trailing value is ignored, e.g. length 7 gives 3 vertices.
		int numVerts = (int)(polygon.length / 2f);
		double testx = pointX;
		double testy = pointY;
		// Even-odd ray casting: count the edges crossed by a horizontal ray to the left of the point
		int i;
		int j;
		boolean oddNodes = false;
		// j trails i by one vertex, starting at the last, so the closing edge from the last vertex
		// back to the first is tested too.
		for (i = 0, j = numVerts - 1; i < numVerts; j = i++) {
			// Half-open test: an edge counts only when exactly one endpoint is below testy, so a
			// vertex on the ray is counted once, and horizontal edges never divide by zero below.
			if ((polygon[i * 2 + 1] < testy && polygon[j * 2 + 1] >= testy) || (polygon[j * 2 + 1] < testy
				&& polygon[i * 2 + 1] >= testy)) {
				if (polygon[i * 2] <= testx || polygon[j * 2] <= testx) {
					// X where the edge meets the ray's line; a crossing counts only if it lies
					// strictly left of the point.
					if (polygon[i * 2] + (testy - polygon[i * 2 + 1]) / (polygon[j * 2 + 1] - polygon[i * 2 + 1])
						* (polygon[j * 2] - polygon[i * 2]) < testx) {
						oddNodes ^= true;
					}
				}
			}
		}
		return oddNodes;
	}
}
