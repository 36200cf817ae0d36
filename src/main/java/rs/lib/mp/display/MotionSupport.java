/*
 * Owns a single event signal that listeners reach through getEvents.
 */
package rs.lib.mp.display;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Signal;

public class MotionSupport {

	
	private Signal<Event> events = new Signal<Event>(false, 1, null);
	
	public boolean isActive() {
		throw(null);
		
	}
	

	public final Signal<Event> getEvents() {
		return events;
	}
	
	
}
