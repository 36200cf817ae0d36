/*
 * Tints a landscape object according to its distance and the season, switching its material
 * between ground and snow, and can forward taps on it through onTap. On attach it sets up tap
 * detection when interactive and runs doUpdate. After that, doStageModelChange reruns doUpdate
 * when the whole model or the light changes, or when winter starts or ends, which it tracks
 * through lastWinter. doUpdate either tints separate snow and body children, or, when the content
 * has no snow child, applies one color transform to the whole display object.
 */
package yo.lib.gl.stage.landscape.parts

import app.events.Signal
import app.render.RsMotionEvent
import rs.lib.gl.display.TapDetector
import rs.lib.mp.display.DisplayObject
import rs.lib.mp.display.DisplayObjectContainer
import rs.lib.mp.display.Rectangle
import yo.lib.gl.stage.landscape.LandscapePart
import yo.lib.gl.stage.model.YoStageModelDelta
import yo.lib.model.location.climate.SeasonMap

open class StaticObjectPart(name: String, distance: Float) : LandscapePart(name) {
    /**
     * whether interactive by tap
     */
    @JvmField
    var interactive = false

    var hitRect: Rectangle? = null

    val onTap = Signal<RsMotionEvent>()

    /**
     * if true, material becomes "snow" in winter
     */
    @JvmField
    var snowInWinter = false

    /**
     * if true, snow_mc or snow sub contents are visible always
     * and material is "snow"
     */
    var snowAlways = false

    /**
     * "snow" or "ground"
     */
    var material = "ground"

    private val tapListener = TapDetector()

    /**
     * Null until the first doUpdate, so the first stage model change always differs from it and
     * triggers an update.
     */
    private var lastWinter: Boolean? = null

    init {
        this.distance = distance
    }

    override fun doAttach() {
        val dob = this.dob ?: return
        if (dob is DisplayObjectContainer) {
            dob.isInteractive = interactive
            if (interactive) {
                // Applied only when interactive; a hitRect set on a non-interactive part never
                // reaches the display object.
                hitRect?.let { dob.hitRect = it }
                tapListener.addListener(dob, handleTap)
            }
        }
        doUpdate()
    }

    override fun doDetach() {
        // Mirrors doAttach, which adds the tap listener only when interactive.
        if (interactive) {
            tapListener.removeListener()
        }
    }

    override fun doStageModelChange(delta: YoStageModelDelta) {
        val winter = stageModel.day.seasonId == SeasonMap.SEASON_WINTER
        if (delta.all || delta.light || winter != lastWinter) {
            doUpdate()
        }
    }

    protected open fun doUpdate() {
        lastWinter = stageModel.day.seasonId == SeasonMap.SEASON_WINTER
        // Local copy: the snow override never writes back to the material field, so after winter
        // the configured value applies again.
        var material = material
        if (snowAlways) material = "snow" else if (snowInWinter) {
            val day = stageModel.day
            if (day.seasonId == SeasonMap.SEASON_WINTER) {
                material = "snow"
            }
        }
        val container = contentContainer
        // A child named snow_mc is preferred over one named snow; when either exists, snow is
        // shown by toggling that child's visibility instead of changing the material.
        var snow = container.getChildByName("snow_mc")
        if (snow == null) {
            snow = container.getChildByName("snow")
        }
        if (snow != null) {
            // The cast throws if a snow child exists but neither body_mc nor body does.
            val contents = (container.getChildByName("body_mc") ?: container.getChildByName("body")) as DisplayObject
            val day = stageModel.day
            val winter = day.seasonId == SeasonMap.SEASON_WINTER
            snow.isVisible = snowAlways || winter
            if (snowAlways || winter) {
                setDistanceColorTransform(snow, myDistance, "snow")
                setDistanceColorTransform(contents, myDistance)
            } else {
                setDistanceColorTransform(contents, myDistance)
            }
        } else {
            // Without a snow child the whole object is tinted with the chosen material, e.g.
            // "snow" when snowInWinter is set and the season is winter.
            val dob = checkNotNull(this.dob)
            val ct = dob.requestColorTransform()
            stageModel.findColorTransform(ct, myDistance, material)
            dob.applyColorTransform()
        }
    }

    private val handleTap = TapDetector.TapHandler { onTap.dispatch(it) }
}
