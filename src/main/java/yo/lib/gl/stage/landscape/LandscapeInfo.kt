/*
 * Holds the mutable state of one landscape, keyed by an id string, and batches its changes into
 * change notifications. Most property setters ignore unchanged values and otherwise call
 * invalidateAll. That call makes requestDelta create or reuse one pending LandscapeInfoDelta and
 * invalidate the Notifier. When the Notifier runs validate, the pending delta is cleared and sent
 * through onChange. Views live in a list whose first entry is the default view, and setManifest
 * creates or updates the rest; the companion classifies id strings by their scheme prefix.
 */
package yo.lib.gl.stage.landscape

import android.content.ContentResolver
import android.net.Uri
import app.eventloop.Notifier
import app.events.Signal
import app.events.ValueEvent
import app.landscape.catalog.LandscapeCatalog
import java.io.File
import rs.lib.core.Debug2
import rs.lib.mp.dispatch.Controller
import rs.lib.mp.event.Event
import rs.lib.util.ObjectUtil
import yo.lib.model.landscape.api.common.model.ServerLandscapeInfo

/**
 * The optional controller is passed unchanged to the Notifier that runs validate.
 */
class LandscapeInfo @JvmOverloads constructor(val id: String?, controller: Controller? = null) {

    var serverLandscapeInfo: ServerLandscapeInfo? = null

    var likeStatus: Int = 0
        set(value) {
            if (field == value) return
            field = value
            invalidateAll()
        }

    var serverVersionCheckTimestamp: Long = 0

    @get:Synchronized @set:Synchronized
    var localPath: String? = null
        set(value) {
            if (Debug2.isDebug && value != null && value.startsWith(FILE_SCHEME_PREFIX)) {
                throw IllegalArgumentException("path must NOT contain schema")
            }
            if (Debug2.isDebug && id != null && id.startsWith("content://")) {
                throw IllegalArgumentException("Document landscapes do NOT have local path")
            }
            field = value
        }

    lateinit var manifest: LandscapeManifest
        internal set

    @get:Synchronized @set:Synchronized
    var landscapeClass: Class<Landscape>? = null

    var timestamp: Long = 0
        set(value) {
            if (field == value) return
            field = value
            invalidateAll()
        }
    var isNew: Boolean = false
        set(value) {
            if (field == value) return
            field = value
            invalidateAll()
        }
    var trialTimestamp: Long = 0
        set(value) {
            if (field == value) return
            field = value
            invalidateAll()
        }
    var trialDaysCounter: Int = 0
        set(value) {
            if (field == value) return
            field = value
            invalidateAll()
        }

    var isRedownloadPending: Boolean = false
        set(value) {
            if (field == value) return
            field = value
            invalidateAll()
        }

    var isReloadPending: Boolean = false
        set(value) {
            if (field == value) return
            field = value
            invalidateAll()
        }

    var filesExpirationGmt: Long = 0
        set(value) {
            if (field == value) return
            field = value
            invalidateAll()
        }


    /**
     * On change is asynchronous, if you change more than one property within event loop tick only single event will be fired.
     */
    @JvmField
    var onChange = Signal<Event>()
    /**
     * Index 0 holds the default view added in init, and entries are only ever appended, so
     * findViewById and setManifest look only from index 1.
     */
    private val views = ArrayList<LandscapeViewInfo>()
    var isNotified: Boolean = true
        set(value) {
            if (field == value) return
            field = value
            invalidateAll()
        }

    private var portraitInfo = LandscapeViewInfo.OrientationInfo()
    private var landscapeInfo = LandscapeViewInfo.OrientationInfo()

    private var delta: LandscapeInfoDelta? = null

    /**
     * Runs under the instance lock and does nothing when no delta is pending. Otherwise it
     * detaches the delta before dispatching, so a change made by a listener starts a fresh delta
     * instead of mutating the one being delivered.
     */
    private val validate = Runnable {
        synchronized(this@LandscapeInfo) {
            val delta = delta ?: return@Runnable
            this@LandscapeInfo.delta = null
            val e = ValueEvent(Event.changeType(), delta)
            onChange.dispatch(e)
        }
    }

    private val validateAction: Notifier

    init {
        views.add(LandscapeViewInfo(this))

        if (id != null && id.startsWith(FILE_SCHEME_PREFIX)) {
            localPath = id.replace(FILE_SCHEME_PREFIX, "")
        }

        validateAction = Notifier(validate, "Landscape.validate()", controller);

    }

    @Synchronized
    fun apply() {
        validateAction.apply()
    }

    fun disLike() {
        // Returns early when already disliked. Otherwise the likeStatus setter already
        // invalidates, and the extra invalidateAll only reuses the same pending delta.
        if (likeStatus < 0) return
        likeStatus = -1
        invalidateAll()
    }

    fun findViewById(id: String?): LandscapeViewInfo? {
        val n = views.count()
        // index 0 is the default view
        for (i in 1 until n) {
            val result = views[i]
            val m = result.manifest
            // Returns the first non-default view whose manifest id matches, or null when none
            // matches or only the default view exists.
            if (ObjectUtil.equal(m.id, id)) {
                return result
            }
        }
        return null
    }

