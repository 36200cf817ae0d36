/*
 * Storage contract for tiles: put a TileData, then fetch or remove it by its TileParams.
 */
package app.tile.model;

import radar.tile.TileParams;

public interface TileStore {
    void putTile(TileData tile);
    TileData getTile(TileParams params);
    void removeTile(TileParams params);
}
