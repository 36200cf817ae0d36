/*
 * Shows a national flag on a pole as one landscape part, using the country of the current
 * location. doCreatePreloadTask starts loading the flag texture behind a 500 ms delayed preload.
 * doAttach needs that task to exist; it builds the pole and a waving Flag if loading succeeded,
 * then subscribes to location changes. When a location switch changes the country, loadFlag loads
 * the new texture and swaps the flag only on success. Stage model changes refresh wind speed and
 * tint, and detach and dispose undo the subscription, sprites and pending load.
 */
package yo.lib.gl.effects.flag

import app.core.DebugLog
import app.events.ValueEvent
import app.render.AsyncTask2
import app.render.BaseTexture
import app.render.BitmapSprite
import app.core.task.DelayedPreloadTask
import rs.lib.gl.effect.Flag
import rs.lib.mp.color.ColorMath
import rs.lib.mp.event.Event
import rs.lib.mp.event.Listener
import rs.lib.mp.task.Task2
import yo.lib.gl.stage.landscape.LandscapePart
import yo.lib.gl.stage.model.YoStageModelDelta
import yo.lib.gl.stage.util.AppdataBaseTexture
import yo.lib.model.location.LocationDelta

class FlagPart(name: String, myDistance: Float) : LandscapePart(name) {
    /**
     * Top of the pole in vector units. The bottom comes from vectorY, and both are multiplied by
     * vectorScale.
     */
    @JvmField
    var vectorTopY: Float = 0f
    @JvmField
    var vectorHeight = 40f
    /**
     * flag stock width before vector scaling
     */
    var vectorStockWidth: Float = 2.5f
    var stockColor: Int = 0xaaaaaa
    var pastelAlpha: Float = 0.25f
    /**
     * Reusable buffer that update() fills with the stage colour transform for myDistance.
     */
    private val colorTransform: FloatArray
    /**
     * when the current country code does not match myFlag country code load the flag
     */
    private val onLocationChange: Listener<Event?>
    var flag: Flag? = null
        private set
    /**
     * Always holds the most recently created load task, so dispose and a later loadFlag cancel the
     * newest one.
     */
    private var flagTextureTask: AsyncTask2? = null
    /**
     * country code of the flag that is shown or being set up
     */
    internal var myFlagCountryCode: String? = null
    /**
     * Created only when the day satisfies isNotableDate(5) and haveFun() is true, and disposed in
     * removeFlag.
     */
    private var myRiseController: FlagRiseController? = null

    init {
        this.colorTransform = ColorMath.createIdentity()
        this.myDistance = myDistance
        // Reacts only to deltas marked switched, and reloads only when the country code differs
        // from the flag's.
        this.onLocationChange = object : Listener<Event?> {
            override fun onEvent(e: Event?) {
                val delta = (e as ValueEvent).value as LocationDelta
                if (delta.switched) {
                    val code = this@FlagPart.findCurrentCountryCode()
                    if (myFlagCountryCode != code) {
                        this@FlagPart.loadFlag(code)
                    }
                }
            }
        }
    }

    val bottomY: Int
        get() = (this.vectorY * this.vectorScale).toInt()

    val topY: Int
        get() = (this.vectorTopY * this.vectorScale).toInt()

    /**
     * The pole and flag get y = topY - bottomY, a negative value, so they extend upward from the
     * part's origin. For example, with vectorY 100, vectorTopY 20 and scale 2, bottomY is 200 and
     * topY is 40, giving y = -160 and a pole height of 160.
     */
    internal fun addFlag(texture: BaseTexture) {
        val bitmapSprite = BitmapSprite()
        bitmapSprite.y = this.topY.toFloat() - this.bottomY
        bitmapSprite.setSize(this.vectorStockWidth * this.vectorScale, this.bottomY.toFloat() - this.topY)
        bitmapSprite.color = this.stockColor
        this.contentContainer.addChild(bitmapSprite)
        val targetHeight = (this.vectorHeight * this.vectorScale).toInt()
        // Keeps the texture aspect ratio: a 256x128 texture with targetHeight 80 gives w =
        // 256*80/128 = 160.
        val w = ((texture.width * targetHeight).toFloat() / texture.height).toInt()
        val windSpeed = this.stageModel.windSpeed2d
        val flag = Flag(texture)
        flag.y = this.topY.toFloat() - this.bottomY
        flag.setSize(w, targetHeight)
        flag.setWindSpeed(windSpeed)
        this.contentContainer.addChild(flag)
        this.flag = flag
        this.update()
        if (stageModel.momentModel.day.isNotableDate(5) && stageModel.haveFun()) {
            val controller = FlagRiseController(this)
            controller.start()
            this.myRiseController = controller
        }
    }

