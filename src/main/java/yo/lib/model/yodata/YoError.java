/*
 * Names the two error markers: "notProvided" for absent data, and "notAvailable".
 */
package yo.lib.model.yodata;

public final class YoError {
	public static final String NOT_PROVIDED = "notProvided";
	public static final String NOT_AVAILABLE = "notAvailable";
	public static final YoError INSTANCE = new YoError();

	private YoError() {
	}
}
