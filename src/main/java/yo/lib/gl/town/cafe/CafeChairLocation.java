/*
 * A street location for one cafe chair. Entering and leaving run ManCafeEntranceScript with codes
 * 3 and 4. On selection the man is placed at the chair's depth and seat screen position, added to
 * the street life and given a ManCafeScript, and the chair is marked busy.
 */
package yo.lib.gl.town.cafe;

import app.core.DebugLog;
import app.core.script.Script;

import yo.lib.gl.town.man.Man;
import yo.lib.gl.town.street.GateLocation;
import yo.lib.gl.town.street.Street;

public class CafeChairLocation extends GateLocation {
	public Man man;
	public Cafe cafe;
	public CafeTable table;
	public float seatX;
	public float seatY;

	public CafeChairLocation(String id, Street road, float worldX, float worldZ, float centerX, float centerY, int direction) {
		this.id = id;
		this.road = road;
		x = worldX;
		z = worldZ;
		seatX = centerX;
		seatY = centerY;
		this.direction = direction;
	}

	@Override
	public Script createEnterScript(Man man) {
		return new ManCafeEntranceScript(man, this, 3);
	}

	@Override
	public Script createExitScript(Man man, float x) {
		return new ManCafeEntranceScript(man, this, 4);
	}

	@Override
	public void selected(Man man) {
		// A busy chair is only logged; selection still seats the man and marks the chair busy.
		if(isBusy()) {
			DebugLog.logSevere("CafeChairLocation.add(), chair is busy, id=" + id);
		}

		man.setDirection(direction);

		man.setWorldZ(z);
		man.setScreenX(seatX);
		man.setScreenY(seatY);

		man.getStreetLife().addActor(man);
		man.runScript(new ManCafeScript(man, this));

		setBusy(true);

		man.setBigThreat(true);
	}
}
