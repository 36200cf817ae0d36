/*
 * Drives an animated radar layer on a map, with one tile overlay per radar time moment.
 * showOverlays fetches or reuses the capabilities, and handleCapabilities picks the latest moment,
 * adds overlays for every frame and starts requesting visible tiles through the TileRepository.
 * Tile callbacks run through startLoadingTile and doOnTileDataLoaded, which keep loadStates and
 * the overlay holders up to date and fire completedEvent when loading ends. An idle timer requests
 * high-res versions of stale tiles 2 s after the last interaction, and playback switches every 350
 * ms to the next fully loaded moment. The shared state is moments, overlays keyed by keyOf, and
 * currentMoment.
 */
package radar.tile

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import rs.lib.mp.Analytics
import rs.lib.mp.Clock
import rs.lib.core.Debug2
import rs.lib.core.ErrorLogger
import rs.lib.mp.event.Event
import rs.lib.mp.event.Listener
import rs.lib.mp.event.Signal
import rs.lib.mp.time.DateUtil
import rs.lib.mp.time.Timer
import app.map.MapController
import rs.weather.radar.foreca.model.CapabilitiesData
import app.map.model.MapCameraPosition as CameraPosition
import app.map.geo.GeoPoint
import app.map.geo.GeoRegion
import app.map.geo.VisibleRegion
import app.map.log.AppLogger
import weather.radar.manager.RequestFactory
import weather.radar.manager.RequestManager
import app.map.overlay.MapTileOverlay as TileOverlay
import app.map.overlay.MapTileOverlayOptions as TileOverlayOptions
import app.tile.cache.TileCache as DebugTileProvider
import app.tile.model.TileCacheImpl
import app.tile.model.TileData
import app.tile.model.TileListener
import app.tile.model.TileRepository
import app.tile.render.TileMath

/**
 * The location category and radar variant decide the radar type (currentRadarType) and the
 * analytics layer (getLayerType), and requestFactory builds the capability and tile requests.
 */
