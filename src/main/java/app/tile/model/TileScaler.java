/*
 * Moves tiles between zoom levels. parentParams maps a tile to its ancestor at a lower zoom,
 * rescaleTile crops and enlarges an ancestor's image into a deeper tile, and splitIntoChildren
 * lists the descendants that cover a tile at a higher zoom.
 */
package app.tile.model;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;

import app.tile.render.TileRenderer;

import radar.tile.TileParams;

public final class TileScaler implements TileTransformer {

    @Override
    public TileParams parentParams(TileParams params, int targetZoom) {
        // targetZoom must not exceed the tile's zoom for this shift to be a scale factor. For
        // example, going from zoom 5 to zoom 3 gives a factor of 4, so x = 13 maps to 3.
        int scaleFactor = 1 << (params.getZoom() - targetZoom);
        int xTile = params.getX() / scaleFactor;
        int yTile = params.getY() / scaleFactor;
        return new TileParams(xTile, yTile, targetZoom, params.getTime(), params.getLayer());
    }

    @Override
    public TileData rescaleTile(TileParams targetParams, TileData sourceTile) {
        int sourceZoom = sourceTile.params.getZoom();
        int targetZoom = targetParams.getZoom();

        // The source must be at the same or a lower zoom than the target, and the target zoom must
        // be at least 1.
        if (!(targetZoom >= sourceZoom && targetZoom >= 1)) {
            throw new IllegalStateException("Invalid target zoom level");
        }

        int scaleCoef = 1 << (targetZoom - sourceZoom);
        // This uses a fixed 256 rather than TileData.tileSize. With a coefficient of 4, each
        // target tile covers 64 source pixels.
        int tileSizeOnScaledImage = 256 / scaleCoef;

        int targetTileX = targetParams.getX();
        int targetTileY = targetParams.getY();
        // The ancestor position is derived from the target, not from sourceTile.params, so the
        // source is expected to be that ancestor.
        int scaledSourceTileX = targetParams.getX() / scaleCoef;
        int scaledSourceTileY = targetParams.getY() / scaleCoef;

        // The offset is the target's position inside its ancestor. For example, from source zoom 3
        // to target zoom 5 with x = 13: 13/4 = 3, 13 - 12 = 1, so the crop starts at pixel 64.
        byte[] targetData = TileRenderer.INSTANCE.cropTile(
            sourceTile.data,
            targetTileX - scaledSourceTileX * scaleCoef,
            targetTileY - scaledSourceTileY * scaleCoef,
            tileSizeOnScaledImage
        );

        return new TileData(targetParams, targetData);
    }

    /**
     * The tiles at the given zoom that cover the given tile.
     */
    public static List<TileParams> paramsAtZoom(TileParams param, int zoom) {
        return Companion.splitIntoChildren(param, zoom);
    }

    final static public Companion Companion = new Companion();

    static public final class Companion {
        private Companion() {
        }

        public final List<TileParams> splitIntoChildren(TileParams param, int zoom) {
            // Asking for a lower zoom throws an Error, and the same zoom yields a single copy of
            // the tile.
            if (param.getZoom() > zoom) {
                throw new Error("Not supported");
            } else if (param.getZoom() == zoom) {
                return CollectionsKt.listOf(new TileParams(param));
            } else {
                int subTilesPerSide = 1 << (zoom - param.getZoom());
                List<TileParams> resultList = new ArrayList<>(subTilesPerSide * subTilesPerSide);

                // x is the outer loop and y the inner loop. For example, (1, 2) at zoom 3 split to
                // zoom 4 gives (2,4), (2,5), (3,4), (3,5).
                for (int x = param.getX() * subTilesPerSide; x < subTilesPerSide + param.getX() * subTilesPerSide; x++) {
                    for (int y = param.getY() * subTilesPerSide; y < subTilesPerSide + param.getY() * subTilesPerSide; y++) {
                        resultList.add(new TileParams(x, y, zoom, param.getTime(), param.getLayer()));
                    }
                }

                return resultList;
            }
        }
    }
}
