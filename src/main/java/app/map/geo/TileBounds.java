package app.map.geo;

import android.graphics.RectF;

import app.map.MapDimensions;
import app.map.MapProjection;
import radar.tile.TileCoord;
import app.tile.render.TileMath;

/**
 * Singleton with no state; maps a tile to the screen rectangle it covers.
 */
public final class TileBounds {
    public static final TileBounds INSTANCE = new TileBounds();

    private TileBounds() {
    }

    /**
     * Returns the screen rectangle of a tile, inset on every side by {@link MapDimensions#smallTileSize}.
     * @param mapProjection Map projection
     * @param tileParams Tile params
     * @return Tile bounds on screen
     */
    public final RectF toScreenRect(MapProjection mapProjection, TileCoord tileParams) {
        TileMath.Bounds bounds = TileMath.boundsOf(tileParams.getTileX(), tileParams.getTileY(), tileParams.getZoom());
        // Screen y grows downward, so the tile's north-west corner gives the top-left point and
        // south-east the bottom-right.
        ScreenPoint topLeft = mapProjection.toScreenLocation(new GeoPoint(bounds.getNorth(), bounds.getWest()));
        ScreenPoint bottomRight = mapProjection.toScreenLocation(new GeoPoint(bounds.getSouth(), bounds.getEast()));
        int gap = MapDimensions.smallTileSize;
        // The inset applies on each side, so a tile 256 pixels wide with a gap of 2 yields 252.
        return new RectF(topLeft.getX() + gap, topLeft.getY() + gap, bottomRight.getX() - gap, bottomRight.getY() - gap);
    }
}
