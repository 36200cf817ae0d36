/*
 * Request description for one radar tile: a TileCoord, a time moment and a radar type, plus a
 * mutable highRes flag. Equality and hashing use only the coordinates and the time moment, so
 * params that differ in radar type or highRes count as equal; several getters are alternative
 * names for the same fields.
 */
package radar.tile;

import kotlin.jvm.internal.Intrinsics;

public class TileParams {
    private final RadarType api;
    private final TileCoord baseParams;
    private boolean highRes;
    private final TimeMoment timeMoment;

    public TileParams(TileCoord baseTileParams, TimeMoment timeMoment, RadarType api) {
        this.baseParams = baseTileParams;
        this.timeMoment = timeMoment;
        this.api = api;
    }

    public final RadarType getApi() {
        return this.api;
    }

    public final TileCoord getBaseParams() {
        return this.baseParams;
    }

    public final TimeMoment getTimeMoment() {
        return this.timeMoment;
    }

    public final int getTileX() {
        return this.baseParams.getTileX();
    }

    public final int getTileY() {
        return this.baseParams.getTileY();
    }

    public final int getZoom() {
        return this.baseParams.getZoom();
    }

    /**
     * api and highRes are left out, so a HashMap keyed by TileParams merges entries that differ
     * only in those.
     */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o instanceof TileParams) {
            TileParams other = (TileParams) o;
            return Intrinsics.areEqual(this.baseParams, other.baseParams) && Intrinsics.areEqual(this.timeMoment, other.timeMoment);
        }
        return false;
    }

    public final boolean getHighRes() {
        return this.highRes;
    }

    /**
     * Hashing the coordinates alone stays consistent with equals, because equal params always have
     * equal coordinates.
     */
    public int hashCode() {
        return this.baseParams.hashCode();
    }

    public String toString() {
        return this.baseParams + ", period=" + this.timeMoment.getTimeText() + ", highRes=" + this.highRes + ", layerId=" + this.api.getLayerId();
    }

    public final void setHighRes(boolean highRes) {
        this.highRes = highRes;
    }

    /**
     * Convenience constructor that wraps the coordinates in a new TileCoord; highRes starts false.
     */
    public TileParams(int x, int y, int zoom, TimeMoment currentTimeMoment, RadarType api) {
        this(new TileCoord(x, y, zoom), currentTimeMoment, api);
    }

    /**
     * Copy constructor that builds a fresh TileCoord and carries over highRes, so later setHighRes
     * calls on either object leave the other unchanged.
     */
    public TileParams(TileParams params) {
        this(params.getTileX(), params.getTileY(), params.getZoom(), params.timeMoment, params.api);
        this.highRes = params.highRes;
    }

    public final int getX() {
        return getTileX();
    }

    public final int getY() {
        return getTileY();
    }

    public final TimeMoment getTime() {
        return this.timeMoment;
    }

    public final TimeMoment getMoment() {
        return this.timeMoment;
    }

    public final RadarType getLayer() {
        return this.api;
    }

    public final RadarType getProvider() {
        return this.api;
    }

    /**
     * An original tile is downloaded at its own zoom, not rescaled from another; the same flag as
     * highRes.
     */
    public final boolean isOriginal() {
        return this.highRes;
    }

    /**
     * Writes the same field as setHighRes.
     */
    public final void setOriginal(boolean original) {
        this.highRes = original;
    }
}