    val defaultView: LandscapeViewInfo
        @Synchronized get() = views[0]

    fun hasManifest(): Boolean {
        return this::manifest.isInitialized
    }

    fun invalidateAll() {
        // Marks everything as changed rather than single fields; repeated calls before validate
        // runs share one delta.
        requestDelta().all = true
    }

    fun isContentUri(): Boolean {
        return id?.let { isContentUrl(it) } ?: false
    }

    fun isLiked(): Boolean {
        return likeStatus > 0
    }

    fun isNative(): Boolean {
        return id?.let { Companion.isNative(it) } ?: false
    }

    fun isPremium(): Boolean {
        return "com.yowindow.station" == id
    }

    fun like() {
        if (likeStatus > 0) return
        likeStatus = 1
        invalidateAll()
    }

    @Synchronized
    fun requestDelta(): LandscapeInfoDelta {
        var result = delta
        if (result == null) {
            result = LandscapeInfoDelta(this)
            delta = result
        }
        validateAction.invalidate()
        return result
    }

    @Synchronized
    fun getOrientationInfo(orientation: Int): LandscapeViewInfo.OrientationInfo {
        // Orientation 1 maps to the portrait info and 2 to the landscape info; any other value
        // throws.
        return when (orientation) {
            1 -> portraitInfo
            2 -> landscapeInfo
            else -> throw IllegalArgumentException("orienation=$orientation")
        }
    }

    fun getUri(): Uri {
        return Uri.parse(id)
    }

    /**
     * The default view takes manifest.defaultView. Each entry of manifest.views from index 1 then
     * reuses the view with the same id or appends a new one, so calling this again with the same
     * ids does not grow the list.
     */
    fun setManifest(manifest: LandscapeManifest) {
        this.manifest = manifest
        val defaultView = views[0]
        defaultView.setManifest(manifest.defaultView)
        val viewManifests = manifest.views
        for (i in 1 until viewManifests.size) {
            val vm = viewManifests[i]
            var view = findViewById(vm.id);
            if (view == null) {
                view = LandscapeViewInfo(this)
                views.add(view)
            }
            view!!.setManifest(vm)
        }
    }

    @Synchronized
    fun setOrientationInfo(orientation: Int, info: LandscapeViewInfo.OrientationInfo) {
        when (orientation) {
            1 -> portraitInfo = info
            2 -> landscapeInfo = info
            else -> throw IllegalArgumentException("orienation=$orientation")
        }
    }

    override fun toString(): String {
        synchronized(this) {
            // Reads the lateinit manifest, so calling this before setManifest throws; hasManifest
            // tells whether the manifest is set.
            var manifestString = this.manifest.toString()
            return String.format("id=%s, manifest=%s, path=%s", id, manifestString, localPath)
        }
    }


    companion object {
        const val ID_GLOBAL = "#global"
        const val ID_RANDOM = "#random"
        const val MANIFEST_FILE_NAME = "landscape.ywlj"
        const val MANIFEST_FILE_EXTENTION = "ywlj"
        const val PHOTO_FILE_NAME = "photo.jpg"
        const val MASK_FILE_NAME = "mask.png"
        const val PARALLAX_MAP_FILE_NAME = "parallax_map.jpg"
        const val DEPTH_MAP_FILE_NAME = "depth_map.jpg"
        const val TYPE_PLUGIN = "plugin"
        const val TYPE_PICTURE = "picture"
        const val FILE_EXTENTION = "yla"
        const val FILE_NAME_SUFFIX = "." + FILE_EXTENTION
        const val THUMBNAIL_FILE_SUFFIX = ".thumb_new2"

        const val MIME_TYPE = "application/yowindow"
        const val FILE_SCHEME_PREFIX = "file://"
        private const val CONTENT_SCHEME_PREFIX = ContentResolver.SCHEME_CONTENT + "://"

        @JvmStatic
        fun buildLocalLandscapeId(landscapeFile: File): String {
            return FILE_SCHEME_PREFIX + landscapeFile.absolutePath
        }

        @JvmStatic
        fun isContentUrl(landscapeId: String): Boolean {
            return landscapeId.startsWith(CONTENT_SCHEME_PREFIX)
        }

        @JvmStatic
        fun isLocal(landscapeId: String): Boolean {
            return landscapeId.startsWith(FILE_SCHEME_PREFIX)
        }

        fun isNative(landscapeId: String): Boolean {
            return LandscapeCatalog.isNativeId(landscapeId)
        }

        @JvmStatic
        fun isRemote(landscapeId: String): Boolean {
            return landscapeId.startsWith("http:") || landscapeId.startsWith("https:")
        }

        @JvmStatic
        fun normalizeId(value: String?): String? {
            if (value == null) {
                return null
            }
            var result: String = value as String
            if (result.indexOf(FILE_SCHEME_PREFIX) == 0) {
                result =  result.substring(FILE_SCHEME_PREFIX.length)
            }
            return result;
        }
    }
}
