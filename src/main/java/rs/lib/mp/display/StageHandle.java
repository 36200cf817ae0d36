/*
 * Binds one stage to its own event signal. The stage is fixed at construction and can be read back
 * only from this package or from subclasses.
 */
package rs.lib.mp.display;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Signal;

public class StageHandle {

	private final Stage stage;
	
	private Signal<Event> events;

	
	public StageHandle(Stage myStage) {
		stage = myStage;
		events = new Signal<Event>(false, 1, null);
	}

	protected final Stage getStage() {
		return stage;
	}

	
	public final Signal<Event> getEvents() {
		return events;
	}
	
	
}
