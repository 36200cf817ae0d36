package rs.lib.core;

/**
 * Plain static flags, all false until set; logIfVerbose reads isVerbose.
 */
public final class Debug2 {
	public static boolean isEnabled;
	public static boolean isVerbose;
	public static boolean isTracing;

	private Debug2() {
	}

	static {
		new Debug2();
	}
}
