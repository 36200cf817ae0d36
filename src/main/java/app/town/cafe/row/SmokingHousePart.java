/*
 * Builds a house part with a smoke part and five living rooms. The room created last, w4, is the
 * one returned to receive the door, so w5 is made before it. The door field stays null until
 * doAddRooms runs.
 */
package app.town.cafe.row;

import rs.lib.mp.display.Point2;

import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.town.house.Door;
import yo.lib.gl.town.house.Room;
import yo.lib.gl.town.house.RoomFactory;
import yo.lib.gl.town.house.SimpleHousePart;

public class SmokingHousePart extends SimpleHousePart {
	public Door door;

	public SmokingHousePart(String name, float distance) {
		super(name, distance);
		Landscape.addHouseSmokePart(this, 100.0f, 5.0f, distance);
	}

	@Override
	protected void doAddRooms() {
		RoomFactory roomFactory = myHouse.getRoomFactory();
		roomFactory.livingClassic("w1");
		roomFactory.livingClassic("w2");
		roomFactory.livingClassic("w3");
		roomFactory.livingClassic("w5");
		Room room = roomFactory.livingClassic("w4");
		this.door = new Door(room);
		this.door.openSoundName = "door_open-02";
		this.door.closeSoundName = "door_close-02";
		// The entry point (57, 1100) is in vector units and is multiplied by getVectorScale like
		// the other house coordinates.
		this.door.enterScreenPoint = new Point2(57.0f * getVectorScale(), 1100.0f * getVectorScale());
		this.door.enterRadius = 8;
		this.door.getController().setMaxAngle(120.0f);
		this.door.getController().setPivotAxis(2);
		room.addChild(this.door);
	}
}
