/*
 * Holds fixed heights for eight mountain layers; getHeights returns this same array each call.
 */
package app.landscape.windmill;

public final class MountainHeights {
	private static final float[] heights = new float[]{1000.0F, 1000.0F, 1000.0F, 1000.0F, 1500.0F, 4000.0F, 7000.0F, 10000.0F};

	public static final float[] getHeights() {
		return heights;
	}
}
