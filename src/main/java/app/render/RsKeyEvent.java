/*
 * Event of type "RsKeyEvent" that wraps an Android KeyEvent, with a public handled flag for
 * listeners to set.
 */
package app.render;

import android.view.KeyEvent;

import rs.lib.mp.event.Event;

public class RsKeyEvent extends Event {
	
	private final KeyEvent keyEvent;
	
	public boolean handled = false;

	public RsKeyEvent(KeyEvent keyEvent, long time) {
		
		super("RsKeyEvent");

		this.keyEvent = keyEvent;
	}
	
	public KeyEvent getKeyEvent() {
		
		return keyEvent;
	}

}
