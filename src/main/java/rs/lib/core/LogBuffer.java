/*
 * Holds the shared capture flag and the text that Log2.logDebug appends to.
 */
package rs.lib.core;

public final class LogBuffer {
	public static boolean capturing;
	public static String existing;

	private LogBuffer() {
	}

	static {
		new LogBuffer();
		existing = "";
	}
}
