/*
 * Pairs a point with its timestamp, plus min and max values starting at 0.
 */
package rs.lib.gl.control;

import rs.lib.mp.display.Point2;

public class TimedControl {
	public long timestamp;
	public Point2 control;
	public float maxValue = 0; 
	public float minValue = 0;
	
	public TimedControl(long timestamp, Point2 control) {
		this.timestamp = timestamp;
		this.control = control;
	}
}
