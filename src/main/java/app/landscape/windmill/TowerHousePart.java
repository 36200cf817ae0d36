/*
 * A house part for the tower whose doAddRooms creates no rooms.
 */
package app.landscape.windmill;

import yo.lib.gl.town.house.SimpleHousePart;

/**
 * Tower house without rooms
 */
public final class TowerHousePart extends SimpleHousePart {
	public TowerHousePart(String path, float distance) {
		super(path, distance);
	}

	@Override
	protected void doAddRooms() {
	}
}
