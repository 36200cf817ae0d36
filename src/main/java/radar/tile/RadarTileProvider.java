/*
 * Supplies tile bytes to a map tile overlay by building TileParams for the requested coordinates
 * with a fixed time moment and radar type, then reading from the tile repository.
 */
package radar.tile;

import app.map.log.AppLogger;
import app.map.overlay.MapTileOverlayOptions;
import app.tile.model.TileData;
import app.tile.model.TileRepository;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class RadarTileProvider implements MapTileOverlayOptions.Provider {
    private final RadarType api;
    private final TimeMoment timeMoment;
    private final TileRepository tileRepository;

    static {
        new Companion();
    }

    public RadarTileProvider(TileRepository tileRepository, TimeMoment timeMoment, RadarType api) {
        this.tileRepository = tileRepository;
        this.timeMoment = timeMoment;
        this.api = api;
    }

    public final void setErrorListener(Function1<? super Throwable, Unit> listener) {
    }

    @Override
    public byte[] getTile(int x, int y, int zoom) {
        TileParams tileParams = new TileParams(x, y, zoom, this.timeMoment, this.api);
        // Only tiles at the repository's base zoom are flagged high-res; other zooms keep the
        // default false.
        if (this.tileRepository.getBaseZoom() == zoom) {
            tileParams.setHighRes(true);
        }
        TileData tileData = this.tileRepository.getTile(tileParams);
        // Missing data is logged and reported to the overlay as null.
        if (tileData != null) {
            return tileData.data;
        }
        AppLogger.log("NewRadarTileProvider", "getTile: tile data empty for %s", tileParams);
        return null;
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
