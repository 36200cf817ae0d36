/*
 * Builds a two-room house part: w1 from livingEmpty and w2 from livingClassic, with a door on w2
 * that has max angle 180 and pivot axis 1. The door is created only inside doAddRooms, so getDoor
 * returns null until that hook has run.
 */
package app.landscape.windmill;

import rs.lib.mp.display.Point2;

import yo.lib.gl.town.house.Door;
import yo.lib.gl.town.house.House;
import yo.lib.gl.town.house.Room;
import yo.lib.gl.town.house.RoomFactory;
import yo.lib.gl.town.house.SimpleHousePart;

public final class DoorHouseB extends SimpleHousePart {
	public Door door;

	public DoorHouseB(String name, float maxDistance) {
		super(name, maxDistance);
	}

	public final Door getDoor() {
		return this.door;
	}

	@Override
	protected void doAddRooms() {
		House house = this.myHouse;
		RoomFactory roomFactory = house.getRoomFactory();
		roomFactory.livingEmpty("w1");
		Room room2 = roomFactory.livingClassic("w2");
		Door door = new Door(room2);
		this.door = door;
		door.openSoundName = "door_open-01";
		door.closeSoundName = "door_close-01";
		// The enter point is given in unscaled coordinates and multiplied by getVectorScale on
		// both axes, so a scale of 0.5 places it at (118, 578).
		door.setEnterScreenPoint(
				new Point2(getVectorScale() * 236.0f, getVectorScale() * 1156.0f));
		door.enterRadius = 8;
		door.getController().setMaxAngle(180.0f);
		door.getController().setPivotAxis(1);
		room2.addChild(door);
	}
}
