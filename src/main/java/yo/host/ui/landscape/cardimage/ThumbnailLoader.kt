/*
 * Loads landscape thumbnails into view targets through Picasso, choosing a local file load, a
 * remote download or generation by a ThumbnailTask. A failed local load falls back to
 * generateThumbnail, whose finished file is announced through thumbnailReadyEvent. Remote
 * downloads, whether they succeed or fail, record their URL in pendingFiles and post one combined
 * changeEvent on the main handler. Every URL loaded or generated is kept in urls so cancelAll,
 * dispose and the companion-held dispose timer can cancel or invalidate it in Picasso.
 * setThumbnailSize must run before any load.
 */
package yo.host.ui.landscape.cardimage

import android.content.Context
import android.net.Uri
import android.os.Handler
import app.core.DebugLog
import app.core.SystemContext
import app.render.Vector2
import app.events.Signal
import app.core.util.CollectionUtil
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import jp.wasabeef.picasso.transformations.RoundedCornersTransformation
import kotlin.math.roundToInt
import app.landscape.ThumbnailTask
import rs.lib.core.Debug2
import rs.lib.mp.event.Event
import rs.lib.mp.event.Listener
import rs.lib.mp.event.toListener
import rs.lib.mp.net.InternetAccessState
import rs.lib.mp.time.Timer
import rs.lib.util.CoreUtils
import yo.app.R
import yo.host.ui.landscape.thumbnail.ThumbnailTarget as ThumbnailLoadCallbacks
import yo.host.ui.landscape.holder.LandscapeViewItem
import yo.lib.gl.stage.landscape.LandscapeInfo
import yo.valdero.core.PhotoLandscapeHelper

abstract class ThumbnailLoader(context: Context) {
    @JvmField
    var thumbnailReadyEvent = Signal<ThumbnailEvent>()
    /**
     * Kept as a single instance so removeCallbacks in addPendingFile can find and drop a post
     * still in the queue.
     */
    private val notifyRunnable = Runnable { changeEvent.dispatch(null) }
    /**
     * Passed by reference to DisposeListener, so URLs added after the timer starts are still
     * invalidated when it fires; generated file paths are appended without a duplicate check.
     */
    private val urls = ArrayList<String>()
    /**
     * Generation tasks in flight, keyed by thumbnailUrl; an entry stays until the task's
     * onComplete fires.
     */
    private val requests: MutableMap<String, ThumbnailTask> = ConcurrentHashMap()
    @JvmField
    var changeEvent = Signal<Any?>()
    private val cache: PhotoLandscapeHelper
    /**
     * Only grows, so each remote URL triggers at most one changeEvent for the life of the loader.
     */
    private val pendingFiles: HashSet<String>
    private val callbacks: HashMap<String, DownloadCallback>
    private val handler: Handler
    /**
     * Reading this before setThumbnailSize throws UninitializedPropertyAccessException.
     */
    private lateinit var myThumbnailSize: Vector2
    private var transformEnabled = true
    val picasso: Picasso
    private val roundedTransform: RoundedCornersTransformation
    private var disposed = false

    init {
        cache = PhotoLandscapeHelper(context)
        pendingFiles = HashSet()
        callbacks = HashMap()
        handler = SystemContext.getInstance().handler

        // A timer left by an earlier loader is stopped and dropped here, so its pending clearCache
        // does not run.
        disposeTimer?.let {
            DebugLog.logDebug("LandscapeThumbnailLoader", "init: removing dispose timer")
            it.stop()
            it.onTick.removeAll()
            disposeTimer = null
        }

        picasso = Picasso.get()
        val dimensionPixelSize = context.resources.getDimensionPixelSize(R.dimen.organizer_thumbnail_radius)
        roundedTransform = RoundedCornersTransformation(dimensionPixelSize, 0, RoundedCornersTransformation.CornerType.ALL)
    }

