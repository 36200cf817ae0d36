package app.core;

/**
 * A float interval. An end of NaN collapses the range to its start.
 */
public class Range {

	private float myStart;
	private float myEnd;
	
	public Range(float start, float end) {
		setRange(start, end);
	}

	public void setRange(float start, float end) {
		myStart = start;
		myEnd = !Float.isNaN(end) ? end : start;
	}
	
	public float getEnd2() {
		return myEnd;
	}

	public float getStart2() {
		return myStart;
	}

	public float getCenter() {
		float length = getEnd2() - getStart2();
		return getStart2() + length/2;
	}

	/**
	 * The result falls in [start, end). If end is below start, the result falls in the reversed
	 * interval.
	 */
	public float randomValue() {
		double start = getStart2();
		double r = Math.random();
		double length = getEnd2() - getStart2();
		return (float)(start + r*length);
	}

	public String toString() {
		return "getStart()=" + getStart2() + ", getEnd()=" + getEnd2();
	}

}
