/*
 * Map overlay tile provider that draws a debug tile for each requested coordinate and memoizes the
 * PNG bytes in a ConcurrentCache under a coordinate string until clear() is called.
 */
package app.tile.cache;

import app.map.overlay.MapTileOverlayOptions;

import app.tile.render.TileRenderer;

import rs.lib.mp.collection.ConcurrentCache;

final public class TileCache implements MapTileOverlayOptions.Provider {
    final public static KeyFactory Companion = new KeyFactory();
    private final ConcurrentCache<String, byte[]> cache;

    public TileCache() {
        cache = new ConcurrentCache<>();
    }

    public final void clear() {
        cache.clear();
    }

    @Override
    public byte[] getTile(int xTile, int yTile, int zoom) {
        String key = KeyFactory.keyOf(Companion, xTile, yTile, zoom);
        // Check if the tile is already in the cache
        byte[] tileData = cache.get(key);
        // On a miss the tile is rendered and stored, so later calls for the same (x, y, zoom)
        // return the stored bytes without drawing again.
        if (tileData == null) {
            // Render the tile and store it in the cache
            tileData = TileRenderer.INSTANCE.renderDebugTile(xTile, yTile, zoom);
            cache.put(key, tileData);
        }
        return tileData;
    }

    public static final class KeyFactory {
        private KeyFactory() {
            // private constructor
        }

        private String formatKey(int x, int y, int z) {
            // For example, tile (3, 5, 2) becomes "3, 5, 2". The separators keep coordinates such
            // as (1, 23) and (12, 3) from producing the same key.
            return x + ", " + y + ", " + z;
        }

        public static String keyOf(KeyFactory keyFactory, int x, int y, int z) {
            return keyFactory.formatKey(x, y, z);
        }
    }
}
