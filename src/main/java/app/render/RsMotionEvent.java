/*
 * Event that wraps an Android MotionEvent and gives helpers for its action and coordinates.
 * Dispatch code can fill in the public target, consumed and handled fields as the event travels.
 */
package app.render;

import android.view.MotionEvent;

import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.event.Event;

public class RsMotionEvent extends Event {
	
	private final MotionEvent motionEvent;
	
	/**
	 * Left null by the constructor and set only by code outside this class.
	 */
	public DisplayObjectContainer target;
	
	public boolean consumed = false;
	public boolean handled = false;

	public RsMotionEvent(MotionEvent motionEvent, long time) {
		
		super("RsEvent");

		this.motionEvent = motionEvent;
	}

	public int getAction() {
		
		return motionEvent.getAction();
	}
	
	public MotionEvent getMotionEvent() {
		
		return motionEvent;
	}
	
	public float getX() {
		
		return motionEvent.getX();
	}

	public float getY() {
		
		return motionEvent.getY();
	}
	
	/**
	 * Any extra pointer touching down counts as a down, just like the first finger.
	 */
	public boolean isDown() {
		
		return motionEvent.getAction() == MotionEvent.ACTION_DOWN || motionEvent.getAction() == MotionEvent.ACTION_POINTER_DOWN;
	}
	
	public boolean isMove() {
		
		return motionEvent.getAction() == MotionEvent.ACTION_MOVE;
	}
	
	/**
	 * Cancel counts as an up, so a gesture the system aborts ends the same way a lifted finger
	 * does.
	 */
	public boolean isUp() {
		
		return motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL || motionEvent.getAction() == MotionEvent.ACTION_POINTER_UP;
	}

	
}
