/*
 * Adds four poles at distance 400 under poles_mc; the loop starts at 1, so they are named pole2_mc
 * to pole5_mc.
 */
package app.landscape.parts;

import yo.lib.gl.stage.landscape.LandscapePart;

public class PolesGroup extends LandscapePart {
	
	public PolesGroup() {
		super("poles_mc");
		for(int i = 1; i < 5; i++) {
			String instanceName = "pole" + (i + 1) + "_mc";
			PolePart pole = new PolePart(400, instanceName);
			add(pole);
		}
	}

}
