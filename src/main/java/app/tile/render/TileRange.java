/*
 * Immutable pair of corner tiles produced by TileMath.rangeOf. For a region that does not cross
 * the antimeridian, the north-east tile has the larger x and the smaller or equal y.
 */
package app.tile.render;

import radar.tile.TileCoord;

final public class TileRange {
    private final TileCoord northEastTile;
    private final TileCoord southWestTile;

    public TileRange(TileCoord northEastTile, TileCoord southWestTile) {
        this.northEastTile = northEastTile;
        this.southWestTile = southWestTile;
    }

    public final TileCoord getNorthEastTile() {
        return this.northEastTile;
    }

    public final TileCoord getSouthWestTile() {
        return this.southWestTile;
    }
}
