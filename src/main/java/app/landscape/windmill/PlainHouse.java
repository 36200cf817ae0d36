/*
 * Builds a house part with two rooms in order, w1 from livingEmpty and w2 from livingClassic, with
 * no door and no state of its own.
 */
package app.landscape.windmill;

import yo.lib.gl.town.house.House;
import yo.lib.gl.town.house.RoomFactory;
import yo.lib.gl.town.house.SimpleHousePart;

public final class PlainHouse extends SimpleHousePart {
	public PlainHouse(String name, float maxDistance) {
		super(name, maxDistance);
	}

	@Override
	protected void doAddRooms() {
		House house = this.myHouse;
		RoomFactory roomFactory = house.getRoomFactory();
		roomFactory.livingEmpty("w1");
		roomFactory.livingClassic("w2");
	}
}
