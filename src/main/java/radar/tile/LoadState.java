/*
 * Load states for a radar tile, with a factory that derives the state from a TileData and splits
 * the loaded case by resolution.
 */
package radar.tile;

import app.tile.model.TileData;
import kotlin.NoWhenBranchMatchedException;

public enum LoadState {
    DEFAULT,
    LOADING,
    ERROR,
    LOADED_LOW_RES,
    LOADED_HIGH_RES;
    
    public static final TileStateFactory Companion = new TileStateFactory();

    private LoadState() {
    }

    public final boolean isError() {
        return this == ERROR;
    }

    public static final class TileStateFactory {
        private TileStateFactory() {
        }

        /**
         * STATE_LOADED maps to LOADED_HIGH_RES when the tile's params carry the highRes flag and
         * to LOADED_LOW_RES otherwise; any other unmatched state throws
         * NoWhenBranchMatchedException.
         */
        public final LoadState fromTileData(TileData tileData) {
            switch (tileData.state) {
                case STATE_DEFAULT:
                    return LoadState.DEFAULT;
                case STATE_ERROR:
                    return LoadState.ERROR;
                case STATE_LOADING:
                    return LoadState.LOADING;
                case STATE_LOADED:
                    return tileData.params.getHighRes() ? LoadState.LOADED_HIGH_RES : LoadState.LOADED_LOW_RES;
                default:
                    throw new NoWhenBranchMatchedException();
            }
        }
    }
}
