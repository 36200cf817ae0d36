/*
 * Contract for finding a tile's ancestor at a lower zoom and building a tile from another tile's
 * image.
 */
package app.tile.model;

import radar.tile.TileParams;

public interface TileTransformer {
    TileParams parentParams(TileParams params, int targetZoom);
    TileData rescaleTile(TileParams params, TileData tile);
}
