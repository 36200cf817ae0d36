/*
 * Handle to one tile layer already on the map: show or hide it, remove it, or drop its cached
 * tiles.
 */
package app.map.overlay;

/**
 * A tile layer added to the map.
 */
public interface MapTileOverlay {
    boolean isVisible();

    void setVisible(boolean isVisible);

    void remove();

    void clearTileCache();
}
