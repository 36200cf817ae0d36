/*
 * Generates a random straight flight segment for a PlaneBox. The angle, in degrees, is either a
 * fixed Float or drawn from a Range given to setAngle. Seven routes in ten cross from one side
 * edge to the other at a random height, with y rising or falling. The rest start on the top edge
 * and head down toward the farther side. A route that would pass the box's bottom is cut at that
 * edge.
 */
package yo.lib.gl.stage.sky.planes;

import app.core.Range;
import app.geometry.Segment;

import rs.lib.util.RandomUtils;

public class PlaneEesGenerator {

	private PlaneBox myBox;
	/**
	 * Holds either a Float or a Range; generateSegment checks which one it is.
	 */
	private Object myAngle;

	public PlaneEesGenerator(PlaneBox box) {
		myBox = box;
		myAngle = 5f;
	}

	public Segment generateSegment() {
		float w = myBox.getWidth();
		float h = myBox.getHeight();  
		float a = 0;

		if (myAngle instanceof Range) {
			Range range = (Range)(myAngle);
			a = RandomUtils.randomLerp(range.getStart(), range.getEnd());
		}
		else {
			a = (float)myAngle;
		}
		
		float x0, x1, y0, y1;
		boolean exitOnBottom = Math.random() < 0.3f;

		if (exitOnBottom) {
			x0 = (float)(Math.random() * w);
			x1 = w;
			if (!(x0 < w / 2)) {
				// mirror the angle to fly towards the left edge
				a += (90 - a) * 2;
				x1 = 0;
			}
			y0 = 0;
		}
		else {
	    	if (Math.random() < 0.5) {
		    	x0 = 0;
		    	x1 = w;
	    	}
	    	else {
	    		// Replaces a with 180 - a, the same slope pointing left; for example, 5 becomes
	    		// 175.
	    		a += (90 - a) * 2;
		    	x0 = w;
		    	x1 = 0;
	    	}

	    	if (Math.random() < 0.5) {
		    	// The start is kept high enough that a 5-degree descent across the full width
		    	// stays above the bottom.
		    	y0 = RandomUtils.randomLerp(0, Math.max(0, h - (float)(w * Math.tan(5 * Math.PI / 180))));
	    	}
	    	else {
	            // With the angle negated, y decreases along the route, and the start is at least
	            // half the width times tan 5°.
	            a = -a;
		    	float lap = (float)(w / 2 * Math.tan(5 * Math.PI / 180));
		    	y0 = RandomUtils.randomLerp(lap, Math.max(lap, h));
	    	}   		
		}

	    float k = (float)Math.tan(a * Math.PI / 180); //k = dy/dx
	    if (k != 0) {
	    	// Clipping example: a=175, x0=1000 and x1=0 give k≈-0.0875 and a drop of 87.5. With
	    	// h-y0=50, the route ends at y=h and x1≈1000-571=429.
	    	if (!((x1 - x0) * k < h - y0)) {
	    		// the route leaves through the bottom edge
	    		y1 = h;
	    		x1 = x0 + (h - y0) * (1 / k);
	    	}
	    	else {
	            y1 = (x1 - x0) * k + y0;
	    	}
	    }
	    else {
	       	y1 = (x1 - x0) * k + y0;
	    }
	    
	    // Shifts both y values by the box's y; x is unchanged.
	    return new Segment(x0, y0 - myBox.getY(), x1, y1 - myBox.getY());
	}
	
	public void setAngle(Object value) {
		myAngle = value;
	}

}
