/*
 * Immutable settings for creating a tile layer. They hold a Provider that returns tile bytes for
 * an x, y and zoom, plus the transparency, the starting visibility and an id. All four are fixed
 * by the constructor and read through accessors.
 */
package app.map.overlay;

/**
 * What a tile layer shows: its tiles, visibility and transparency (0 opaque, 1 invisible), and the
 * id it is known by in logs.
 */
public final class MapTileOverlayOptions {

    public interface Provider {
        /**
         * The image data of the tile, MapDimensions.tileSize pixels square.
         */
        byte[] getTile(int x, int y, int zoom);
    }

    private final Provider provider;
    private final float transparency;
    private final boolean visible;
    private final String id;

    public MapTileOverlayOptions(Provider provider, float transparency, boolean visible, String id) {
        this.provider = provider;
        this.transparency = transparency;
        this.visible = visible;
        this.id = id;
    }

    public boolean isVisible() {
        return visible;
    }

    public float transparency() {
        return transparency;
    }

    public Provider provider() {
        return provider;
    }

    public String getId() {
        return id;
    }
}
