/*
 * Groups the distant hill layers under "distantHills_mc", adding one static, winter-snowed part
 * for each entry in HILL_DISTANCES.
 */
package app.stage.scene;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.landscape.parts.StaticObjectPart;

public class GardenDecorPart extends LandscapePart {

	public static float[] HILL_DISTANCES = {3000, 9000, 15000, 20000};

	public GardenDecorPart() {
		super("distantHills_mc");
		// Index i maps to the child "hill(i+1)_mc", which uses its distance both for coloring and
		// for parallax: index 2 gives "hill3_mc" at 15000. Every added entry needs a matching
		// child.
		for(int i = 0; i < HILL_DISTANCES.length; i++) {
			float distance = HILL_DISTANCES[i];
			String pathToObject = "hill" + (i + 1) + "_mc";
			StaticObjectPart part = new StaticObjectPart(pathToObject, distance);
			part.setParallaxDistance(distance);
			part.snowInWinter = true;
			add(part);
		}
	}

}
