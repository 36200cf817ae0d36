/*
 * Shared, mutable tile-size values; smallTileSize is a quarter of 256, which is 64.
 */
package app.map;

public final class MapDimensions {
    public static int tileSize = 256;
    public static int smallTileSize = (256 / 4);
    private static int defaultTileSize = 256;

    static {
        new MapDimensions();
    }

    private MapDimensions() {
    }
}
