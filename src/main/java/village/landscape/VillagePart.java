/*
 * Assembles the village_mc landscape part at distance 200 from palms, houses, lanterns and a
 * static greenBack1_mc object, added in that order.
 */
package village.landscape;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.landscape.parts.StaticObjectPart;

public class VillagePart extends LandscapePart {
	public VillagePart() {
		super("village_mc");
		this.myDistance = 200f;
		LandscapePart part = new PalmsPart();
		add(part);

		part = new HousesPart();
		add(part);
		
		part = new LanternsPart();
		add(part);
		
		part = new StaticObjectPart("greenBack1_mc", 200f);
		add(part);
	}
}
