/*
 * Event named "swipe"; userDriven tells listeners whether a user caused it.
 */
package rs.lib.gl.control;

import rs.lib.mp.event.Event;

public class SwipeEvent extends Event {
	public boolean userDriven = true;
	
	public SwipeEvent() {
		super("swipe");
	}
}
