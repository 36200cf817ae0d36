/*
 * Builds a house part with two attic rooms and four living rooms made by the room factory. Extra
 * windows go to w1, w4 and w6. The door goes to a separate room built directly with new Room
 * rather than through the factory. The door field is null until doAddRooms runs.
 */
package app.town.cafe.row;

import rs.lib.mp.display.Point2;

import yo.lib.gl.town.house.Door;
import yo.lib.gl.town.house.Room;
import yo.lib.gl.town.house.RoomFactory;
import yo.lib.gl.town.house.SimpleHousePart;
import yo.lib.gl.town.house.window.SimpleWindow;

public class WindowHousePart extends SimpleHousePart {
	public Door door;
	
	public WindowHousePart(String name, float distance) {
		super(name, distance);
	}

	@Override
	protected void doAddRooms() {
		RoomFactory roomFactory = myHouse.getRoomFactory();
		Room room = roomFactory.atticClassic("w1");
		room.addChild(new SimpleWindow(room, "w2"));
		roomFactory.atticClassic("w3");
		room = roomFactory.livingClassic("w4");
		roomFactory.windowClassic(room,"w5");
		room = roomFactory.livingClassic("w6");
		roomFactory.windowClassic(room, "w7");
		roomFactory.livingClassic("w8");
		roomFactory.livingClassic("w9");
		// This room has no window of its own; it only holds the door.
		room = new Room(myHouse, 1);
		this.door = new Door(room);
		this.door.openSoundName = "door_open-01";
		this.door.closeSoundName = "door_close-01";
		this.door.enterScreenPoint = new Point2(1103.0f * getVectorScale(), 1103.0f * getVectorScale());
		this.door.enterRadius = 8;
		this.door.getController().setMaxAngle(120.0f);
		this.door.getController().setPivotAxis(2);
		room.addChild(this.door);
	}
}
