/*
 * Holds the x borders, y and open sides of the strip where a walking horse may move.
 */
package yo.lib.gl.stage.landscape.parts.horse;

import rs.lib.gl.actor.ActorHandler;

public class HorseWalkingArea {
	public boolean leftEntrance = true ;
	public boolean rightEntrance = false ;
	public float leftBorder = 0;
	public float rightBorder = 500 ;
	public float y = 0;
	public ActorHandler locationTransform;
}
