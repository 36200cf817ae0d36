/*
 * Base for events created without a type string; it passes a null type to Event.
 */
package app.events;

import rs.lib.mp.event.Event;

public class BaseEvent extends Event {
    protected BaseEvent() {
        super((String) null);
    }
}
