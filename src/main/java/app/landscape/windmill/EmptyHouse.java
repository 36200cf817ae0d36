/*
 * Builds a house part with two rooms, w1 and w2, both from livingEmpty; it adds no door and keeps
 * no state of its own.
 */
package app.landscape.windmill;

import yo.lib.gl.town.house.House;
import yo.lib.gl.town.house.RoomFactory;
import yo.lib.gl.town.house.SimpleHousePart;

public final class EmptyHouse extends SimpleHousePart {
	public EmptyHouse(String name, float maxDistance) {
		super(name, maxDistance);
	}

	@Override
	protected void doAddRooms() {
		House house = this.myHouse;
		RoomFactory roomFactory = house.getRoomFactory();
		roomFactory.livingEmpty("w1");
		roomFactory.livingEmpty("w2");
	}
}
