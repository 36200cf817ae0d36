/*
 * Records the LoadState of each radar tile in a map keyed by coordinates, time moment and layer
 * id, and rejects transitions that would move a loaded tile backward. Tiles that have never been
 * seen read as DEFAULT in both getState and setState.
 */
package radar.tile;

import app.map.log.AppLogger;
import java.util.HashMap;
import rs.lib.core.Debug2;
import rs.lib.core.ErrorLogger;

public final class LoadStateTracker {
    private final HashMap<String, LoadState> tileStates = new HashMap<>();

    /**
     * The key leaves out the highRes flag, so low- and high-resolution loads of one tile share a
     * single entry.
     */
    private final String tileKey(TileParams tileParams) {
        return tileParams.getTileX() + ", " + tileParams.getTileY() + ", " + tileParams.getZoom() + ", " + tileParams.getTimeMoment() + ", " + tileParams.getApi().getLayerId();
    }

    public final void setState(TileParams tileParams, LoadState loadState) {
        boolean invalid;
        String tileKey = tileKey(tileParams);
        LoadState currentState = this.tileStates.get(tileKey);
        if (currentState == null) {
            currentState = LoadState.DEFAULT;
        }
        // Setting the current state again does nothing and logs nothing.
        if (currentState != loadState) {
            AppLogger.debug("YoRadar::TileStateRegistry", "setState: " + tileParams + "  " + currentState + " -> " + loadState);
            // A high-res tile may not change to any other state, and a low-res tile may not fall
            // back to DEFAULT or ERROR; a change from LOADED_LOW_RES to LOADING or LOADED_HIGH_RES
            // is allowed.
            if (currentState == LoadState.LOADED_HIGH_RES && loadState == LoadState.LOADING) {
                invalid = true;
            } else if (currentState == LoadState.LOADED_HIGH_RES && loadState == LoadState.LOADED_LOW_RES) {
                invalid = true;
            } else if (currentState == LoadState.LOADED_HIGH_RES && loadState == LoadState.DEFAULT) {
                invalid = true;
            } else if (currentState == LoadState.LOADED_LOW_RES && loadState == LoadState.DEFAULT) {
                invalid = true;
            } else if (currentState == LoadState.LOADED_LOW_RES && loadState == LoadState.ERROR) {
                invalid = true;
            } else {
                invalid = currentState == LoadState.LOADED_HIGH_RES && loadState == LoadState.ERROR;
            }
            String message = "Invalid state change " + currentState + " -> " + loadState;
            // On a rejected change the stored state stays as it was; tracing builds throw, and
            // other builds only record the exception.
            if (!invalid) {
                this.tileStates.put(tileKey, loadState);
            } else if (Debug2.isTracing) {
                throw new IllegalStateException(message);
            } else {
                ErrorLogger.instance.recordException(new IllegalStateException(message));
            }
        }
    }

    public final LoadState getState(TileParams tileParams) {
        LoadState loadState = this.tileStates.get(tileKey(tileParams));
        if (loadState == null) {
            loadState = LoadState.DEFAULT;
        }
        return loadState;
    }
}
