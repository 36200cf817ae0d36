/*
 * One touch position paired with the millisecond time it was sampled.
 */
package football.game;

import rs.lib.mp.display.Point2;

public class TimedPoint {
	public long time;
	public Point2 point;
	
	public TimedPoint(long time, Point2 point) {
		this.time = time;
		this.point = point;
	}
		
}
