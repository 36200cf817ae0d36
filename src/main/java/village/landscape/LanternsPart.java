/*
 * Adds four LanternPart children, named lantern1_mc through lantern4_mc, in that order.
 */
package village.landscape;

import yo.lib.gl.stage.landscape.LandscapePart;

public class LanternsPart extends LandscapePart {

	public LanternsPart() {
		for (int i = 0; i < 4; i++) {
			int num = i + 1;
			String name = "lantern" + num + "_mc";
			add(new LanternPart(name));
		}
	}
}