class TileOverlayController(
  private val map: MapController,
  private val locationCategory: LocationCategory,
  private val radarVariant: Int,
  private val requestFactory: RequestFactory
) {
  /**
   * Repository callbacks, capability results and idle work are launched here on the main
   * dispatcher; dispose cancels it first, so work that is launched later does not run.
   */
  internal val scope = CoroutineScope(Dispatchers.Main)
  /**
   * Holders are keyed by keyOf(moment), which is the moment's string form, so two moments that
   * print the same share one entry.
   */
  private val overlays = hashMapOf<String, TileOverlayHolder>()
  /**
   * Keyed by TileCacheImpl.keyOf(params); invalidateErrorTiles reads it to find every tile whose
   * load state is ERROR.
   */
  private val tileDataCache: MutableMap<String, TileData> = hashMapOf()
  /**
   * Each tile is set to LOADING by startLoadingTile and to the state derived from its result by
   * doOnTileDataLoaded.
   */
  private val loadStates = LoadStateTracker()
  private val tileCacheImpl: TileCacheImpl
  private val requestQueue: RequestManager
  internal val tileLoader: TileRepository
  /**
   * Kept sorted by OverlayOrderComparator in addOverlay; positions in this list are the frame
   * indices sent by frameEvent.
   */
  private val moments = mutableListOf<TimeMoment>()
  /**
   * Whole zoom level used for visibleTiles and for high-res checks; tile results for any other
   * level only count toward completion.
   */
  private var zoom: Int
  private var currentMoment: TimeMoment? = null
  /**
   * The moment flagged isNow by selectLatestMoment; removeOverlayData makes it current again.
   */
  private var latestMoment: TimeMoment? = null
  private var playing = false
  private var debugTileProvider: DebugTileProvider? = null
  private var tileOverlay: TileOverlay? = null
  private var playbackJob: Job? = null
  /**
   * Lets startLoadingTile send changedEvent once per loading round; doOnTileDataLoaded clears it
   * when the round finishes.
   */
  private var awaitingTiles = false
  /**
   * Updated on camera change, tile arrival, pause and moment switch; the idle tick waits 2000 ms
   * past it.
   */
  internal var lastInteractionTime = 0L
  internal var idleTimer: Timer? = null
  internal var touching = false
  internal var disposed = false

  /**
   * Runs on each 300 ms tick and only launches performWhenIdle after 2 s with no interaction and
   * no touch. Example: interaction at 10000 ms, so the ticks up to 11900 return and a tick at
   * 12100 goes on.
   */
  private val onIdleTick = object : Listener<Event> {
    override fun onEvent(e: Event?) {
      val timer = idleTimer ?: throw IllegalStateException("RsTimer null")

      if (timer == null) return

      // Check if enough time has passed since last camera interaction
      if (Clock.currentTimeMillis() - lastInteractionTime < 2000) return

      if (touching) return

      // The timer is cancelled rather than left polling; doOnTileDataLoaded re-arms it through
      // ensureIdleTimer once nothing is loading and playback is off.
      if (isAnyOverlayLoading()) {
        cancelIdleTimer()
        return
      }

      scope.launch {
        performWhenIdle()
      }
    }
  }

  /**
   * Dispatched by startLoading after the first tile requests have gone out.
   */
  @JvmField
  var loadedEvent = Signal<Any?>()
  /**
   * Dispatched when capabilities start loading, when a tile loading round begins and when a tile
   * is touched.
   */
  @JvmField
  var changedEvent = Signal<Any?>()
  /**
   * Dispatched by doOnTileDataLoaded once no overlay is loading.
   */
  @JvmField
  var completedEvent = Signal<Any?>()
  /**
   * Dispatched when capabilities are missing, incomplete or yield no overlays.
   */
  @JvmField
  var errorEvent = Signal<Any?>()
  @JvmField
  var playStartedEvent = Signal<Any?>()
  @JvmField
  var playStoppedEvent = Signal<Any?>()
  /**
   * Carries the index in moments of the frame now shown.
   */
  @JvmField
  var frameEvent = Signal<Int>()

  private val visibleRegion: VisibleRegion
    get() = map.visibleRegion

  /**
   * Returns the tile coordinates that are currently visible
   * on the map viewport, calculated from the visible region and current zoom level.
   */
  private val visibleTiles: List<TileCoord>
    get() {
      // The region is read fresh on every access, so the tile list follows the camera.
      val region = visibleRegion
      val bounds = TileMath.rangeOf(region.bounds, zoom)
      val northEast = bounds.northEastTile
      val southWest = bounds.southWestTile

      val tiles = mutableListOf<TileCoord>()
      // x runs from the south-west tile to the north-east tile, and y from the north-east tile to
      // the south-west tile. Example: SW (3,7) and NE (5,5) give x 3..5 and y 5..7, so 9 tiles. If
      // a start exceeds its end, the Kotlin range is empty and no tiles are listed.
      for (x in southWest.x..northEast.x) {
        for (y in northEast.y..southWest.y) {
          tiles.add(TileCoord(x, y, zoom))
        }
      }
      return tiles
    }

  /**
   * The initial moment sits at the cache init time so that currentMoment is set before any
   * capabilities exist; handleCapabilities later clears moments and replaces it.
   */
  init {
    zoom = TileMath.truncate(map.cameraPosition.zoom)
    tileCacheImpl = TileCacheImpl.apply {
      cancelClear()
    }
    requestQueue = RequestManager().apply {
      setDebugEnabled(true)
    }
    tileLoader = TileRepository(requestQueue, requestFactory).apply {
      // Both callbacks are relaunched on scope, so repository events change controller state only
      // from coroutines of this scope; dispose sets the listener to null.
      listener = object : TileListener {
        override fun onTileLoading(params: TileParams) {
          scope.launch {
            startLoadingTile(params)
          }
        }

        override fun onTileLoaded(tileData: TileData) {
          scope.launch {
            doOnTileDataLoaded(tileData)
          }
        }
      }
    }
    // Keeps the map north-up, so the axis-aligned bounds used by visibleTiles match the screen.
    map.uiSettings.setRotateGesturesEnabled(false)

    // 10 * 60 * 1000 = 600000 ms, i.e. cached tiles are kept for ten minutes.
    tileCacheImpl.setKeepTime(10 * 60 * 1000)
    tileCacheImpl.setInitTime(Clock.currentTimeMillis())

    var initialMoment = TimeMoment(tileCacheImpl.initTime, currentRadarType(), false)
    moments.add(initialMoment)
    setCurrentMoment(initialMoment)
    latestMoment = initialMoment
    AppLogger.debug(TAG, "init: locationCat=$locationCategory")
  }

  /**
   * Loads the radar capabilities and handles them once the request has finished.
   */
  private fun loadCapabilities() {
    // changedEvent goes out first so listeners learn that loading has begun before the request is
    // queued.
    changedEvent.dispatch(null)
    val request = requestFactory.loadCapabilities()
    // The one-shot listener is added before the request is submitted, so the loading flag change
    // cannot be missed. The result is stored on tileLoader, so a later showOverlays skips the
    // network request.
    request.loadingFlag.addOnce(object : Listener<Boolean> {
      override fun onEvent(b: Boolean?) {
        scope.launch {
          val data = request.data as CapabilitiesData?
          tileLoader.capabilities = data
          handleCapabilities(tileLoader.capabilities)
        }
      }
    })
    requestQueue.submitGenericRequest(request)
  }

  private fun setCurrentMoment(moment: TimeMoment?) {
    currentMoment = moment
  }

  /**
   * Does nothing when no holder exists for the moment.
   */
  private fun showOverlay(moment: TimeMoment) {
    AppLogger.info(TAG, "showOverlay: moment=$moment")
    var overlay = overlays[keyOf(moment)]
    overlay?.show()
  }

  private fun hideCurrentOverlay() {
    hideOverlay(currentMoment)
  }

  private fun hideOverlay(moment: TimeMoment?) {
    AppLogger.debug(TAG, "hideOverlay: moment=" + moment)
    val overlay = overlays[keyOf(moment)]
    if (overlay == null) {
      AppLogger.debug(TAG, "hideOverlay: overlay NOT found!")
      return
    }
    overlay.hide()
  }

  private fun currentOverlay(): TileOverlayHolder? {
    val k = keyOf(currentMoment)
    return overlays[k]
  }

  /**
   * Walks forward from the current moment and requests tiles moment by moment. It stops at the
   * first one that is already loaded or loading. Example: six moments with index 3 current
   * requests 3, 4 and 5 unless one of them stops the walk. currentMoment must be in moments,
   * because an index of -1 makes the first access throw.
   */
  private fun loadInitialTiles() {
    AppLogger.debug(TAG, "loadInitialTiles")
    val startIndex = moments.indexOf(currentMoment)
    val endIndex = moments.size
    for (i in startIndex..<endIndex) {
      val current = moments[i]
      // Every moment must have a holder; addOverlay creates them.
      val holder = overlays[keyOf(current)] ?: throw IllegalStateException("Required value was null.")
      if (holder.isLoaded()) {
        break
      }
      if (holder.isLoading()) {
        break
      }
      requestTimeMomentTiles(current)
    }
  }

  /**
   * Only an integer zoom change counts as a zoom change; smaller moves only refresh the
   * interaction time.
   */
  internal fun onCameraChange(cameraPosition: CameraPosition) {
    val newZoom = TileMath.truncate(cameraPosition.zoom)

    if (!map.supportsSettingMinMaxZoom && newZoom < map.minZoom) {
      // The map can't limit the zoom itself, so the camera is moved back to the minimum zoom
      val target = cameraPosition.target
      // The listener is detached during the corrective move and then re-attached, so that move is
      // not handled as a user change.
      map.setOnCameraChangeListener(null)
      map.moveCamera(target, map.minZoom)
      listenCameraChanges()
      return
    }

    val zoomChanged = newZoom != zoom
    if (!zoomChanged) {
      AppLogger.debug(TAG, "onCameraChange")
    }

    if (zoomChanged) {
      AppLogger.info(TAG, "onCameraChange: currentZoom=%d, newZoom=%d (original=%f), zoomChanged=%b", zoom, newZoom, cameraPosition.zoom, zoomChanged)
      zoom = newZoom
      // A new zoom level changes the visible tile set, so playback over the old tiles is stopped.
      stopPlayback()
      if (moments.indexOf(currentMoment) == -1) {
        throw IllegalStateException("Current moment index -1, current=$currentMoment, momentCount=${moments.size}")
      }
    }
    lastInteractionTime = Clock.currentTimeMillis()
    // While playing, camera moves do not arm the idle timer, so no high-res pass starts during
    // playback.
    if (!playing) {
      ensureIdleTimer()
    }
  }

  private fun ensureIdleTimer() {
    // Returns early when a timer exists, because startIdleTimer would fail its check otherwise.
    idleTimer?.let { return }
    startIdleTimer()
  }

  /**
   * Starts the idle timer, which calls [onIdleTick] every 300 ms.
   */
  private fun startIdleTimer() {
    AppLogger.debug(TAG, "startIdleTimer")
    check(idleTimer == null)
    val timer = Timer(300)
    idleTimer = timer
    timer.onTick.add(onIdleTick)
    timer.start()
  }

  /**
   * Runs once the map is idle: stops the idle timer and requests high-res
   * versions of the stale visible tiles of the current moment.
   */
  internal fun performWhenIdle() {
    // Called from the idle tick and from onStopTrackingTouch, which skips the 2 s wait.
    AppLogger.debug(TAG, "performWhenIdle")

    val overlay = currentOverlay()
    if (overlay == null) {
      ErrorLogger.report(IllegalStateException("Current overlay null"))
      return
    }

    // Returns without cancelling the timer, so the next tick can try again.
    if (isCurrentOverlayLoading()) {
      AppLogger.debug(TAG, "performWhenIdle: tiles loading")
      return
    }

    // Cancelled before the work below, so there is one high-res pass per idle period; a camera
    // change, pause, moment switch or finished load re-arms the timer.
    cancelIdleTimer()

    // High-res tiles are requested only when the current zoom lies inside the layer's extent.
    if (!isHighResAvailable(checkNotNull(currentMoment))) {
      AppLogger.debug(TAG, "performWhenIdle: high res NOT available")
      return
    }

    val tiles = collectHighResTileParamsForLoading()
    if (tiles.isEmpty()) return
    requestHighResTiles(tiles)
  }

  /**
   * Returns the animation frame that should be displayed next.
   * If no suitable frame is found, the current frame index is returned.
   */
  private fun nextFrameIndex(): Int {
    // Searches forward with wrap-around and never skips past the current index. Example: 4 moments
    // with 3 current check 0, 1 and 2; if none is loaded, it returns 3.
    val currentIndex = moments.indexOf(currentMoment)
    var i = currentIndex + 1
    if (i > moments.size - 1) {
      i = 0
    }
    while (!isMomentLoaded(moments[i])) {
      if (i == currentIndex) {
        return currentIndex
      }
      if (i < moments.size - 1) {
        i++
      } else {
        i = 0
      }
    }
    return i
  }

  /**
   * Switches to the frame that should be displayed next
   * and reschedules itself for the next animation cycle.
   */
  internal fun schedulePlaybackFrameSwitch() {
    // Each run waits 350 ms, switches the frame and launches the next run. playbackJob always
    // holds the newest run, so cancelling it ends the chain. Missing tiles are requested only when
    // nothing is loading, so at most one batch is added per cycle.
    playbackJob = scope.launch {
      val frameInterval = 350L
      delay(frameInterval)
      switchAnimationFrame()

      val anyOverlayLoading = isAnyOverlayLoading()
      if (!anyOverlayLoading) {
        requestMissingOverlayTiles()
      }

      schedulePlaybackFrameSwitch()
    }
  }

  /**
   * Requests tiles for the next time moment that has no data loaded yet.
   * If such a moment exists, this method initiates loading its tiles so
   * that missing data can be filled in during animation playback.
   */
  internal fun requestMissingOverlayTiles() {
    // The moment comes from findMomentWithData and can be the current one if its own tiles are
    // still missing.
    val timeMoment = findMomentWithData()
    if (timeMoment != null) {
      AppLogger.info(TAG, "requestMissingOverlayTiles: $timeMoment")
      requestTimeMomentTiles(timeMoment)
    }
  }

  /**
   * Starts playback of the current time moment and schedules overlay switches.
   * Ensures that the playback task is initialized before updating the UI.
   */
  private fun startPlayback() {
    // The starting frame index is dispatched right away; the first switch follows after 350 ms.
    checkPlaybackJob()
    val current = moments.indexOf(currentMoment)
    frameEvent.dispatch(current)
  }

  private fun checkPlaybackJob() {
    // Only one playback chain may exist; cancelPlaybackJob resets the job to null.
    check(playbackJob == null)
    schedulePlaybackFrameSwitch()
  }

  /**
   * Halts the ongoing playback cycle if it is currently running.
   *
   * Resets related states, cancels any scheduled animation tasks,
   * and dispatches an event to notify listeners that playback has stopped.
   */
  private fun stopPlayback() {
    // Can be called when not playing; then it only clears the flag, without events or cancelling.
    if (playing) {
      AppLogger.info(TAG, "stop")
      playStoppedEvent.dispatch(null)
      cancelPlaybackJob()
    }
    playing = false
  }

  /**
   * Swaps to the next animation frame and updates playback progress.
   *
   * Hides the current overlay, shows the next loaded frame
   * and dispatches its index.
   */
  internal fun switchAnimationFrame() {
    // Invoked by the playback loop, which keeps running while the flag is off until its job is
    // cancelled.
    if (!playing) {
      AppLogger.debug(TAG, "switchAnimationFrame: run: playback stopped")
      return
    }
    val oldIndex = moments.indexOf(currentMoment)
    val newIndex = nextFrameIndex()
    if (newIndex == oldIndex) {
      AppLogger.debug(TAG, "switchAnimationFrame: run: no frames loaded yet. Skipping ...")
      return
    }
    AppLogger.debug(TAG, "switchAnimationFrame: switching: currentIndex=%d, indexToShow=%d", oldIndex, newIndex)
    // Hiding has to come before setCurrentMoment, because hideCurrentOverlay looks up the overlay
    // of the old moment.
    hideCurrentOverlay()
    setCurrentMoment(moments[newIndex])
    showCurrentOverlay()
    frameEvent.dispatch(newIndex)
  }

  /**
   * Makes the current time moment overlay visible on the map.
   */
  private fun showCurrentOverlay() {
    showOverlay(checkNotNull(currentMoment))
  }

  /**
   * Listeners are removed and the field reset to null, so a stopped timer cannot call onIdleTick
   * and ensureIdleTimer builds a new one.
   */
  internal fun cancelIdleTimer() {
    val t = idleTimer ?: return
    AppLogger.debug(TAG, "cancelIdleTimer")
    t.stop()
    t.onTick.removeAll()
    idleTimer = null
  }

  /**
   * Added once, only when Debug2 is on. Its visibility flag is false, the same slot that
   * addOverlay fills with visible, and toggleDebugOverlay flips it.
   */
  private fun addTileOverlayDebug() {
    if (Debug2.enabled && debugTileProvider == null) {
      val provider = DebugTileProvider()
      debugTileProvider = provider
      val options = TileOverlayOptions(provider, 0.5f, false, "debug")
      tileOverlay = map.addTileOverlay(options)
    }
  }

  private fun listenCameraChanges() {
    // Replaces any earlier camera listener; a null position throws.
    map.setOnCameraChangeListener(object : Listener<CameraPosition?> {
      override fun onEvent(value: CameraPosition?) {
        onCameraChange(value ?: throw IllegalStateException("Required value was null."))
      }
    })
  }

  private fun cancelPlaybackJob() {
    AppLogger.info(TAG, "cancelPlaybackTimer")
    // Requires a job; stopPlayback calls this only while playing, when startPlayback has created
    // one.
    playbackJob?.cancel() ?: throw IllegalStateException("Required value was null.")
    playbackJob = null
  }

  /**
   * Collects the params of the visible tiles of the current moment whose
   * data has become stale and should be loaded again in high resolution.
   */
  private fun collectHighResTileParamsForLoading(): List<TileParams> {
    val tiles = visibleTiles
    val current = currentMoment ?: throw IllegalStateException("Required value was null.")
    var hasLoadingTiles = false
    val result = mutableListOf<TileParams>()
    // Tiles without repository data are skipped. Stale tiles get highRes = true. hasLoadingTiles
    // is only logged.
    for (coord in tiles) {
      val params = TileParams(coord, current, current.radarType)
      val tileData = tileLoader.getTileData(params) ?: continue
      if (isTileStale(tileData)) {
        params.highRes = true
        result.add(params)
      }
      val loadState = loadStates.getState(params)
      if (loadState == LoadState.LOADING) {
        hasLoadingTiles = true
      }
    }
    if (result.isEmpty()) {
      AppLogger.debug(TAG, "collectHighResTileParamsForLoading: nothing to load. hasLoadingTiles=$hasLoadingTiles")
    }
    return result
  }

  /**
   * Determines whether the overlay currently associated with the active time moment
   * is still loading tiles. This helper checks the overlay holder for pending or
   * active requests to provide a simple boolean signal for callers performing
   * timing or rendering decisions.
   */
  private fun isCurrentOverlayLoading(): Boolean {
    val currentOverlay = currentOverlay()
    // A missing holder counts as not loading.
    return currentOverlay?.isLoading() ?: false
  }

  /**
   * Checks whether any overlay still has pending tile requests.
   */
  internal fun isAnyOverlayLoading(): Boolean {
    // True as soon as one holder reports loading; an empty map gives false.
    var loading = 0
    if (!overlays.isEmpty()) {
      for (entry in overlays.entries) {
        val overlay = entry.value
        if (overlay.isLoading()) {
          loading++
        }
      }
    }
    return loading > 0
  }

  private fun currentRadarType(): RadarType {
    return when (locationCategory) {
      LocationCategory.AUSTRALIA -> RadarType.FORECA_AUSTRALIA_RADAR
      LocationCategory.JAPAN -> RadarType.FORECA_JAPAN_RADAR
      LocationCategory.EU -> RadarType.FORECA_EU_RADAR
      // For the US category, radarVariant 0 picks one radar and any other value picks another.
      // Categories not listed fall back to the 15-minute precipitation forecast type.
      LocationCategory.UNITED_STATES -> when (radarVariant) {
        0 -> RadarType.NWS_RADAR
        else -> RadarType.FORECA_NA_RADAR
      }
      else -> RadarType.FORECA_PRECIP_FORECAST_15MIN
    }
  }

  /**
   * Returns the live list itself, so callers see later sorting and clearing.
   */
  fun getMoments(): List<TimeMoment> {
    return moments
  }

  /**
   * Hides the current overlay and restores latestMoment as current. Overlays are dropped from the
   * map and the list without calling remove on them.
   */
  private fun removeOverlayData() {
    AppLogger.debug(TAG, "removeOverlayData")
    hideCurrentOverlay()
    setCurrentMoment(latestMoment)
    overlays.clear()
    moments.clear()
  }

  /**
   * Calls remove on each holder before clearing both collections.
   */
  private fun removeOverlays() {
    AppLogger.debug(TAG, "removeOverlays")
    for (entry in overlays.values) {
      entry.remove()
    }
    overlays.clear()
    moments.clear()
  }

  /**
   * Results for an old zoom only decide completedEvent. For the current zoom, a fully loaded
   * visible overlay is reset so it shows the new tiles. Completion is signalled only when nothing
   * is loading and playback has no moment still missing tiles.
   */
  internal fun doOnTileDataLoaded(tileData: TileData) {
    if (disposed) return
    loadStates.setState(tileData.params, LoadState.Companion.fromTileData(tileData))
    // Refreshing the interaction time puts off the idle pass for another 2 s after each tile.
    lastInteractionTime = Clock.currentTimeMillis()
    tileDataCache[TileCacheImpl.keyOf(tileData.params)] = tileData
    val tileMoment = tileData.params.moment
    // The tile's moment must have a holder, otherwise this throws.
    val overlay = overlays[keyOf(tileMoment)] ?: throw IllegalStateException("Required value was null.")
    overlay.onTileLoaded(tileData.params)
    val loading = isAnyOverlayLoading()
    if (tileData.params.zoom != zoom) {
      if (!loading) {
        completedEvent.dispatch(null)
      }
      return
    }
    if (overlay.isLoaded()) {
      if (overlay.isVisible()) {
        resetTileOverlay(tileMoment)
      }
    }
    if (loading) {
      return
    }
    // True only while playing and some moment still lacks tiles; the playback loop will request
    // it, so completion waits.
    val anyOverlayLoading = playing && findMomentWithData() != null
    if (anyOverlayLoading) {
      return
    }
    AppLogger.info(TAG, "doOnTileDataLoaded: loading finished")
    completedEvent.dispatch(null)
    awaitingTiles = false
    if (!playing) {
      ensureIdleTimer()
    }
  }

  private fun resetTileOverlay(moment: TimeMoment?) {
    AppLogger.info(TAG, "resetTileOverlay: moment=" + moment)
    var overlay = overlays[keyOf(moment)]
    if (overlay == null) {
      AppLogger.debug(TAG, "resetTileOverlay: overlay NOT found!")
      return
    }
    overlay.reset()
  }

  /**
   * Returns the moment whose tiles should be requested next: the current one,
   * unless its overlay is loaded and all its visible tiles are present; then the
   * first other moment with missing tiles, or null if there is none.
   */
  private fun findMomentWithData(): TimeMoment? {
    // A missing holder for the current moment throws, with the counts in the message.
    val currentOverlay = overlays[keyOf(currentMoment)] ?: throw IllegalStateException("Current overlay can't be null overlayCount=$" + overlays.size + ", $currentMoment, momentCount=${moments.size}")
    if (currentOverlay.isLoaded()) {
      val current = checkNotNull(currentMoment)
      if (areAllTilesLoaded(current)) {
        // Example: moments a, b and c with b current and fully loaded, a complete and c missing a
        // tile, so c is returned.
        return moments.firstOrNull { it != currentMoment && !areAllTilesLoaded(it) }
      }
    }
    return currentMoment
  }

  /**
   * Expects a non-empty list of one moment, as collectHighResTileParamsForLoading builds for the
   * current moment. It throws if that overlay is already loading or a tile is in error state.
   */
  private fun requestHighResTiles(list: List<TileParams>) {
    AppLogger.info(TAG, "requestHighResTiles: " + list.size)
    val key = keyOf(list[0].moment)
    val overlay = overlays[key] ?: throw IllegalStateException("Required value was null.")
    if (overlay.isLoading()) {
      throw IllegalStateException("Overlay is already loading")
    }
    // Each tile is marked LOADING before any request goes out, so the overlay reports loading
    // before the first callback.
    for (tile in list) {
      val loadState = loadStates.getState(tile)
      if (loadState.isError()) {
        throw IllegalStateException("Error stated NOT allowed: $tile")
      }
      startLoadingTile(tile)
    }

    // This listener calls straight through without relaunching on scope; the disposed check stops
    // it after dispose.
    val listener = object : TileListener {
      override fun onTileLoading(params: TileParams) {
        if (disposed) return
        startLoadingTile(params)
      }

      override fun onTileLoaded(tileData: TileData) {
        if (disposed) return
        doOnTileDataLoaded(tileData)
      }
    }
    for (tile in list) {
      tileLoader.requestTile(tile, listener)
    }
  }

  /**
   * The first call of a round sends changedEvent. A moment without a holder throws. Setting
   * LOADING before notifying the holder keeps loadStates and the holder in step.
   */
  internal fun startLoadingTile(params: TileParams) {
    if (!awaitingTiles) {
      changedEvent.dispatch(null)
      awaitingTiles = true
    }
    val overlay = overlays[keyOf(params.moment)]
    if (overlay == null) {
      throw IllegalStateException("Overlay null for $params")
    }
    loadStates.setState(params, LoadState.LOADING)
    overlay.onTileLoading(params)
  }

  private fun isMomentLoaded(moment: TimeMoment): Boolean {
    return areAllTilesLoaded(moment)
  }

  /**
   * Error tiles count as done, so a moment with failed tiles can still be played; an empty visible
   * tile list gives true.
   */
  private fun areAllTilesLoaded(moment: TimeMoment): Boolean {
    val tiles = visibleTiles
    val size = tiles.size
    var index = 0
    while (index < size) {
      val coord = tiles[index]
      val params = TileParams(coord, moment, moment.radarType)
      val tileData = tileLoader.getTileData(params)
      if (tileData == null) return false
      if (!tileData.isLoaded() && !tileData.isError()) return false
      index++
    }
    return true
  }

  /**
   * Requests every visible tile of the moment that has neither data
   * nor an error yet.
   */
  private fun requestTimeMomentTiles(moment: TimeMoment) {
    AppLogger.info(TAG, "requestTimeMomentTiles: $moment")

    val tiles = visibleTiles
    AppLogger.debug(TAG, "requestTimeMomentTiles: visibleTiles=${tiles.size}")

    AppLogger.debug(TAG, "requestTimeMomentTiles: requesting tile load $moment")
    val overlay = overlays[keyOf(moment)]
    if (overlay == null) {
      throw IllegalStateException("Required value was null.")
    }

    val tileParams = mutableListOf<TileParams>()
    tiles.forEach { coord ->
      val params = TileParams(coord, moment, moment.radarType)
      val tileData = tileLoader.getTileData(params)

      // Tiles are requested when they have no data or are neither loaded nor in error. Example: 6
      // visible tiles with 4 loaded, 1 error and 1 missing request only the missing one.
      if (tileData == null || !tileData.isLoaded() && !tileData.isError()) {
        // At the repository's base zoom, tiles are requested directly as high-res.
        if (zoom == tileLoader.baseZoom) {
          params.highRes = true
        }
        tileParams.add(params)
        startLoadingTile(params)
      } else {
        AppLogger.info(TAG, "requestTimeMomentTiles: skipping $params")
      }
    }

    val listener = object : TileListener {
      override fun onTileLoading(params: TileParams) {
        if (disposed) return
        startLoadingTile(params)
      }

      override fun onTileLoaded(tileData: TileData) {
        if (disposed) return
        doOnTileDataLoaded(tileData)
      }
    }
    AppLogger.info(TAG, "requestTimeMomentTiles: tiles to load ${tileParams.size}")
    tileParams.forEach {
      tileLoader.requestTile(it, listener)
    }
  }

  fun onTileTouched(touchedTileParams: TileHit) {
    invalidateErrorTiles(touchedTileParams)
  }

  /**
   * changedEvent is launched on scope, not sent synchronously. Every ERROR tile of every moment is
   * released, not only the touched one, and then the touched moment's holder is reset.
   */
  private fun invalidateErrorTiles(tileHit: TileHit) {
    AppLogger.info(TAG, "invalidateErrorTiles: tileParams=" + tileHit)
    scope.launch {
      changedEvent.dispatch(null)
    }
    for (tileDataKey in tileDataCache.keys) {
      val tileData = tileDataCache[tileDataKey]
        ?: throw IllegalStateException("Required value was null.")
      val tileParams = tileData.params
      val loadState = loadStates.getState(tileParams)
      if (loadState == LoadState.ERROR) {
        tileLoader.releaseTile(tileParams)
      }
    }
    resetTileOverlay(tileHit.moment)
  }

  /**
   * On the first call, capabilities are fetched; later calls reuse the stored ones.
   */
  fun showOverlays() {
    AppLogger.info(TAG, "showOverlays")
    if (tileLoader.capabilities == null) {
      loadCapabilities()
      return
    }
    handleCapabilities(tileLoader.capabilities)
  }

  fun toggleDebugOverlay() {
    val overlay = tileOverlay
    if (overlay != null) {
      overlay.isVisible = !overlay.isVisible
    }
  }

  fun zoomOut() {
    // Zoom does not go below level 1.
    zoom = (zoom - 1).coerceAtLeast(1)
    AppLogger.info(TAG, "zoomOut: zoom to %d", zoom)
    val pos = map.cameraPosition
    map.moveCamera(pos.target, zoom)
  }

  fun onStopTrackingTouch() {
    touching = false
    scope.launch {
      performWhenIdle()
    }
  }

  /**
   * Starts playing the radar animation.
   *
   * The frames are switched every 350 ms by [schedulePlaybackFrameSwitch].
   */
  fun onPlayClick() {
    // Calling this while already playing throws.
    AppLogger.info(TAG, "onPlayClick")
    if (playing) {
      throw IllegalStateException("Already playing")
    }
    if (playing) {
      return
    }
    reportEvent("play")
    playing = true
    // The idle timer is cancelled so no high-res pass runs during playback; onCameraChange does
    // not re-arm it while playing.
    cancelIdleTimer()
    playStartedEvent.dispatch(null)
    startPlayback()
  }

  /**
   * Marks that the user is touching; the idle tick is skipped meanwhile.
   */
  fun onTouchStart() {
    touching = true
  }

  /**
   * The scope is cancelled first so pending launches do not run. disposed is set last; the
   * per-request listeners check it and drop later callbacks.
   */
  fun dispose() {
    scope.cancel()
    cancelIdleTimer()
    playStartedEvent.removeAll()
    playStoppedEvent.removeAll()
    frameEvent.removeAll()
    stopPlayback()
    tileLoader.listener = null
    tileLoader.reset()
    removeOverlayData()
    removeOverlays()
    tileCacheImpl.removeWithCondition(ValidTileFilter())
    tileCacheImpl.clearAll()
    map.dispose()
    errorEvent.removeAll()
    loadedEvent.removeAll()
    changedEvent.removeAll()
    completedEvent.removeAll()
    tileDataCache.clear()
    debugTileProvider?.clear()
    disposed = true
  }

  /**
   * Handles loaded radar capabilities: selects the latest time moment,
   * applies the capabilities and starts loading the tiles.
   * Dispatches [errorEvent] if the latest moment can't be selected.
   */
  internal fun handleCapabilities(caps: CapabilitiesData?) {
    // moments is emptied first, so applyCapabilities rebuilds it from the frame list.
    moments.clear()
    if (!selectLatestMoment(caps)) {
      errorEvent.dispatch(null)
      return
    }
    if (applyCapabilities(caps)) {
      startLoading()
    }
  }

  /**
   * Returns null when no tile lies under the point or the repository has no data for it.
   */
  fun getTileParamsAt(point: GeoPoint, region: GeoRegion): TileHit? {
    val bounds = TileMath.findTile(point, region, zoom)
    if (bounds == null) return null
    val current = currentMoment ?: throw IllegalStateException("Required value was null.")
    val params = TileParams(bounds, current, current.radarType)
    val tileData = tileLoader.getTileData(params) ?: return null
    return TileHit(params, tileData.state)
  }

  fun onPauseClick() {
    AppLogger.info(TAG, "onPauseClick")
    stopPlayback()
    // Arms the idle timer and resets the interaction time, so the high-res pass starts 2 s after
    // the pause.
    ensureIdleTimer()
    lastInteractionTime = Clock.currentTimeMillis()
  }

  /**
   * handleCapabilities dispatches errorEvent whenever this returns false.
   */
  private fun selectLatestMoment(caps: CapabilitiesData?): Boolean {
    if (caps == null) {
      AppLogger.error(TAG, "onCapabilitiesLoaded: caps null")
      errorEvent.dispatch(null)
      return false
    }

    val radarType = currentRadarType()
    val layerId = radarType.layerId

    val imageData = caps.getImageData(layerId)
    val times = imageData?.times

    if (imageData == null || times == null) {
      AppLogger.error(TAG, "onCapabilitiesLoaded: no image data for layer $layerId")
      errorEvent.dispatch(null)
      return false
    }

    if (times.current == null) {
      AppLogger.error(TAG, "onCapabilitiesLoaded: current time null")
      errorEvent.dispatch(null)
      return false
    }
    val available = times.available ?: return false
    val current = times.current
    // times.current is an index into times.available. Example: 10 entries with current 7 parse
    // available[7]; current 10 exceeds lastIndex 9 and fails.
    if (current > available.lastIndex) {
      AppLogger.error(TAG, "onCapabilitiesLoaded: imageData date null for future positions")
      return false
    }
    val formatted = available[current]
    val timeMoment = TimeMoment(DateUtil.parseDateTime(formatted), radarType, false)
    timeMoment.isNow = true
    latestMoment = timeMoment
    setCurrentMoment(timeMoment)
    return true
  }

  /**
   * Its key is used as the analytics event name in reportEvent.
   */
  fun getLayerType(): LayerType {
    return when (locationCategory) {
      LocationCategory.UNITED_STATES -> when (radarVariant) {
        0 -> LayerType.NWS_RADAR
        else -> LayerType.FORECA
      }

      else -> LayerType.FORECA
    }
  }

  /**
   * The given bytes become the repository's error tile data.
   */
  fun setIdleIcon(bytes: ByteArray) {
    tileLoader.setErrorTileData(bytes)
  }

  fun setLoadingIcon(bytes: ByteArray) {
    tileLoader.setLoadingTileData(bytes)
  }

  /**
   * A loaded tile without high-res data is stale after 60 s, or 10 s in debug mode.
   */
  private fun isTileStale(tileData: TileData): Boolean {
    // Example: a tile stamped at 0 ms and read at 65000 ms is 65000 ms old, more than 60000 ms, so
    // it is stale outside debug mode.
    val maxAge = if (Debug2.enabled) 10000L else 60000L
    return tileData.isLoaded() && !tileData.params.highRes && Clock.currentTimeMillis() - tileData.timestamp > maxAge
  }

  fun getActiveRequestCount(): Int {
    return requestQueue.getPendingCount()
  }

  fun getCachedTileCount(): Int {
    return tileCacheImpl.cacheSize
  }

  /**
   * Playback stops even when the moment is already current.
   */
  fun switchTimeMomentAndOverlay(timeMoment: TimeMoment) {
    AppLogger.info(TAG, "switchTimeMomentAndOverlay: moment=" + timeMoment + ", currentMoment=" + currentMoment)
    stopPlayback()
    if (timeMoment == currentMoment) {
      return
    }
    hideCurrentOverlay()
    setCurrentMoment(timeMoment)
    showOverlay(timeMoment)
    lastInteractionTime = Clock.currentTimeMillis()
    ensureIdleTimer()
  }

  /**
   * The range is inclusive. Example: extent 3..8 with zoom 8 gives true, with zoom 9 false.
   * Missing capabilities, image data or extent throw.
   */
  private fun isHighResAvailable(moment: TimeMoment): Boolean {
    val caps = tileLoader.capabilities ?: throw IllegalStateException("Required value was null.")
    val imageData = caps.getImageData(moment.radarType.layerId) ?: throw IllegalStateException("Required value was null.")
    val extent = imageData.extent ?: throw IllegalStateException("Required value was null.")
    return this.zoom <= extent.maxZoom && this.zoom >= extent.minZoom
  }

  fun zoomIn() {
    // Capped at map.maxZoom, which applyCapabilities takes from the layer extent.
    zoom = (zoom + 1).coerceAtMost(map.maxZoom)
    AppLogger.info(TAG, "zoomIn: zoom to " + zoom)
    val pos = map.cameraPosition
    map.moveCamera(pos.target, zoom)
  }

  fun isPlaying(): Boolean {
    return playing
  }

  fun pausePlayback() {
    stopPlayback()
  }

  fun resetCurrentOverlay() {
    resetTileOverlay(currentMoment)
  }

  /**
   * Applies the radar layer capabilities: sets the map's zoom limits from the
   * layer extent, adds an overlay for every time moment, shows the current one
   * and starts listening to camera changes.
   * Dispatches [errorEvent] and returns false if data is missing or an overlay
   * can't be added.
   */
  private fun applyCapabilities(caps: CapabilitiesData?): Boolean {
    if (caps == null) {
      AppLogger.error(TAG, "onCapabilitiesLoaded: caps null")
      errorEvent.dispatch(null)
      return false
    }

    val radarType = currentRadarType()
    val layerId = radarType.layerId

    val imageData = caps.getImageData(layerId)
    val extent = imageData?.extent
    val times = imageData?.times
    val list: List<String>? = times?.available
    if (imageData == null || extent == null || times == null || list == null) {
      AppLogger.error(TAG, "onCapabilitiesLoaded: no image data")
      errorEvent.dispatch(null)
      return false
    }

    if (times.current == null) {
      AppLogger.error(TAG, "onCapabilitiesLoaded: current time null")
      errorEvent.dispatch(null)
      return false
    }

    // The layer extent becomes the map's zoom limits; onCameraChange enforces the minimum itself
    // on maps that can't.
    val maxZoom = extent.maxZoom
    val minZoom = extent.minZoom
    AppLogger.info(TAG, "onCapabilitiesLoaded: setting maxZoom=$maxZoom, minZoom=$minZoom")
    map.maxZoom = maxZoom
    map.minZoom = minZoom

    val timeMoments = FrameListBuilder.instance.getFrames(radarType, caps) ?: mutableListOf()
    var result = false
    // Each frame gets a hidden overlay. An empty frame list leaves result false, so errorEvent is
    // dispatched.
    for (timeMoment in timeMoments) {
      result = addOverlay(timeMoment, false)
      if (!result) {
        break
      }
    }
    if (!result) {
      errorEvent.dispatch(null)
      return false
    }
    AppLogger.info(TAG, "onCapabilitiesLoaded: timeMoments=${moments.size}, time=${list.size}, current=${times.current}")
    // Shows the moment chosen by selectLatestMoment; if no overlay key matches it, showOverlay
    // does nothing.
    showOverlay(checkNotNull(currentMoment))
    listenCameraChanges()
    addTileOverlayDebug()
    return timeMoments.isNotEmpty()
  }

  /**
   * Starts loading the currently relevant tiles.
   */
  private fun startLoading() {
    // The idle timer is armed before the first requests so the high-res pass can follow once
    // loading ends.
    ensureIdleTimer()
    loadInitialTiles()
    loadedEvent.dispatch(null)
  }

  private fun addOverlay(moment: TimeMoment, visible: Boolean): Boolean {
    AppLogger.info(TAG, "addOverlay: time=" + moment.time + ", visible=" + visible + ", myZoom=" + zoom)
    val provider = RadarTileProvider(tileLoader, moment, moment.radarType)

    if (Debug2.enabled) {
      provider.setErrorListener {
        scope.launch(block = AddOverlayErrorAction(it))
      }
    }

    // Sorting after each add keeps frame indices in playback order.
    moments.add(moment)
    if (moments.size > 1) {
      moments.sortWith(OverlayOrderComparator())
    }

    val overlayOptions = TileOverlayOptions(provider, 0.4f, visible, moment.toString())
    val overlay = map.addTileOverlay(overlayOptions)
    // The holder's initial loaded flag depends on whether the repository already holds every
    // visible tile of the moment.
    val isLoaded = areAllTilesLoaded(moment)
    val overlayHolder = TileOverlayHolder(moment.toString(), overlay, isLoaded)
    // An existing holder with the same key is replaced.
    overlays.put(keyOf(moment), overlayHolder)
    return true
  }

  private fun reportEvent(action: String) {
    val layer = getLayerType().key
    val data = mapOf<String, String>("action" to action)
    Analytics.logEvent(layer, data)
  }

  companion object {
    private const val TAG = "YoRadar::TileOverlayController"

    internal fun keyOf(moment: TimeMoment?): String {
      // Relies on TimeMoment's string form; a null moment gives "null", which matches no added
      // overlay.
      return moment.toString()
    }
  }
}
