/*
 * Supplies random colours for lit windows, with one fixed palette for each kind of room: distant
 * lamps, offices, homes, and all-night stairs and halls. Each method draws one entry from its own
 * palette. The colours are plain 0xRRGGBB ints, the form that BuildingWindowSheet.addWindow takes.
 */
package yo.lib.gl.effects.building.lights;

import rs.lib.util.RandomUtils;

/**
 * Colours of lit windows.
 */
public class BlFactory {
	/**
	 * Lamps seen from afar: mostly warm yellow, some white, now and then a cold TV-like blue.
	 */
	private static final int[] DISTANT_WINDOW_COLORS = new int[] {
		0xffd27a, 0xffc45c, 0xffe3a3, 0xfff2d0, 0xffb347, 0xc8d8ff
	};

	public static int randomiseDistantWindowColor() {
		// The index range comes from the array length, so colours can be added or removed without
		// touching this method; the same holds for the other three methods.
		return DISTANT_WINDOW_COLORS[RandomUtils.randomIntInRange(0, DISTANT_WINDOW_COLORS.length - 1)];
	}

	/**
	 * Office lamps: mostly cold white, some warm.
	 */
	private static final int[] BUSINESS_WINDOW_COLORS = new int[] {
		0xf0f4ff, 0xe0ecff, 0xfff6e0, 0xd0e4ff
	};

	public static int randomiseBusinessWindowColor() {
		return BUSINESS_WINDOW_COLORS[RandomUtils.randomIntInRange(0, BUSINESS_WINDOW_COLORS.length - 1)];
	}

	/**
	 * Homes: warm lamps, sometimes the blue of a television.
	 */
	private static final int[] LIVING_WINDOW_COLORS = new int[] {
		0xffd27a, 0xffc45c, 0xffe3a3, 0xffb347, 0xfff2d0, 0x9fb8ff
	};

	public static int randomiseLivingWindowColor() {
		return LIVING_WINDOW_COLORS[RandomUtils.randomIntInRange(0, LIVING_WINDOW_COLORS.length - 1)];
	}

	/**
	 * Stairs and halls, lit all night: plain white or pale green.
	 */
	private static final int[] DUTY_WINDOW_COLORS = new int[] {
		0xf4f8ff, 0xe8fff0, 0xfffbe8
	};

	public static int randomiseDutyWindowColor() {
		return DUTY_WINDOW_COLORS[RandomUtils.randomIntInRange(0, DUTY_WINDOW_COLORS.length - 1)];
	}
}
