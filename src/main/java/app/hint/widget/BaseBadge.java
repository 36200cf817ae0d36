/*
 * Default badge: start does nothing and isActive is false, while subclasses announce changes
 * through the signal.
 */
package app.hint.widget;

import app.events.Signal;

import rs.lib.gl.control.UiControl;

public class BaseBadge extends UiControl {
	public final Signal eggHuntModelHolder = new Signal<>();
	public void start()
	{
		
	}
	public boolean isActive()
	{
		return false;
	}
}
