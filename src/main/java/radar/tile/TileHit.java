/*
 * TileParams paired with a TileState. The copy takes the coordinates, time moment and radar type
 * but not the highRes flag, and the inherited equals ignores the state.
 */
package radar.tile;

import app.tile.model.TileState;

public final class TileHit extends TileParams {
    private TileState state = TileState.STATE_DEFAULT;

    public TileHit(TileParams tileParams, TileState state) {
        super(tileParams.getBaseParams(), tileParams.getTimeMoment(), tileParams.getApi());
        this.state = state;
    }

    public final TileState getState() {
        return this.state;
    }

    public String toString() {
        return "x=" + getTileX() + ", y=" + getTileY() + ", state=" + this.state + ", period=" + getTimeMoment().getTimeText();
    }
}