    /**
     * Clears the cached thumbnails when the timer fires, unless a new loader stops the timer first.
     */
    fun startDisposeTimer() {
        DebugLog.logDebug("LandscapeThumbnailLoader", "startDisposeTimer: ...")
        CoreUtils.clearPending()
        // The delay is 10 seconds in debug builds and 10 minutes otherwise.
        val timer = Timer((if (Debug2.isDebug) TimeUnit.SECONDS else TimeUnit.MINUTES).toMillis(10L), 1)
        val listener = DisposeListener(picasso, urls)
        timer.onTick.add(listener)
        timer.start()
        disposeTimer = timer
    }

    /**
     * After this, generation results and download callbacks are ignored because disposed is
     * checked; clearCache does nothing unless a dispose timer is still set.
     */
    fun dispose(clearCache: Boolean) {
        CoreUtils.clearPending()
        disposed = true
        thumbnailReadyEvent.removeAll()
        changeEvent.removeAll()
        cancelAll()
        if (clearCache) {
            clearCache(picasso, urls)
        }
    }

    /**
     * Only remote requests carry the URL as a tag, so local loads are not cancelled here.
     */
    fun cancelAll() {
        for (url in urls) {
            picasso.cancelTag(url)
        }
    }

    fun setTransformEnabled(enabled: Boolean) {
        transformEnabled = enabled
    }

    fun setThumbnailSize(thumbnailSize: Vector2) {
        myThumbnailSize = thumbnailSize
    }

    /**
     * Items without a thumbnailUrl are skipped; content URLs and local landscapes go to
     * loadLocalThumbnail before any network check.
     */
    protected fun loadThumbnail(index: Int, item: LandscapeViewItem, listener: ThumbnailLoadCallbacks) {
        CoreUtils.clearPending()
        val url = item.thumbnailUrl ?: return
        if (!urls.contains(url)) {
            urls.add(url)
        }

        if (LandscapeInfo.isContentUrl(item.landscapeId)) {
            loadLocalThumbnail(index, item, listener)
            return
        }

        val info = item.info
        if (info != null) {
            // Throws IllegalStateException if the info has no id.
            val landscapeId = checkNotNull(info.id)
            if (LandscapeInfo.isLocal(landscapeId)) {
                loadLocalThumbnail(index, item, listener)
                return
            }
        }

        // While internet access is locked, remote items get no request and their target is left
        // unchanged.
        if (InternetAccessState.isInternetAccessLocked() && LandscapeInfo.isRemote(item.landscapeId)) {
            return
        }

        loadRemoteThumbnail(url, listener)
    }

    private fun loadLocalThumbnail(index: Int, item: LandscapeViewItem, listener: ThumbnailLoadCallbacks) {
        listener.showResource(R.drawable.landscape_thumb_placeholder)
        // If generation is already running for this URL, only the placeholder is shown; the result
        // arrives through thumbnailReadyEvent.
        if (requests[item.thumbnailUrl] != null) {
            return
        }
        var request = picasso.load(item.thumbnailUrl).centerCrop().resize(Math.round(myThumbnailSize.x), Math.round(myThumbnailSize.y))
        if (transformEnabled) {
            request = request.transform(roundedTransform)
        }
        val request2 = request.placeholder(R.drawable.landscape_thumb_placeholder)
        listener.loadInto(request2, object : Callback {
            override fun onSuccess() {}
            override fun onError(e: Exception) {
                // A missing or unreadable local file falls back to generating a thumbnail from the
                // landscape.
                generateThumbnail(index, item)
            }
        })
    }

    private fun loadRemoteThumbnail(uri: String, listener: ThumbnailLoadCallbacks) {
        val callback = DownloadCallback(uri)
        callbacks[uri] = callback
        val verbose = Debug2.isVerbose
        // Any earlier request on this target is cancelled before the new one starts.
        listener.cancel()
        // The tag lets cancelAll cancel this request by URL.
        var request = picasso.load(uri).tag(uri).centerCrop().resize(myThumbnailSize.x.roundToInt(), myThumbnailSize.y.roundToInt())
        if (transformEnabled) {
            request = request.transform(roundedTransform)
        }
        val request2 = request.placeholder(R.drawable.landscape_thumb_placeholder)
        listener.loadInto(request2, callback)
    }

