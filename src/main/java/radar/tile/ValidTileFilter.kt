package radar.tile

import app.tile.model.TileCacheImpl
import app.tile.model.TileData

/**
 * Removal condition that matches tiles whose data is not loaded.
 */
class ValidTileFilter internal constructor() : TileCacheImpl.TileRemovalCondition {
    /**
     * True means remove, so loaded tiles are kept and unloaded ones are dropped.
     */
    override fun accept(tileData: TileData): Boolean {
        return !tileData.isLoaded()
    }
}
