/*
 * Builds a house part with eight living rooms from the room factory. The last one, w8, also
 * receives the w9 window and the door. The door field stays null until the base class runs
 * doAddRooms.
 */
package app.town.lineup;

import rs.lib.mp.display.Point2;

import yo.lib.gl.town.house.Door;
import yo.lib.gl.town.house.Room;
import yo.lib.gl.town.house.RoomFactory;
import yo.lib.gl.town.house.SimpleHousePart;

public class LivingWindowHousePart extends SimpleHousePart {
	public Door door;

	public LivingWindowHousePart(String name, float distance) {
		super(name, distance);
	}

	@Override
	protected void doAddRooms() {
		RoomFactory roomFactory = myHouse.getRoomFactory();
		roomFactory.livingClassic("w1");
		roomFactory.livingClassic("w2");
		roomFactory.livingClassic("w3");
		roomFactory.livingClassic("w4");
		roomFactory.livingClassic("w5");
		roomFactory.livingClassic("w6");
		roomFactory.livingClassic("w7");
		Room room = roomFactory.livingClassic("w8");
		roomFactory.windowClassic(room, "w9");
		this.door = new Door(room);
		this.door.openSoundName = "door_open-03";
		this.door.closeSoundName = "door_close-01";
		// At a vector scale of 2 this point becomes (2050, 2098).
		this.door.enterScreenPoint = new Point2(1025.0f * getVectorScale(), 1049.0f * getVectorScale());
		this.door.enterRadius = 4;
		this.door.getController().setMaxAngle(120.0f);
		this.door.getController().setPivotAxis(2);
		room.addChild(this.door);
	}
}
