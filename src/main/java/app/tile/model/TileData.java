/*
 * Mutable record of one tile: its params, image bytes, timestamp and TileState, with state
 * predicates and a debug string.
 */
package app.tile.model;

import radar.tile.TileParams;

public final class TileData {
  /**
   * This is a mutable static that TileRenderer reads as the pixel width and height of the tiles it
   * crops and stitches.
   */
  public static int tileSize = 256;
  public byte[] data;
  public TileParams params;
  public long timestamp;
  public TileState state;


  public TileData(TileParams tileParams, TileState state, byte[] bytes) {
    // This default is always overwritten by the state argument a few lines below, so the stored
    // state is whatever the caller passed.
    this.state = TileState.STATE_DEFAULT;
    this.params = tileParams;
    this.data = bytes;
    this.state = state;
  }

  public TileData(TileParams tileParams, byte[] data) {
    this(tileParams, TileState.STATE_LOADED, data);
  }

  public final boolean isError() {
    return state == TileState.STATE_ERROR;
  }

  public final boolean isLoaded() {
    return state == TileState.STATE_LOADED;
  }

  public final boolean isLoading() {
    return state == TileState.STATE_LOADING;
  }

  @Override
  public String toString() {
    // data is dereferenced here, so toString throws a NullPointerException when data is null.
    return "param=" + params + ",state=" + state + ",size=" + data.length;
  }

  public static final class Companion {
    private Companion() {
    }
  }
}
