/*
 * Groups five lanterns, lantern1_mc to lantern5_mc, all at distance 400, under the lanterns_mc
 * container.
 */
package app.landscape.parts;

import yo.lib.gl.stage.landscape.LandscapePart;

public class LanternsGroup extends LandscapePart {
	
	public LanternsGroup() {
		super("lanterns_mc");
	
		for(int i = 0; i < 5; i++) {
			int number = i + 1;
			LanternPart lantern = new LanternPart(400, "lantern" + number + "_mc");
			add(lantern);
		}
		
	}
	
	
}
