/*
 * Wraps one map tile overlay and tracks which of its tiles are still loading, so callers can tell
 * when the overlay is complete and when its tile cache must be cleared. onTileLoading and
 * onTileLoaded keep loadingTiles and allTilesLoaded in step, show and hide toggle visibility, and
 * a load that finishes after a show sets needsReset so that the next show clears the cache.
 */
package radar.tile;

import app.map.log.AppLogger;
import app.map.overlay.MapTileOverlay;
import java.util.HashMap;
import java.util.Map;

public final class TileOverlayHolder {
    /**
     * Shared key builder; keys have the form x_y_zoom, so within one overlay a tile is tracked by
     * its position only.
     */
    public static final TileKeys keys = new TileKeys();
    private boolean allTilesLoaded;
    private final String id;
    private final Map<String, TileParams> loadingTiles;
    private boolean needsReset;
    private boolean showRequested;
    private final MapTileOverlay tileOverlay;

    public TileOverlayHolder(String id, MapTileOverlay tileOverlay, boolean allTilesLoaded) {
        this.id = id;
        this.tileOverlay = tileOverlay;
        this.allTilesLoaded = true;
        this.loadingTiles = new HashMap<>();
        this.allTilesLoaded = allTilesLoaded;
    }

    /**
     * Invariant checked after every load event: allTilesLoaded is true exactly when no tile is
     * loading, and a breach throws.
     */
    private final void validate() {
        if (!this.allTilesLoaded && this.loadingTiles.isEmpty()) {
            throw new IllegalStateException("Validation failed for " + this.id);
        } else if (this.allTilesLoaded && !this.loadingTiles.isEmpty()) {
            throw new IllegalStateException("Validation failed for " + this.id);
        }
    }

    public final void onTileLoaded(TileParams tileParams) {
        // Captured before the removal, so the reset check below sees whether loads were pending
        // when this one finished.
        boolean hasLoadingTiles = hasLoadingTiles();
        this.loadingTiles.remove(keys.createKey(tileParams));
        if (!hasLoadingTiles() && !this.allTilesLoaded) {
            this.allTilesLoaded = true;
            AppLogger.info("YoRadar::TileOverlayWrapper", "setTileLoaded: %s. All tiles loaded", tileParams.getTimeMoment());
        }
        // A tile finished while the overlay was already shown, so its cache has to be cleared on the next show.
        if (this.showRequested && hasLoadingTiles) {
            this.needsReset = true;
        }
        validate();
    }

    public final void onTileLoading(TileParams tileParams) {
        // A repeated loading call for the same position overwrites the entry, so a single later
        // onTileLoaded clears it.
        this.loadingTiles.put(keys.createKey(tileParams), tileParams);
        boolean wasLoaded = this.allTilesLoaded;
        this.allTilesLoaded = false;
        if (wasLoaded) {
            AppLogger.info("YoRadar::TileOverlayWrapper", "setTileLoading: %s. Overlay loading ...", tileParams.getTimeMoment());
        }
        validate();
    }

    public final boolean isAllTilesLoaded() {
        return this.allTilesLoaded;
    }

    public final boolean hasLoadingTiles() {
        return !this.loadingTiles.isEmpty();
    }

    public final boolean isShowRequested() {
        return this.showRequested;
    }

    public final boolean isVisible() {
        return this.tileOverlay.isVisible();
    }

    public final void remove() {
        this.tileOverlay.remove();
    }

    public final void reset() {
        AppLogger.info("YoRadar::TileOverlayWrapper", "reset: " + this.id);
        this.tileOverlay.clearTileCache();
        this.needsReset = false;
    }

    private final void setVisibleInternal(boolean visible) {
        if (this.tileOverlay.isVisible() != visible) {
            this.tileOverlay.setVisible(visible);
        }
    }

    public final void show() {
        boolean needsReset = this.needsReset;
        boolean visible = isVisible();
        AppLogger.info("YoRadar::TileOverlayWrapper", "show: " + this.id + " visible=" + visible + ", needsReset=" + needsReset);
        // showRequested is set only when the overlay goes from hidden to visible, and hide never
        // clears it.
        if (!visible) {
            setVisibleInternal(true);
            this.showRequested = true;
        }
        // Runs whether or not the overlay was already visible, and reset also clears needsReset.
        if (needsReset) {
            reset();
        }
    }

    public final void hide() {
        AppLogger.info("YoRadar::TileOverlayWrapper", "hide: " + this.id);
        setVisibleInternal(false);
    }

    public static final class TileKeys {
        private TileKeys() {
        }

        public final String createKey(TileParams tileParams) {
            return tileParams.getTileX() + "_" + tileParams.getTileY() + "_" + tileParams.getZoom();
        }
    }

    /**
     * Returns the same value as isAllTilesLoaded; isLoading likewise mirrors hasLoadingTiles.
     */
    public final boolean isLoaded() {
        return this.allTilesLoaded;
    }

    public final boolean isLoading() {
        return hasLoadingTiles();
    }
}
