/*
 * Adds one HouseLightPart per chosen entry of a fixed spec table, naming each part after its
 * one-based table position.
 */
package village.landscape;

import yo.lib.gl.stage.landscape.LandscapePart;

public class HousesPart extends LandscapePart {

	private final static HouseSpec[] houseSpecs = {
			new HouseSpec("Müller", 7f, 22f, true),
			new HouseSpec("Virtanen", 9f, 0f),
			new HouseSpec("Jones", 9f, 0f),
			new HouseSpec("Simths", 8f, 0.5f, true),
			new HouseSpec("Tower", 7f, 1.5f, false, "tower"),
			new HouseSpec("Ivanovs", 10f, 1.25f, true),
			new HouseSpec("Martin", 7.5f, 23.25f),
			new HouseSpec("Novák", 9f, 0f)
	};

	public HousesPart() {
		// Indices 0, 3, 4, 5 and 6 give parts house1_mc, house4_mc, house5_mc, house6_mc and
		// house7_mc, in that order.
		addHouse(0);
		addHouse(3);
		addHouse(4);
		addHouse(5);
		addHouse(6);
	}
	
	private void addHouse(int index) {
		int num = index + 1;
		String name = "house" + num + "_mc";
		add(new HouseLightPart(name, houseSpecs[index]));
	}
}
