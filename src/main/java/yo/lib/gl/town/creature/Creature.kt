/*
 * A landscape actor that draws an ArmatureBody, tints it by stage lighting, plays tap sounds and
 * moves with speeds derived from its own state. Speed, scale, direction and the two animation
 * factors feed each other: scale changes recompute vx, vz and the body time scale, direction
 * changes recompute vz, and speed changes recompute the time scale. Adding the creature subscribes
 * it to stage model changes and taps, and removing it unsubscribes. Disposing it cancels any
 * running script and disposes the body. The body must be assigned before the creature is added,
 * rescaled, relit or disposed, because those paths read myBody.
 */
package yo.lib.gl.town.creature

import app.core.DebugLog
import app.events.ValueEvent as DeltaEvent
import app.events.Signal
import app.render.RsMotionEvent
import rs.lib.gl.actor.ActorEvent
import rs.lib.gl.display.TapDetector
import rs.lib.mp.display.DisplayObjectContainer
import rs.lib.mp.display.Point2
import rs.lib.mp.event.Event
import rs.lib.mp.event.Listener
import rs.lib.util.RandomUtils
import yo.lib.gl.stage.landscape.LandscapeActor
import yo.lib.gl.stage.model.YoStageModelDelta
import yo.lib.gl.town.street.StreetLife
import yo.lib.model.weather.model.MomentWeather
import kotlin.math.max
import kotlin.math.min

/**
 * The creature is attached to the street life view when the context has one, and to the landscape
 * view otherwise.
 */
