/*
 * Event that carries the Thunderbolt it concerns, typed by one of four phase names: start, flash
 * start, flash end or finish.
 */
package yo.lib.gl.stage.model.thunder;

import rs.lib.mp.event.Event;

/**
 * Events from Thunderbolt summary
 */
public class ThunderboltEvent extends Event {

	public static final String FINISH = "boltFinish";
	public static final String FLASH_START = "boltFlashStart";
	public static final String FLASH_END = "boltFlashEnd";
	public static final String START = "boltStart";

	/**
	 * Set once in the constructor and returned unchanged by getBolt.
	 */
	private Thunderbolt myBolt;

	public ThunderboltEvent(String type, Thunderbolt bolt) {
		super(type);
		myBolt = bolt;
	}
	
	/**
	 * @return thunderbolt this event belongs to
	 */
	public Thunderbolt getBolt() {
		return myBolt;
	}
	
}
