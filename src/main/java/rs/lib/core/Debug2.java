/*
 * Holds process-wide boolean switches as public static fields, each false until some code sets it.
 * Log2.logIfVerbose, for one, reads isVerbose.
 */
package rs.lib.core;

public final class Debug2 {
	public static boolean isEnabled;
	public static boolean isVerbose;
	public static boolean isTracing;
	public static boolean DEBUG;
	public static boolean isDebug;
	public static boolean enabled;
	public static boolean throwOnError;
	public static boolean throwOnAssert;
	public static boolean isBeta;
	public static boolean debugMode;
	public static boolean useBetaServer;
	public static boolean isDevelopment;
	public static boolean development;
	public static boolean isFastCheck;
	public static boolean skipPermissionCheck;
	public static boolean skipDateCheck;
	public static boolean isLogEnabled;
	public static boolean isLogSevere;

	private Debug2() {
	}

	static {
		// Runs the private constructor once when the class loads, and no flag is changed by it.
		new Debug2();
	}
	public static boolean debugEnabled;
	public static boolean skipChecks;
	public static boolean isTest;
	public static boolean isStrict;
	public static boolean testMode;
	public static boolean devMode;
	public static boolean developerMode;
	public static boolean verbose;
	public static boolean showDetails;
	public static boolean advancedEnabled;
}
