/*
 * Builds a row of seventeen non-interactive grass beacons, beacon1_mc to beacon17_mc, each at the
 * distance in the matching array slot; only the first is flagged wantContainer, and it is the
 * child EggHuntPart looks up by name.
 */
package app.landscape.parts;

import yo.lib.gl.stage.landscape.LandscapePart;

public class BeaconRow extends LandscapePart {

	public BeaconRow() {
		for(int i = 0; i < beaconDistances.length; i++) {
			float distance = beaconDistances[i];
			int beaconNumber = i + 1;
			GrassBeaconPart beacon = new GrassBeaconPart("beacon" + beaconNumber +  "_mc", distance);
			if (i == 0) beacon.wantContainer = true;
			beacon.interactive = false;
			add(beacon);
		}
	}
	
	private static final float[] beaconDistances = new float[] {20, 20, 50, 50, 50, 50, 20, 20, 50, 50, 50, 200, 200, 200, 200, 200, 200};

}
