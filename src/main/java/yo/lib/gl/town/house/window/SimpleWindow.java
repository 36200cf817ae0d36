/*
 * Adds nothing to Window; it only passes the room and clip name on.
 */
package yo.lib.gl.town.house.window;

import yo.lib.gl.town.house.Room;

/**
 * A window of a room by the name of its clips, lit with the room's light.
 */
public class SimpleWindow extends Window {
	public SimpleWindow(Room room, String name) {
		super(room, name);
	}
}
