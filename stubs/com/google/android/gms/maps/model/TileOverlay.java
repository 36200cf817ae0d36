// Stand-in for Google Maps (com.google.android.gms:play-services-maps), which no Maven registry serves
// here: only the members the app calls.
package com.google.android.gms.maps.model;

import java.util.List;
import java.util.function.Consumer;

public final class TileOverlay {
    private final TileOverlayOptions options;
    private final List<TileOverlay> owner;
    private final Consumer<TileOverlay> refresh;
    private volatile boolean visible;

    public TileOverlay(TileOverlayOptions options, List<TileOverlay> owner, Consumer<TileOverlay> refresh) {
        this.options = options;
        this.owner = owner;
        this.refresh = refresh;
        this.visible = options.visible;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        if (visible) refresh.accept(this);
    }

    public void remove() {
        owner.remove(this);
    }

    public void clearTileCache() {
        refresh.accept(this);
    }

    /** Asks the provider for each tile (x, y, zoom) while visible; the tiles are drawn nowhere. */
    public void requestTiles(List<int[]> tiles) {
        for (int[] tile : tiles) {
            if (visible && owner.contains(this)) options.tileProvider.getTile(tile[0], tile[1], tile[2]);
        }
    }
}
