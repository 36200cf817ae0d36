/*
 * Walking-horses part with distanceScale 1.5. On each start it replaces areas with two zones at y
 * 865: 0–320, entered only from the left, and 468–960, entered only from the right.
 */
package app.stage.scene;

import java.util.ArrayList;

import yo.lib.gl.stage.landscape.parts.horse.HorseWalkingArea;
import yo.lib.gl.stage.landscape.parts.horse.WalkingHorsesPart;

public class HorseWalkingPart extends WalkingHorsesPart {

	public HorseWalkingPart(String name) {
		super(name);
        distanceScale = 1.5f;
	}

	@Override
	protected void doStart() {
		// The base start runs before areas is replaced, so the base class never sees this list
		// during doStart().
		super.doStart();
		ArrayList<HorseWalkingArea> list = new ArrayList<>();
		HorseWalkingArea a = new HorseWalkingArea();
		a.leftEntrance = true;
		a.rightEntrance = false;
		a.leftBorder = 0;
		a.rightBorder = 320;
		a.y = 865;
		list.add(a);
		
		a = new HorseWalkingArea();
		a.leftEntrance = false;
		a.rightEntrance = true;
		a.leftBorder = 468;
		a.rightBorder = 960;
		a.y = 865;
		list.add(a);
		areas = list;
	}
}
