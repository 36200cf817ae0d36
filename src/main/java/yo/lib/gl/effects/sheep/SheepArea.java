/*
 * Holds the polygon outline within which a flock may wander.
 */
package yo.lib.gl.effects.sheep;

import app.geometry.PolygonShape;

public class SheepArea {

	public PolygonShape outline;
	
	public SheepArea() {
		
	}
}
