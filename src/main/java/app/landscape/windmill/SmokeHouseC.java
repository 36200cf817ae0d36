/*
 * Builds a three-room house part, all livingClassic, with a door on w3 that uses the -02 sounds,
 * max angle 120 and pivot axis 1. Unless Landscape.DISABLE_SMOKE is set, the constructor registers
 * a smoke part with 30 and 5 and the house's maxDistance.
 */
package app.landscape.windmill;

import rs.lib.core.Debug2;
import rs.lib.mp.display.Point2;

import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.town.house.Door;
import yo.lib.gl.town.house.House;
import yo.lib.gl.town.house.Room;
import yo.lib.gl.town.house.RoomFactory;
import yo.lib.gl.town.house.SimpleHousePart;

public final class SmokeHouseC extends SimpleHousePart {
	public Door door;

	public SmokeHouseC(String name, float maxDistance) {
		super(name, maxDistance);
		// The flag is checked only here, so it affects houses built after it changes, not existing
		// ones.
		if (!Landscape.DISABLE_SMOKE) {
			Landscape.addHouseSmokePart(this, 30.0f, 5.0f, maxDistance);
		}
	}

	public final Door getDoor() {
		return this.door;
	}

	@Override
	protected void doAddRooms() {
		House house = this.myHouse;
		RoomFactory roomFactory = house.getRoomFactory();
		roomFactory.livingClassic("w1");
		roomFactory.livingClassic("w2");
		Room room3 = roomFactory.livingClassic("w3");
		Door door = new Door(room3);
		this.door = door;
		door.openSoundName = "door_open-02";
		door.closeSoundName = "door_close-02";
		door.setEnterScreenPoint(
				new Point2(getVectorScale() * 820.0f, getVectorScale() * 1154.0f));
		door.enterRadius = 8;
		door.getController().setMaxAngle(120.0f);
		door.getController().setPivotAxis(1);
		room3.addChild(door);
	}
}
