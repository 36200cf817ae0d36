/*
 * Base for horse scripts: an ActorTask whose getHorse casts the task's actor to Horse.
 */
package yo.lib.gl.animals.horse.script;

import rs.lib.gl.actor.ActorTask;

import yo.lib.gl.animals.horse.Horse;

public class HorseScript extends ActorTask {

	public HorseScript(Horse horse) {
		super(horse);
	}
	
	public Horse getHorse() {
		return (Horse)myActor;
	}

}