    protected fun generateThumbnail(index: Int, viewItem: LandscapeViewItem) {
        CoreUtils.clearPending()
        // Throws if the item has no info, so callers must pass items with landscape info.
        val info = checkNotNull(viewItem.info)
        val key = viewItem.thumbnailUrl
        if (requests.containsKey(key)) {
            return
        }
        val task = ThumbnailTask()
        task.setLandscape(info)
        // Removing the entry on completion lets a later call generate again.
        task.onComplete.addOnce(toListener<Any?> {
            requests.remove(viewItem.thumbnailUrl)
        })
        task.onFileReady.addOnce(toListener { event: Any? ->
            val file = event as File?
            DebugLog.logDebug("LandscapeThumbnailLoader", "onThumbFileReady: $file")
            // A file that arrives after dispose is neither recorded nor dispatched.
            if (disposed) return@toListener
            if (file != null) {
                // Recorded so clearCache also invalidates the generated file in Picasso.
                urls.add("file://" + file.absolutePath)

                thumbnailReadyEvent.dispatch(ThumbnailEvent(index = index, viewItem = viewItem))
            }
        })
        task.setCacheDir(cache.thumbnailDirectory)
        // Registered before execute, so a repeat call made while the task runs returns early; a
        // null thumbnailUrl throws here.
        requests[checkNotNull(viewItem.thumbnailUrl)] = task
        var uri: Uri
        val localPath = info.localPath
        // A local path takes priority over the info's own URI.
        if (localPath != null) {
            uri = Uri.parse("file://" + info.localPath)
        } else {
            uri = info.getUri()
        }
        val width: Int = myThumbnailSize.x.roundToInt()
        val height: Int = myThumbnailSize.y.roundToInt()
        // Sizes are passed as rounded strings, for example 120.4 by 80.6 becomes "120" and "81".
        task.execute(uri.toString(), width.toString(), height.toString())
    }

    private fun addPendingFile(url: String) {
        if (disposed) return
        if (pendingFiles.contains(url)) return

        pendingFiles.add(url)
        // changeEvent is posted for each new distinct url; a post still waiting is replaced so
        // files landing close together share one notification.
        handler.removeCallbacks(notifyRunnable)
        handler.post(notifyRunnable)
    }

    /**
     * Both outcomes record the URL, so listeners are notified whether the download succeeded or
     * failed.
     */
    private inner class DownloadCallback(private val url: String) : Callback {
        override fun onSuccess() {
            addPendingFile(url)
        }

        override fun onError(e: Exception) {
            DebugLog.logDebugFormatIfEnabled("LandscapeThumbnailLoader", "download: onError $url")
            addPendingFile(url)
        }

    }

    /**
     * Carries the list position and item so a listener can refresh that one entry.
     */
    class ThumbnailEvent(var index: Int, var viewItem: LandscapeViewItem) : Event(Event.Companion.defaultType())

    /**
     * Holds the loader's live URL list, not a copy, and clears the Picasso cache for it when the
     * timer ticks.
     */
    protected class DisposeListener(private val myPicasso: Picasso, private val myItems: List<String>) : Listener<Event> {
        override fun onEvent(event: Event?) {
            clearCache(myPicasso, myItems)
        }
    }

    companion object {
        private fun clearCache(picasso: Picasso, items: List<String>) {
            DebugLog.logDebug("LandscapeThumbnailLoader", "clearCache: items " + items.size)
            // With no timer set, whether stopped by a new loader or already cleared, nothing is
            // invalidated.
            if (disposeTimer == null) {
                return
            }
            // The timer is disposed and cleared before invalidating, so a second call returns
            // early.
            disposeTimer?.dispose()
            disposeTimer = null
            if (items.isNotEmpty()) {
                CollectionUtil.forEach(items, object : CollectionUtil.Action<String>() {
                    override fun run() {
                        val uri = Uri.parse(current())
                        picasso.invalidate(uri)
                    }
                })
            }
            DebugLog.logDebug("LandscapeThumbnailLoader", "clearCache: finished")
        }

        private var disposeTimer: Timer? = null
    }
}
