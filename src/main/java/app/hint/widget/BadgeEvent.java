/*
 * Event named "badge" that carries the badge control whose state changed.
 */
package app.hint.widget;

import rs.lib.mp.event.Event;

public class BadgeEvent extends Event {
	public BaseBadge holder;
	public BadgeEvent(BaseBadge holder) {
		super("badge");
		this.holder = holder;
	}
}
