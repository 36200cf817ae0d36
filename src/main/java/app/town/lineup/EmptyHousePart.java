/*
 * A house part that adds no rooms, windows or doors when the room hook runs.
 */
package app.town.lineup;

import yo.lib.gl.town.house.SimpleHousePart;

public class EmptyHousePart extends SimpleHousePart {
	public EmptyHousePart(String name, float distance) {
		super(name, distance);
	}

	@Override
	protected void doAddRooms() {
		myHouse.getRoomFactory();
	}
}