    /**
     * Must follow doCreatePreloadTask, otherwise flagTextureTask is null and this throws. A failed
     * load leaves the part without a flag, but it still listens for location changes.
     */
    override fun doAttach() {
        DebugLog.logInfo("doAttach(), this=$this")
        val task = this.flagTextureTask
        if (task == null) throw IllegalStateException("Required value was null.")
        if (task.error == null) {
            val flagTexture = task.texture
            this.addFlag(flagTexture)
        }
        this.stageModel.location.onChange.add(this.onLocationChange)
    }

    private fun createFlagTexture(countryCode: String): AppdataBaseTexture {
        return AppdataBaseTexture(this.stage, "flag/256/$countryCode.png")
    }

    /**
     * Records the country code before loading, so the location listener can tell whether a switch
     * changes the country.
     */
    override fun doCreatePreloadTask(): Task2 {
        DebugLog.logInfo("doCreatePreloadTask(), this=" + this)
        val countryCode = this.findCurrentCountryCode()
        this.myFlagCountryCode = countryCode
        val texture = this.createFlagTexture(countryCode)
        val builder = texture.loadTaskBuilder
        if (builder == null) throw IllegalStateException("Required value was null.")
        val flagTask = builder.create()
        this.flagTextureTask = flagTask
        val result = DelayedPreloadTask(500L, flagTask)
        result.delayEnabled = true
        return result
    }

    override fun doDetach() {
        DebugLog.logInfo("doDetach(), this=" + this)
        this.stageModel.location.onChange.remove(this.onLocationChange)
        if (this.flag != null) {
            this.removeFlag()
        }
    }

    override fun doDispose() {
        DebugLog.logInfo("doDispose(), this=" + this)
        if (this.flagTextureTask != null) {
            this.flagTextureTask!!.cancel()
            this.flagTextureTask = null
        }
    }

    /**
     * Without a flag, update() would throw, so changes are ignored until a flag exists.
     */
    override fun doStageModelChange(delta: YoStageModelDelta) {
        if (this.flag == null) {
            return
        }
        if (delta.all || delta.weather || delta.light) {
            this.update()
        }
    }

    private fun findCurrentCountryCode(): String {
        val info = stageModel.location.info
        if (info == null) throw IllegalStateException("Required value was null.")
        return info.findCountryCode()
    }

    /**
     * Cancels any previous load first. On failure the old flag and myFlagCountryCode stay, so a
     * later switch to the same country tries again.
     */
    private fun loadFlag(countryCode: String) {
        this.flagTextureTask?.cancel()
        val texture = this.createFlagTexture(countryCode)
        val builder = texture.loadTaskBuilder
        if (builder == null) throw IllegalStateException("Required value was null.")
        val flagTask = builder.create()
        flagTask.onFinishSignal.once(object : Listener<Event?> {
            override fun onEvent(e: Event?) {
                if (flagTask.isSuccess) {
                    val flagTexture = flagTask.texture
                    if (this@FlagPart.flag != null) {
                        this@FlagPart.removeFlag()
                    }
                    this@FlagPart.myFlagCountryCode = countryCode
                    this@FlagPart.addFlag(flagTexture)
                }
            }
        })
        flagTask.start()
        this.flagTextureTask = flagTask
    }

    /**
     * Precondition: a flag must exist. removeChildren clears the pole sprite as well as the flag.
     */
    internal fun removeFlag() {
        check(this.flag != null) { "myFlag is null" }
        val riseController = this.myRiseController
        if (riseController != null) {
            riseController.dispose()
            this.myRiseController = null
        }
        this.contentContainer.removeChildren()
        this.flag = null
    }

    /**
     * Tints the part's sprite white at pastelAlpha, then multiplies in the stage colour transform
     * for this part's distance. The flag and dob must both be non-null.
     */
    private fun update() {
        val windSpeed = this.stageModel.windSpeed2d
        val flag = this.flag
        if (flag == null) throw IllegalStateException("Required value was null.")
        val pastelSprite = this.dob
        if (pastelSprite == null) throw IllegalStateException("Required value was null.")
        flag.setWindSpeed(windSpeed)
        var pastelColorTransform = pastelSprite.requestColorTransform()
        ColorMath.setTint(pastelColorTransform, 0xffffff, this.pastelAlpha)
        this.stageModel.findColorTransform(this.colorTransform, this.myDistance)
        ColorMath.multiply(pastelColorTransform, this.colorTransform, pastelColorTransform)
        pastelSprite.applyColorTransform()
    }
}