open class Creature(context: CreatureContext) : LandscapeActor(
    context.streetLife?.view ?: context.landscapeView, DisplayObjectContainer()) {
    private var mySpeed = 1f
    /**
     * NaN marks the preferred speed as unset; this class only stores it.
     */
    private var myPreferredSpeed = Float.NaN

    /**
     * Target speed.
     */
    @JvmField
    var targetSpeed: Float = Float.NaN

    @JvmField
    var acceleration = Float.NaN
    /**
     * animationXSpeed multiplies the body time scale and vz, while animationZSpeed divides vz.
     */
    @kotlin.jvm.JvmField
    var animationXSpeed = 1f
    @kotlin.jvm.JvmField
    var animationZSpeed = 1f

    private var myIdentityScale = 1f

    /**
     * If true, the creature is disposed on exit instead of dispatching the exit event.
     */
    @JvmField
    var autoDisposeOnExit: Boolean = false

    protected lateinit var myBody: ArmatureBody
    @JvmField
    var tapSoundNames: Array<String>? = null
    /**
     * makeTapSound multiplies this by 4, so the default gives a base volume of 0.4 before distance
     * falloff.
     */
    @JvmField
    var tapVolumeFactor = 0.1f
    protected var myTempPoint = Point2()
    private val myTapListener = TapDetector()
    /**
     * This is assigned only when the context supplies a street life. Reading it unassigned, as
     * makeTapSound does, throws.
     */
    lateinit var streetLife: StreetLife
        protected set
    @JvmField
    protected var myTestWeather: MomentWeather? = null

    @JvmField
    var profileProjection: Boolean = false

    @JvmField
    var vectorScale: Float = 0f
    @JvmField
    val onExit = Signal<ActorEvent>()

    /**
     * Any CreatureScript is notified of the tap before the subclass hook doTap runs.
     */
    private val onTap = object : TapDetector.TapHandler {
        override fun handle(e: RsMotionEvent) {
            val script = script
            if (script is CreatureScript) {
                (script as CreatureScript).tap()
            }
            doTap(e)
        }
    }


    init {
        myInteractive = true
        val streetLife = context.streetLife
        if (streetLife != null) {
            this.streetLife = streetLife
            // Position projection is taken from the street life, so creatures outside a street
            // keep the inherited projector.
            projector = this.streetLife.projector
        }

        val weather = context.weather
        if (weather != null) {
            myTestWeather = weather
        }

        isZOrderUpdateEnabled = true
    }

    private fun updateTimeScale() {
        // abs keeps the rate independent of the sign of scale. For example, speed 2,
        // animationXSpeed 1, scale -0.5 and uiScale 2 give 2*1/0.5/2 = 2.
        val timeScale = mySpeed * animationXSpeed / Math.abs(scale) / DebugLog.uiScale
        myBody.timeScale = timeScale
    }

    override fun doAdded() {
        super.doAdded()
        // This subscription is paired with the removal in doRemoved, so lighting follows the stage
        // only while the creature is added.
        landscapeView.stageModel.onChange.add(handleStageModelChange)
        autoSizeAndHitArea()
        myTapListener.addListener(this, onTap)
        updateLight()
    }

    override fun doDispose() {
        if (parent != null) {
            parent?.removeChild(this)
        }

        val script = script
        if (script != null) {
            // A script is cancelled only if it is running, and it is always detached so it cannot
            // act on a disposed creature.
            if (script.isRunning) {
                script.cancel()
            }
            this.script = null
        }

        myBody.dispose()
        myBody.onArmatureChange.remove(onArmatureChange)

        super.doDispose()
    }

    override fun doRemoved() {
        landscapeView.stageModel.onChange.remove(handleStageModelChange)
        myTapListener.removeListener()
        super.doRemoved()
    }

    /**
     * With autoDisposeOnExit set, onExit listeners never hear about the exit.
     */
    open fun exited() {
        if (autoDisposeOnExit) {
            dispose()
            return
        }

        val event = ActorEvent(EVENT_EXIT, this)
        onExit.dispatch(event)
    }

    var body: ArmatureBody
        get() = myBody
        set(value) {
            myBody = value
            // Subscribing here makes doArmatureChange run whenever the assigned body changes its
            // armature.
            myBody.onArmatureChange.add(onArmatureChange)
        }

    override fun getDirection(): Int {
        return super.getDirection()
    }

    /**
     * Only vz is refreshed here, so a direction change leaves vx at its old sign until
     * updateXSpeed is called.
     */
    override fun setDirection(value: Int) {
        super.setDirection(value)
        updateZSpeed()
    }

    var identityScale: Float
        get() = myIdentityScale
        set(value) {
            if (myIdentityScale == value) return
            myIdentityScale = value
            // Writing scale goes through setScale, which also refreshes both speeds and the time
            // scale.
            scale = myIdentityScale
        }

    var preferredSpeed: Float
        get() = myPreferredSpeed
        set(value) {
            if (myPreferredSpeed == value) return
            myPreferredSpeed = value
        }

    override fun setScale(value: Float) {
        super.setScale(value)
        updateXSpeed()
        updateZSpeed()
        updateTimeScale()
    }

    var speed: Float
        get() = mySpeed
        set(speed) {
            // An unchanged speed returns early and skips the time scale update.
            if (mySpeed == speed) return
            mySpeed = speed
            updateTimeScale()
        }

    protected fun makeTapSound() {
        val soundPool = landscapeView.yostage.soundPool
        val names = tapSoundNames
        if (soundPool == null || names == null) {
            return
        }
        val asset = soundPool.load("yolib/" + RandomUtils.pickFromStringArray(names) as String)
        val panMul = landscapeView.width
        // This maps screen x to stereo pan: 0 gives -1, half the view width gives 0, and the full
        // width gives 1.
        val pan = screenX / panMul * 2 - 1
        var volume = 4 * tapVolumeFactor
        // Volume falls off with the square of the distance relative to the identity depth
        if (!streetLife.identityVolumeZ.isNaN()) {
            val q = streetLife.identityVolumeZ
            val z = worldZ
            // For example, identityVolumeZ 100 and worldZ 200 scale the volume by 0.25, so 0.4
            // becomes 0.1.
            volume *= q * q / (z * z)
        }
        // Pan is clamped to [-1, 1] and volume to [0, 1], so near creatures cannot exceed full
        // volume.
        asset.pan = min(1f, max(-1f, pan))
        asset.volume = min(1f, max(0f, volume))
        asset.play()
    }

    protected open fun onStageModelChange(e: DeltaEvent) {
        // Events can still arrive after disposal; touching the disposed body would be invalid.
        if (isDisposed) return
        val delta = e.value as YoStageModelDelta
        if (delta.all || delta.light) {
            updateLight()
        }
    }

    protected open fun doArmatureChange() {

    }

    fun updateXSpeed() {
        vx = speed * zScale * directionSign
    }

    fun updateZSpeed() {
        // For example, speed 2, animationXSpeed 1, animationZSpeed 0.5 and direction sign -1 give
        // vz = -4.
        vz = speed * animationXSpeed / animationZSpeed * directionSign
    }

    protected open fun doTap(e: RsMotionEvent) {}

    override fun getScale(): Float {
        return super.getScale()
    }

    /**
     * A creature stands at its world x, so placing it on screen puts it there.
     */
    override fun setScreenX(value: Float) {
        worldX = value
        super.setScreenX(value)
    }

    protected fun updateLight() {
        // Depth is converted to meters for the color lookup. For example, worldZ 400 at 40 pixels
        // per meter gives 10.
        val distance = worldZ / landscapeView.pixelsPerMeter
        val ct = myBody.display.requestColorTransform()
        // The stage model fills the body's own color transform in place, which applyColorTransform
        // then commits.
        landscapeView.stageModel.findColorTransform(ct, distance)
        myBody.display.applyColorTransform()
    }

    companion object {
        const val EVENT_EXIT = "exit"
        @JvmField
        var ourNameCounter = 0
    }

    private val handleStageModelChange = object : Listener<Event> {
        override fun onEvent(event: Event?) {
            // Stage model events are assumed to carry a YoStageModelDelta value, which
            // onStageModelChange casts.
            onStageModelChange(event as DeltaEvent)
        }
    }

    private val onArmatureChange = object : Listener<Any?> {
        override fun onEvent(e: Any?) {
            doArmatureChange()
        }
    }
}
