/*
 * Builds one static mountain part per MountainHeights entry, using each height as its distance and
 * parallax distance.
 */
package app.landscape.windmill;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.landscape.parts.StaticObjectPart;

/**
 * Mountain layers, snowy in winter, each with parallax by its distance.
 */
public final class MountainsPart extends LandscapePart {
	public MountainsPart() {
		super();
		
		float[] heights = MountainHeights.getHeights();
		int index = 0;

		for (float height : heights) {
			// Incremented before use, so handles run mountain1 through mountain8.
			index++;
			String handle = "mountain" + index;
			StaticObjectPart mount = new StaticObjectPart(handle, height);
			mount.snowInWinter = true;
			mount.setParallaxDistance(height / 1.0F);
			this.add(mount);
		}
	}
}
