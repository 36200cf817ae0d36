/*
 * A mutable pair of int bounds with public fields and no checks.
 */
package app.core;

/**
 * An int interval, both ends included.
 */
public class IntRange {

	public int start;
	public int end;

	public IntRange(int start, int end) {
		this.start = start;
		this.end = end;
	}
}
