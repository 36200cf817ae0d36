/*
 * Builds a fixed set of garland parts as children of one landscape part. Each named garland
 * becomes a GarlandPart at distance 225, and the three name groups differ only in style and blink
 * settings.
 */
package app.landscape.newyear;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.landscape.parts.garland.GarlandPart;

public class GarlandsPart extends LandscapePart {
	private static final String[] topGarlandNames = {"GarlandLamps", "GarlandHouse3"};
	private static final String[] houseGarlandNames = {"GarlandHouse2", "GarlandFineFood"};
	private static final String[] treeGarlandNames = {"GarlandTree4", "GarlandTree5"};

	public GarlandsPart() {
		for (String name : topGarlandNames) {
			GarlandPart part = new GarlandPart(name);
			part.setDistance(225.0f);
			part.period = 2000;
			part.offPhase = 0.3f;
			part.frameFraction = 0.5f;
			part.setStyle(1);
			add(part);
		}

		// House garlands set off phase and frame fraction but keep the default period.
		for (String name : houseGarlandNames) {
			GarlandPart part = new GarlandPart(name);
			part.setDistance(225.0f);
			part.setStyle(4);
			part.offPhase = 0.2f;
			part.frameFraction = 0.5f;
			add(part);
		}

		// Tree garlands keep the GarlandPart defaults for period, off phase and frame fraction;
		// only the style is set.
		for (String name : treeGarlandNames) {
			GarlandPart part = new GarlandPart(name);
			part.setDistance(225.0f);
			part.setStyle(2);
			add(part);
		}
	}
}
