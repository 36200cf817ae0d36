/*
 * Holds a float interval; a NaN end collapses it to its start, so getCenter and randomValue then
 * return the start. randomValue picks uniformly from the start up to the end: Range(2, 6) yields
 * values from 2 up to below 6.
 */
package app.core;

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
	
	public float getEnd() {
		return myEnd;
	}

	public float getStart() {
		return myStart;
	}

	public float getCenter() {
		float length = getEnd() - getStart();
		return getStart() + length/2;
	}

	public float randomValue() {
		double start = getStart();
		double r = Math.random();
		double length = getEnd() - getStart();
		return (float)(start + r*length);
	}

	public String toString() {
		return "getStart()=" + getStart() + ", getEnd()=" + getEnd();
	}

}
