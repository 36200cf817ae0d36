/*
 * Base handler with one overridable method that receives an actor.
 */
package rs.lib.gl.actor;

public class ActorHandler {
	public void handleActor(Actor actor) {
        throw new NullPointerException();
	}
}
