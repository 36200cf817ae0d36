/*
 * Event that carries the actor it concerns alongside its type string.
 */
package rs.lib.gl.actor;

import rs.lib.mp.event.Event;

public class ActorEvent extends Event {
	public Actor actor;
	public ActorEvent(String type, Actor actor) {
		super(type);
		this.actor = actor;
	}
}
