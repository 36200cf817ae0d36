/*
 * Gives a display object's sort depth: an Actor supplies its world z, any other object its pseudoZ
 * field.
 */
package rs.lib.gl.actor;

import rs.lib.mp.display.DisplayObject;

public class ActorUtils {

	/**
	 * The depth an object is sorted by: an actor's world z, otherwise its pseudoZ (NaN when it
	 * has none).
	 */
	public static float getDobZ(DisplayObject dob) {
		if (dob instanceof Actor) return ((Actor) dob).getWorldZ();
		return dob.pseudoZ;
	}
}
