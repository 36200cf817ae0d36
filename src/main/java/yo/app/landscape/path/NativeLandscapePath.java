/*
 * Takes the text after the last dot. An id without a dot comes back whole, since lastIndexOf gives
 * -1, and an id ending in a dot gives an empty string.
 */
package yo.app.landscape.path;

/**
 * Where a native landscape's files lie under the appdata landscape root.
 */
public final class NativeLandscapePath {
    private NativeLandscapePath() {
    }

    /**
     * The last part of the landscape id: "com.yowindow.village" gives "village".
     */
    public static String resolve(String landscapeId) {
        return landscapeId.substring(landscapeId.lastIndexOf('.') + 1);
    }
}
