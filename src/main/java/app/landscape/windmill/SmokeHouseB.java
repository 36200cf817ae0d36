/*
 * Builds a four-room house part, three livingClassic rooms and a livingEmpty w4, with a door on
 * w2. A smoke part is registered in the constructor unless Landscape.DISABLE_SMOKE is set; the
 * door exists only once doAddRooms has run.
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

public final class SmokeHouseB extends SimpleHousePart {
	public Door door;

	public SmokeHouseB(String name, float maxDistance) {
		super(name, maxDistance);
		// The flag is read once per house at construction, so changing DISABLE_SMOKE later neither
		// adds nor removes smoke on existing houses.
		if (!Landscape.DISABLE_SMOKE) {
			Landscape.addHouseSmokePart(this, 100.0f, 5.0f, maxDistance);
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
		Room room2 = roomFactory.livingClassic("w2");
		Door door = new Door(room2);
		this.door = door;
		door.openSoundName = "door_open-01";
		door.closeSoundName = "door_close-01";
		// With a vector scale of 1 the enter point stays at (965, 1132).
		door.setEnterScreenPoint(
				new Point2(getVectorScale() * 965.0f, getVectorScale() * 1132.0f));
		door.enterRadius = 8;
		door.getController().setMaxAngle(120.0f);
		door.getController().setPivotAxis(2);
		room2.addChild(door);
		// These rooms are created after the door is attached to w2, so factory calls still run in
		// order w1 to w4.
		roomFactory.livingClassic("w3");
		roomFactory.livingEmpty("w4");
	}
}
