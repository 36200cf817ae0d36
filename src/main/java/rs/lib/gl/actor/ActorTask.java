/*
 * Base script bound to one actor, which subclasses reach through myActor.
 */
package rs.lib.gl.actor;

import app.core.script.Script;

public class ActorTask extends Script {

	protected Actor myActor;
	
	public ActorTask(Actor actor) {
		myActor = actor;
	}
	
	public Actor getActor() {
		return myActor;
	}
}
