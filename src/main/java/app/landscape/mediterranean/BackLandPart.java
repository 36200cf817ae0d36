/*
 * Builds the back land layer at distance 300 from two children, the air-covered ground_mc and the
 * static trees_mc, both also at distance 300.
 */
package app.landscape.mediterranean;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.landscape.parts.AirCoveredPart;
import yo.lib.gl.stage.landscape.parts.StaticObjectPart;

public class BackLandPart extends LandscapePart {
	public BackLandPart() {
		super("backLand_mc");
		myDistance = 300;
		LandscapePart groundPart = new AirCoveredPart("ground_mc", 150f, 300);
		add(groundPart);
		LandscapePart part = new StaticObjectPart("trees_mc", 300);
		add(part);
	}
}
