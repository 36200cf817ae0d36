/*
 * Builds a three-room house part: two livingEmpty rooms, then a livingClassic w3 that holds a door
 * with the -02 sounds, max angle 120 and pivot axis 2. The door is set only in doAddRooms, so
 * getDoor returns null before that.
 */
package app.landscape.windmill;

import rs.lib.mp.display.Point2;

import yo.lib.gl.town.house.Door;
import yo.lib.gl.town.house.House;
import yo.lib.gl.town.house.Room;
import yo.lib.gl.town.house.RoomFactory;
import yo.lib.gl.town.house.SimpleHousePart;

public final class DoorHouseC extends SimpleHousePart {
	public Door door;

	public DoorHouseC(String name, float maxDistance) {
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
		roomFactory.livingEmpty("w2");
		Room room3 = roomFactory.livingClassic("w3");
		Door door = new Door(room3);
		this.door = door;
		door.openSoundName = "door_open-02";
		door.closeSoundName = "door_close-02";
		// Both coordinates scale with getVectorScale, so a scale of 2 puts the enter point at
		// (204, 2304).
		door.setEnterScreenPoint(
				new Point2(getVectorScale() * 102.0f, getVectorScale() * 1152.0f));
		door.enterRadius = 8;
		door.getController().setMaxAngle(120.0f);
		door.getController().setPivotAxis(2);
		room3.addChild(door);
	}
}
