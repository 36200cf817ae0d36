/*
 * A tile holder whose data is a byte array and which keeps the TileParams it was built for.
 * toString reports the params, the success flag and whether any bytes are present.
 */
package app.tile.base;

import radar.tile.TileParams;

public abstract class TileWithParams extends TileHolder<byte[]> {
  private final TileParams tileParams;

  public TileWithParams(TileParams tileParams) {
    this.tileParams = tileParams;
  }

  public final TileParams getTileParams() {
    return this.tileParams;
  }

  @Override
  public String toString() {
    byte[] data = getData();
    boolean hasData = false;
    // hasData is false for both a null array and an empty one such as new byte[0].
    if (!(data == null || data.length == 0)) {
      hasData = true;
    }
    return this.tileParams + ", success=" + isSuccess() + ", hasData=" + hasData;
  }
}
