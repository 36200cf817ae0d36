/*
 * Builds a house part with a style-2 garland at glow alpha 0.6 and two attic rooms. It also adds a
 * directly built room that holds the w3 window and the door. The door field is null until
 * doAddRooms runs.
 */
package app.town.lineup;

import rs.lib.mp.display.Point2;

import yo.lib.gl.stage.landscape.parts.garland.GarlandPart;
import yo.lib.gl.town.house.Door;
import yo.lib.gl.town.house.Room;
import yo.lib.gl.town.house.RoomFactory;
import yo.lib.gl.town.house.SimpleHousePart;
import yo.lib.gl.town.house.window.SimpleWindow;

public class GlowHousePart extends SimpleHousePart {
	public Door door;

	public GlowHousePart(String name, float distance) {
		super(name, distance);
		GarlandPart p = new GarlandPart("garland");
		// 300 + 10 gives 310, the distance MainStreetPart passes to its houses.
		p.setDistance(300.0f + 10.0f);
		p.setGlowAlpha(0.6f);
		p.setStyle(2);
		add(p);
	}

	@Override
	protected void doAddRooms() {
		RoomFactory roomFactory = myHouse.getRoomFactory();
		roomFactory.atticClassic("w1");
		roomFactory.atticClassic("w2");
		Room room = new Room(myHouse, 1);
		room.addChild(new SimpleWindow(room, "w3"));
		this.door = new Door(room);
		this.door.openSoundName = "door_open-02";
		this.door.closeSoundName = "door_close-01";
		this.door.enterScreenPoint = new Point2(169.0f * getVectorScale(), 1045.0f * getVectorScale());
		this.door.enterRadius = 8;
		this.door.getController().setMaxAngle(120.0f);
		this.door.getController().setPivotAxis(2);
		room.addChild(this.door);
	}
}
