/*
 * Builds a house part with a smoke part and an animated garland; when the base class runs
 * doAddRooms, it creates five window-named rooms, fits a door to the w4 room and adds a static
 * basket object. The door field stays null until that hook has run.
 */
package app.town.cafe.row;

import rs.lib.mp.display.Point2;

import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.parts.StaticObjectPart;
import yo.lib.gl.stage.landscape.parts.garland.GarlandPart;
import yo.lib.gl.town.house.Door;
import yo.lib.gl.town.house.Room;
import yo.lib.gl.town.house.RoomFactory;
import yo.lib.gl.town.house.SimpleHousePart;

public class BasketHousePart extends SimpleHousePart {
	public Door door;

	public BasketHousePart(String name, float distance) {
		super(name, distance);
		Landscape.addHouseSmokePart(this, 15.0f, 17.0f, distance);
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
		roomFactory.livingEmpty("w1");
		roomFactory.livingEmpty("w2");
		roomFactory.livingClassic("w3");
		Room room = roomFactory.livingClassic("w4");
		this.door = new Door(room);
		this.door.openSoundName = "door_open-03";
		this.door.closeSoundName = "door_close-01";
		// The entry point is given in vector units and scaled by getVectorScale. At a scale of
		// 0.5, (897, 1105) becomes (448.5, 552.5).
		this.door.enterScreenPoint = new Point2(897.0f * getVectorScale(), 1105.0f * getVectorScale());
		this.door.enterRadius = 8;
		this.door.getController().setMaxAngle(120.0f);
		this.door.getController().setPivotAxis(2);
		room.addChild(this.door);
		roomFactory.atticClassic("w5");
		add(new StaticObjectPart("basket", 245.0f));
	}
}
