/*
 * Holds tile data in one process-wide concurrent map and can empty the whole map once a keep time
 * has passed since an init time. Each entry's key is built from the tile's coordinates, zoom, time
 * and layer identity. setKeepTime should run before setInitTime or clearWhenExpired, because both
 * compare against keepTime. clearWhenExpired either clears at once or starts a timer whose
 * listener calls clearAll, and clearAll also cancels that timer. removeWithCondition copies the
 * keys and removes matching entries on a background coroutine.
 */
package app.tile.model

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import rs.lib.mp.Platform
import rs.lib.mp.collection.ConcurrentCache
import rs.lib.mp.event.Event
import rs.lib.mp.event.Listener
import rs.lib.mp.time.Timer
import app.map.log.AppLogger
import radar.tile.TileParams

object TileCacheImpl : TileStore {
    internal val cache = ConcurrentCache<String, TileData>()
    private var timer: Timer? = null
    /**
     * Kept as a field so cancelClear can remove the same listener instance from the timer's
     * onTick.
     */
    private val clearListener: Listener<Event> = object : Listener<Event> {
        override fun onEvent(event: Event?) {
            clearAll()
        }
    }
    /**
     * Zero means no init time has been recorded yet, and setInitTime treats that as its first
     * call.
     */
    var initTime: Long = 0L
        private set

    private var keepTime = 0L

    val cacheSize: Int
        get() = cache.size()

    fun setKeepTime(keepTime: Long) {
        AppLogger.info("TileCacheImpl", "setTileCacheKeepTime: " + keepTime / 1000L)
        this.keepTime = keepTime
    }

    /**
     * Clear caches after keeping timeout.
     */
    fun clearWhenExpired() {
        val period = Platform.currentTimeMs() - initTime
        // Example: keepTime 600000 ms and initTime 100000 ms ago gives 500000, so the clear runs
        // after 500 s. If 700000 ms have passed, the result is -100000 and the cache is cleared
        // now.
        var clearAfterTime = keepTime - period
        if (clearAfterTime <= 0) {
            AppLogger.info("TileCacheImpl", "clearWhenExpired: clearing now ...")
            clearAll()
            return
        }

        // A period of zero or less means initTime is not earlier than now, so the timer waits the
        // full keepTime.
        if (period <= 0) {
            clearAfterTime = keepTime
        }
        AppLogger.info("TileCacheImpl", "clearWhenExpired: clear after " + clearAfterTime / 1000L + " sec")

        timer = Timer(clearAfterTime, 1)
        timer?.let { newTimer ->
            newTimer.onTick.add(clearListener)
            newTimer.start()
        }
    }

    /**
     * If an init time was already set, clears caches when the keep timeout has passed since it;
     * while the cache is still valid, the previous init time is kept.
     */
    fun setInitTime(initTime: Long) {
        AppLogger.info("TileCacheImpl", "setInitTime: initTime=$initTime, prev=${this.initTime}")
        if (this.initTime != 0L) {
            // Example: stored 1000, new 500000 and keepTime 600000 gives 499000 < 600000, which is
            // valid. The stored 1000 is then kept, so expiry still counts from the first init
            // time.
            val valid = initTime - this.initTime < keepTime
            AppLogger.info("TileCacheImpl", "setInitTime: cache valid=$valid")
            if (valid) return

            clearAll()
        }

        this.initTime = initTime
    }

    /** Clears tile data cache.  */
    fun clearAll() {
        val n = cache.size()
        AppLogger.info("TileCacheImpl", "clearCacheAndCancelTimer: items=$n")
        // Stopping the pending timer here keeps a scheduled clear from firing later against newly
        // added tiles.
        cancelClear()
        cache.clear()
    }

    /**
     * Removes items from the tile data cache.
     * @param condition is the function that decides what items to remove.
     * Item removed when function is true.
     */
    fun removeWithCondition(condition: TileRemovalCondition) {
        // The copied key set lets the background loop iterate while other threads change the map.
        // A key removed in the meantime returns null and is skipped.
        val keys = HashSet<String>(cache.keys())
        if (keys.isEmpty()) return
        // Returns before any removal happens, so entries may still be present when the call
        // returns.
        GlobalScope.launch(Dispatchers.Default) {
            var removed = 0
            for (key in keys) {
                val tileData = cache.get(key)
                if (tileData != null && condition.accept(tileData)) {
                    removeTile(tileData.params)
                    removed++
                }
            }
            AppLogger.debug("TileCacheImpl", "removed $removed items")
        }
    }

    /** Stops clear timer.  */
    fun cancelClear() {
        AppLogger.info("TileCacheImpl", "cancelClear")
        if (timer != null) {
            AppLogger.info("TileCacheImpl", "cancelClear: stopping timer")
            timer?.stop()
            timer?.onTick?.remove(clearListener)
            timer = null
        }
    }

    override fun getTile(params: TileParams): TileData? {
        val key = keyOf(params)
        return cache.get(key)
    }

    override fun putTile(tileData: TileData) {
        val key = keyOf(tileData.params)
        cache.put(key, tileData)
    }

    override fun removeTile(tileParams: TileParams) {
        cache.remove(keyOf(tileParams))
    }

    @JvmStatic
    fun keyOf(tileParams: TileParams): String {
        // Joins six fields with underscores, so params that match in all six share one entry and
        // putTile replaces it.
        return "${tileParams.x}_${tileParams.y}_${tileParams.zoom}_${tileParams.time}_${tileParams.layer.source.id}_${tileParams.layer.name}"
    }

    interface TileRemovalCondition {
        fun accept(tileData: TileData): Boolean
    }
}
