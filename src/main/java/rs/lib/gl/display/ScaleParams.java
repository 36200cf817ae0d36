/*
 * Mutable holder of x and y scales plus an index and a factor.
 */
package rs.lib.gl.display;

public class ScaleParams {
	public float scaleX = 1;
	public float scaleY = 1;
	public int index = 0;
	public float factor = 1;

	public ScaleParams(int index, float factor) {
		this.index = index;
		this.factor = factor;
	}
}
