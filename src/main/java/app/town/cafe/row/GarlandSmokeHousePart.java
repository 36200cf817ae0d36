/*
 * Builds a house part with a smoke part and a garland. On room setup it creates two attic rooms
 * and five living rooms, adds extra windows to the w1, w6 and w8 rooms, and fits the door to the
 * w10 room.
 */
package app.town.cafe.row;

import rs.lib.mp.display.Point2;

import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.parts.garland.GarlandPart;
import yo.lib.gl.town.house.Door;
import yo.lib.gl.town.house.Room;
import yo.lib.gl.town.house.RoomFactory;
import yo.lib.gl.town.house.SimpleHousePart;
import yo.lib.gl.town.house.window.SimpleWindow;

public class GarlandSmokeHousePart extends SimpleHousePart {
	public Door door;

	public GarlandSmokeHousePart(String name, float distance) {
		super(name, distance);
		Landscape.addHouseSmokePart(this, 130.0f, 0.0f, distance);
		GarlandPart p = new GarlandPart("garland");
		p.setDistance(245.0f);
		p.period = 2000;
		p.offPhase = 0.1f;
		p.frameFraction = 0.5f;
		p.setStyle(1);
		add(p);
	}

	@Override
	protected void doAddRooms() {
		RoomFactory roomFactory = myHouse.getRoomFactory();
		// The room variable is reused. Each reassignment points at the room that the next window
		// or the door attaches to.
		Room room = roomFactory.atticClassic("w1");
		SimpleWindow w2 = new SimpleWindow(room, "w2");
		room.addChild(w2);
		roomFactory.atticClassic("w3");
		roomFactory.livingClassic("w4");
		roomFactory.livingClassic("w5");
		room = roomFactory.livingClassic("w6");
		roomFactory.windowClassic(room,"w7");
		room = roomFactory.livingClassic("w8");
		roomFactory.windowClassic(room, "w9");
		room = roomFactory.livingClassic("w10");
		this.door = new Door(room);
		this.door.openSoundName = "door_open-02";
		this.door.closeSoundName = "door_close-01";
		this.door.enterScreenPoint = new Point2(315.0f * getVectorScale(), 1103.0f * getVectorScale());
		// The entry radius is 0, where the basket, smoking and window houses use 8.
		this.door.enterRadius = 0;
		this.door.getController().setMaxAngle(120.0f);
		this.door.getController().setPivotAxis(2);
		room.addChild(this.door);
	}
}
