/*
 * Maps a density index from 0 to 5 to a scale factor, with a parallel array holding the bucket
 * name for each index.
 */
package rs.lib.core;

public final class DisplayDensity {
	public static final DisplayDensity instance = new DisplayDensity();
	private static final float[] densityScales = {0.75F, 1.0F, 1.5F, 2.0F, 3.0F, 4.0F};
	private static final String[] densityNames = {"ldpi", "mdpi", "hdpi", "xhdpi", "xxhdpi", "xxxhdpi"};

	public final String[] getDensityNames() {
		// Returns the stored array itself, so a caller that writes to it changes it for every
		// other caller.
		return densityNames;
	}

	private DisplayDensity() {
	}

	public final float[] getDensityScales() {
		return densityScales;
	}

	public final float getDensityScale(int densityIndex) {
		float scale;
		// Indexes outside 0 to 5 fall back to 1.0: index 2 gives 1.5, while index 9 or -1 gives
		// 1.0.
		if (densityIndex >= 0 && densityIndex <= 5) {
			scale = densityScales[densityIndex];
		} else {
			scale = 1.0F;
		}

		return scale;
	}

	public final float getDpiScale(int densityIndex) {
		return getDensityScale(densityIndex);
	}
}
