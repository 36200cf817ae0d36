/*
 * Serves radar map tiles from a cache. When a tile is missing, it rescales an already loaded
 * lower-zoom ancestor, stitches loaded tiles at the provider's minimum zoom, or queues downloads
 * through the request manager. getTile chooses among these paths. requestTileDownload submits
 * requests and records in two relation maps which waiting tiles depend on each download. The
 * request listener runs on the main dispatcher: it turns each finished request into cached tile
 * data, fills in the tiles waiting on it, and then drops its pending key. The public listener is
 * told when tiles start loading and when they finish.
 */
package app.tile.model

import app.map.log.AppLogger
import app.tile.base.TileWithParams
import app.tile.render.TileRenderer
import radar.tile.TileParams
import rs.lib.mp.Clock
import rs.weather.radar.foreca.model.CapabilitiesData
import weather.radar.manager.RequestFactory
import weather.radar.manager.RequestManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TileRepository(
    private val requestManager: RequestManager,
    private val requestFactory: RequestFactory
) {
    /**
     * The completion handler runs here on the main dispatcher; only the rescaling loop in
     * updateWaitingBiggerZoomRequestsTileData switches to Dispatchers.Default.
     */
    private val scope = CoroutineScope(Dispatchers.Main)
    /**
     * Non-original tiles above this zoom are not downloaded directly; their zoom-4 ancestor is
     * fetched and rescaled instead.
     */
    val baseZoom = 4

    private var tileFactory: TileTransformer = TileScaler()

    private var cache: TileStore = TileCacheImpl

    /**
     * Maps a base-zoom download to the higher-zoom tiles that will be rescaled from it once it
     * arrives.
     */
    private val waitingBiggerZoom = TileRelations()
    /**
     * Maps a tile below the provider's minimum zoom to the minimum-zoom sub-tiles it is stitched
     * from.
     */
    private val waitingSmallerZoom = TileRelations()

    /**
     * Both placeholders stay empty arrays until their setters are called.
     */
    private var loadingTileData = byteArrayOf()
    private var errorTileData = byteArrayOf()

    var listener: TileListener? = null

    var capabilities: CapabilitiesData? = null


    /**
     * Keyed by getKeyFor, so a tile already being downloaded is not submitted twice; an entry is
     * removed only after all completion steps have run.
     */
    private val pendingRequests: HashMap<String, TileWithParams> = HashMap()

    init {
        // Order matters: handleRequestFinished caches a successful download first, and both update
        // steps read that tile back from the cache.
        requestManager.setListener(
            object : RequestManager.RequestListener {
                override fun onRequest(request: TileWithParams) {
                    scope.launch {
                        AppLogger.debug(
                            TAG,
                            "onDownloadFinished: %s",
                            request.tileParams
                        )

                        handleRequestFinished(request)
                        updateWaitingBiggerZoomRequestsTileData(request)
                        updateWaitingSmallerZoomRequestsTileData(request)

                        pendingRequests.remove(getKeyFor(request.tileParams))
                    }

                }

            }
        )
    }

    /**
     * Only detaches the listeners and forgets pending keys; the cache, relation maps and
     * capabilities are kept.
     */
    fun reset() {
        pendingRequests.clear()
        listener = null
        requestManager.setListener(null)
    }

    fun setErrorTileData(errorTileData: ByteArray) {
        this.errorTileData = errorTileData
    }

    fun setLoadingTileData(loadingTileData: ByteArray) {
        this.loadingTileData = loadingTileData
    }

    fun releaseTile(tileParams: TileParams) {
        cache.removeTile(tileParams)
    }

    fun getCachedTile(params: TileParams): TileData? {
        return cache.getTile(params)
    }

    fun getTileData(params: TileParams): TileData? = cache.getTile(params)

    /**
     * Returns a usable cached tile at once. Otherwise a cached error tile is returned as-is when
     * no loaded ancestor exists. A tile below the provider's minimum zoom is stitched from cached
     * sub-tiles when possible. A non-original tile with a loaded ancestor is rescaled from it. In
     * every other case a download is requested and a loading placeholder is returned.
     */
    fun getTile(params: TileParams): TileData? {
        AppLogger.verbose(
            TAG,
            "getTile: $params"
        )
        var tile: TileData?
        if (isTileUsable(params)) {
            tile = cache.getTile(params)
            return tile
        }

        val loadedParent: TileParams? = findLoadedParentTile(params)

        val loadingExists = loadedParent != null

        tile = cache.getTile(params)
        if (tile != null && tile.isError && !loadingExists) {
            return tile
        }
        var waitingForParent = false

        if (!isWithinCapabilities(params)) {
            tile = createHigherResTile(params)
            if (tile == null) {
                waitingForParent = true
            } else {
                // Mutates the caller's params, so the stitched tile counts as original and the
                // parent rescale below is skipped.
                params.isOriginal = true
                cacheTile(tile)
            }
        } else {
            // Within capabilities, a download is needed when no ancestor is loaded or when an
            // original tile is wanted, since rescaling only yields non-original data.
            waitingForParent = !loadingExists || params.isOriginal
        }

        if (loadedParent != null && !params.isOriginal) {
            tile = generateTileFromParent(params, loadedParent)
            if (tile.isLoaded) {
                cacheTile(tile)
            }
        }

        return if (waitingForParent) {
            getTileOrLoading(params)
        } else {
            tile
        }
    }

    /**
     * The given listener is called only synchronously, when the tile is loaded and its originality
     * matches the request; later results reach only the repository's own listener.
     */
    fun requestTile(params: TileParams, listener: TileListener) {
        val tile = getTile(params)

        if (tile?.isLoaded == true && params.isOriginal == tile.params.isOriginal) {
            listener.onTileLoaded(tile)
        }
    }


    /**
     * Marks the request params as original, because they were fetched directly. A failed download
     * keeps an earlier loaded tile, with a fresh timestamp, instead of replacing it with an error
     * tile.
     */
    private fun handleRequestFinished(tile: TileWithParams) {
        val isSuccess = tile.isSuccess
        val data = tile.data
        val params = tile.tileParams

        params.isOriginal = true

        var newData: TileData?
        val oldData = getCachedTile(params)
        if (!isSuccess
            && oldData != null && oldData.isLoaded
        ) {
            // Keep the old valid tile and refresh its timestamp
            newData = oldData
            newData.timestamp = Clock.now()
        } else {
            newData = createTile(isSuccess, data, params)
        }

        listener?.onTileLoaded(newData)
    }

    /**
     * Once every queued sub-tile of the waiting lower-zoom tile is in cache and not loading, one
     * combined tile is built; any error sub-tile makes the whole tile an error tile.
     */
    private fun updateWaitingSmallerZoomRequestsTileData(tile: TileWithParams) {
        val tileParams = tile.tileParams
        val key = waitingSmallerZoom.findParent(tileParams)
        val children = if (key != null) waitingSmallerZoom.getChildren(key) else null

        if (key == null || children == null) {
            return
        }

        val tiles: MutableList<TileData> = mutableListOf()
        var isThereAnyError = false
        var isEverythingLoaded = true
        for (i in children.indices) {
            val childTile = children[i]
            val childData = getCachedTile(childTile)

            if (childData == null || childData.isLoading
            ) {
                isEverythingLoaded = false
                continue
            }
            if (childData.isError) {
                isThereAnyError = true
            }

            tiles.add(childData)
        }

        if (!isEverythingLoaded) {
            return
        }

        AppLogger.verbose(
            TAG,
            "updateWaitingSmallerZoomRequestsTileData: loaded all subtiles for %s",
            key
        )
        var data: ByteArray? = null
        if (!isThereAnyError) {
            AppLogger.debug(
                TAG,
                "updateWaitingSmallerZoomRequestsTileData: creating tile %s",
                key
            )
            // Reads all minimum-zoom sub-tiles, not only the queued ones; checkNotNull throws if
            // any is absent from the cache.
            val subTiles = getTilesAtMinZoom(key).map { subTileParams ->
                checkNotNull(cache.getTile(subTileParams))
            }
            data = TileRenderer.INSTANCE.stitchTiles(subTiles)
        }

        val newData = createTile(!isThereAnyError, data, key)
        key.isOriginal = true
        listener?.onTileLoaded(newData)

        waitingSmallerZoom.removeChildren(key)
    }

    /**
     * On success the data must be non-null or checkNotNull throws; on failure the error
     * placeholder bytes are used. The result is always cached.
     */
    private fun createTile(isSuccess: Boolean, data: ByteArray?, params: TileParams): TileData {
        val newData = TileData(params, if (isSuccess) checkNotNull(data) else errorTileData)

        if (isSuccess) {
            newData.timestamp = Clock.now()
            newData.state = TileState.STATE_LOADED
        } else {
            newData.state = TileState.STATE_ERROR
        }
        cacheTile(newData)
        return newData
    }

    private fun cacheTile(newData: TileData) {
        cache.putTile(newData)
    }

    /**
     * An original cached tile satisfies any request, while a rescaled one satisfies only
     * non-original requests: a cached rescaled tile and a request with isOriginal true gives
     * false.
     */
    private fun isTileUsable(tileParams: TileParams): Boolean {
        val cacheTile = cache.getTile(tileParams)

        return cacheTile != null
                && cacheTile.isLoaded && (cacheTile.params.isOriginal || tileParams.isOriginal == cacheTile.params.isOriginal)
    }

    /**
     * Returns false when capabilities are unset or the provider has no extent, so such tiles take
     * the below-minimum-zoom path.
     */
    private fun isWithinCapabilities(tileParams: TileParams): Boolean {
        val providerCaps = capabilities?.getImageData(tileParams.provider.id)
        val providerMinZoom = providerCaps?.extent?.minZoom

        return providerMinZoom != null && providerMinZoom <= tileParams.zoom
    }

    /**
     * Requires capabilities and an extent for the provider; otherwise checkNotNull throws
     * IllegalStateException.
     */
    private fun getTilesAtMinZoom(tileParams: TileParams): List<TileParams> {
        val providerCaps = checkNotNull(checkNotNull(capabilities).getImageData(tileParams.provider.id))
        val providerMinZoom = checkNotNull(providerCaps.extent).minZoom
        return TileScaler.paramsAtZoom(tileParams, providerMinZoom)
    }

    /**
     * The base-zoom ancestor is marked original because it is downloaded directly.
     */
    private fun getBaseZoomParams(tileParams: TileParams): TileParams {
        val params = tileFactory.parentParams(tileParams, baseZoom)
        params.isOriginal = true
        return params
    }

    /**
     * Stops at the first sub-tile that is missing, not loaded or an error, and returns null. The
     * stitched tile is not cached here; getTile caches it.
     */
    private fun createHigherResTile(tileParams: TileParams): TileData? {
        val subTileParams = getTilesAtMinZoom(tileParams)

        val subTiles = ArrayList<TileData>(subTileParams.size)
        var isEverythingLoaded = true

        for (i in subTileParams.indices) {
            val subTileData = cache.getTile(subTileParams[i])
            if (subTileData == null || !subTileData.isLoaded || subTileData.isError) {
                isEverythingLoaded = false
                break
            }
            subTiles.add(subTileData)
        }

        if (!isEverythingLoaded) {
            return null
        }

        val data = TileRenderer.INSTANCE.stitchTiles(subTiles)
        AppLogger.verbose(
            TAG,
            "getHigherResTileData: creating tile %s",
            tileParams
        )

        return TileData(tileParams, data)
    }

    /**
     * A non-original tile above base zoom is registered as waiting, and its base-zoom ancestor is
     * downloaded in its place. The duplicate check uses the key of the params actually downloaded.
     */
    private fun requestTileDownload(tileParams: TileParams) {
        var downloadedTileParams: TileParams = tileParams

        if (!tileParams.isOriginal && tileParams.zoom > baseZoom) {
            listener?.onTileLoading(tileParams)

            downloadedTileParams = getBaseZoomParams(tileParams)
            waitingBiggerZoom.addChild(downloadedTileParams, tileParams)
        }

        if (pendingRequests.containsKey(getKeyFor(downloadedTileParams))) {
            return
        }

        val queue: MutableList<TileParams> = mutableListOf(downloadedTileParams)

        // Below the minimum zoom the queue is rebuilt from the sub-tiles that are neither loaded
        // nor pending, and each one is registered in waitingSmallerZoom.
        if (!isWithinCapabilities(tileParams)) {
            queue.clear()
            listener?.onTileLoading(tileParams)

            val subTileParams = getTilesAtMinZoom(tileParams)

            for (i in subTileParams.indices) {
                val subTile = subTileParams[i]
                subTile.isOriginal = true
                val subTileData = cache.getTile(subTile)

                if ((subTileData == null || !subTileData.isLoaded)
                    && !pendingRequests.containsKey(getKeyFor(subTile))
                ) {
                    queue.add(
                        subTile
                    )
                    waitingSmallerZoom.addChild(
                        tileParams,
                        subTile
                    )
                }
            }
        }


        for (tile in queue) {
            AppLogger.debug(
                TAG,
                "downloadTile: %s",
                tile
            )
            listener?.onTileLoading(tile)

            val request = requestFactory.loadTile(tile)

            pendingRequests[getKeyFor(tile)] = request
            requestManager.submitRequest(request)
        }

    }

    /**
     * Each waiting child first gets a cached error tile. It is replaced by a tile rescaled from
     * the downloaded one only when the download succeeded with non-empty data, so a failed
     * download leaves children as error tiles even if an older parent is kept.
     */
    private suspend fun updateWaitingBiggerZoomRequestsTileData(tile: TileWithParams) {
        val isSuccess = tile.isSuccess
        val data = tile.data
        val params = tile.tileParams
        val children = waitingBiggerZoom.getChildren(params)

        if (children == null || children.isEmpty()) {
            return
        }

        withContext(Dispatchers.Default) {
            for (i in children.indices) {
                val child = children[i]
                var newData: TileData = createTile(false, null, child)

                if (isSuccess && data != null && data.isNotEmpty()) {
                    AppLogger.debug(
                        TAG,
                        "onDownloadFinished: generating tile for: %s",
                        child
                    )
                    val cacheTile = checkNotNull(cache.getTile(params))
                    newData = checkNotNull(tileFactory.rescaleTile(child, cacheTile))

                    releaseTile(child)
                    cacheTile(newData)
                }

                listener?.onTileLoaded(newData)
            }
        }

        waitingBiggerZoom.removeChildren( params )
    }

    /**
     * Always asks for a download, which deduplicates itself. A non-error cached tile is returned
     * as-is; otherwise a loading placeholder is cached over whatever was there.
     */
    private fun getTileOrLoading(tileParams: TileParams): TileData? {
        requestTileDownload(tileParams)

        val cachedData = cache.getTile(tileParams)
        if (cachedData != null && !cachedData.isError) {
            return cachedData
        }

        val loadingData = TileData(tileParams, TileState.STATE_LOADING, loadingTileData)
        cacheTile(loadingData)

        return loadingData
    }

    /**
     * Searches downward and returns the nearest loaded ancestor; a null param or a zoom at or
     * below baseZoom yields null.
     */
    private fun findLoadedParentTile(params: TileParams?): TileParams? {
        if (params == null) {
            return null
        }
        if (params.zoom <= baseZoom) {
            return null
        }

        var zoom = params.zoom
        // The decrement comes before the lookup, so zoom 6 checks zooms 5, 4 and 3.
        while (zoom >= baseZoom) {
            zoom--
            val parentParams = tileFactory.parentParams(params, zoom)
            val parentData = cache.getTile(parentParams)
            if (parentData != null && parentData.isLoaded) {
                return parentParams
            }
        }
        return null
    }

    private fun generateTileFromParent(
        tileParams: TileParams,
        loadedParent: TileParams
    ): TileData {
        // checkNotNull throws if the ancestor has left the cache since findLoadedParentTile found
        // it.
        val parent = checkNotNull(cache.getTile(loadedParent))
        val newData: TileData = if (parent.isLoaded) {
            AppLogger.debug(
                TAG,
                "getTile: generating tile for: %s",
                tileParams
            )
            checkNotNull(tileFactory.rescaleTile(tileParams, parent))
        } else {
            TileData(tileParams, TileState.STATE_ERROR, errorTileData)
        }
        return newData
    }


    companion object {
        private const val TAG = "YoRadar::TileRepository"

        /**
         * The key uses only x, y, zoom and time, so tiles differing only in provider or
         * originality share one pending entry.
         */
        private fun getKeyFor(params: TileParams): String {
            val stamp = params.time.toString()
            return "${params.x}_${params.y}_${params.zoom}_$stamp"
        }
    }
}
