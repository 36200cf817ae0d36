/*
 * Adds only a constructor; all sizing comes from HorizontalSizeable, given the SplitRegion.
 */
package rs.lib.gl.display;

import rs.lib.gl.sprite.SplitRegion;

/**
 * Three-part skin of a SplitRegion: the ends keep their length and the middle stretches.
 */
public class SplitRegionDisplay extends HorizontalSizeable {

	public SplitRegionDisplay(SplitRegion region) {
		super(region);
	}
}
