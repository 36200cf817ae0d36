/*
 * A house part with three living rooms, w1 to w3, made by the room factory. It has no door,
 * garland or smoke.
 */
package app.town.lineup;

import yo.lib.gl.town.house.RoomFactory;
import yo.lib.gl.town.house.SimpleHousePart;

public class LivingHousePart extends SimpleHousePart {
	public LivingHousePart(String name, float distance) {
		super(name, distance);
	}

	@Override
	protected void doAddRooms() {
		RoomFactory roomFactory = myHouse.getRoomFactory();
		roomFactory.livingClassic("w1");
		roomFactory.livingClassic("w2");
		roomFactory.livingClassic("w3");
	}
}
