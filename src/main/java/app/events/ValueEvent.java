/*
 * An Event of a given type that carries one arbitrary value.
 */
package app.events;

import rs.lib.mp.event.Event;

public class ValueEvent extends Event {
    public Object value;

    public ValueEvent(String type, Object value) {
        super(type);
        this.value = value;
    }
}
