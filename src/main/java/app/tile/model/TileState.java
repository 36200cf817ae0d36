package app.tile.model;

/**
 * Lifecycle states of a tile, tested by TileData through isLoading, isLoaded and isError.
 */
public enum TileState {
  STATE_DEFAULT,
  STATE_LOADING,
  STATE_LOADED,
  STATE_ERROR
}
