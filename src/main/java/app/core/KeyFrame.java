/*
 * One keyframe for Interpolator2: a time on the x axis and its value.
 */
package app.core;

public class KeyFrame {
	
	public float time;
	public Object value;

	public KeyFrame(float time, Object value) {
		this.time = time;
		this.value = value;
	}
	
}
