/*
 * Event that carries a type string and defines the type for opening the alarm clock.
 */
package yo.lib.gl.stage.landscape;

import rs.lib.mp.event.Event;

public class LandscapeHostEvent extends Event {
	public static final String OPEN_ALARM_CLOCK = "openAlarmClock";

	public LandscapeHostEvent(String type) {
		super(type);
	}
}
