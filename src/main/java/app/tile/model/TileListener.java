package app.tile.model;

import radar.tile.TileParams;

/**
 * Callback for tiles becoming available or being dropped.
 */
public interface TileListener {
    void onTileLoaded(TileData tileData);
    void onTileRemoved(TileParams tileParams);
}
