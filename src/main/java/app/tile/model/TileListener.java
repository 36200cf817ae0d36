package app.tile.model;

import radar.tile.TileParams;

/**
 * Callback for tiles becoming available or starting to load.
 */
public interface TileListener {
    void onTileLoaded(TileData tileData);
    void onTileLoading(TileParams tileParams);
}
