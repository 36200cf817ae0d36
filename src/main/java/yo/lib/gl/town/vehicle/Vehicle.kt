/*
 * An abstract landscape actor that moves through the states started, stopped and exited, and
 * announces each change on onStateChange. It tells taps from drags in touch input, keeps its
 * colour in step with the stage light, turns wheels through a scaled radius, and plays sounds
 * panned by screen position. doStageAdded subscribes to stage-model changes and motion events and
 * then applies the light. doStageRemoved unsubscribes before calling super. Subclasses hook in
 * through the open do* methods.
 */
package yo.lib.gl.town.vehicle

import kotlin.math.max
import kotlin.math.min

import app.core.DisplayInfo
import app.events.Signal
import app.events.ValueEvent
import app.render.RsMotionEvent
import rs.lib.gl.actor.ActorEvent
import rs.lib.mp.display.DisplayObject
import rs.lib.mp.display.DisplayObjectContainer
import rs.lib.mp.display.Point2
import rs.lib.mp.event.Event
import rs.lib.mp.event.Listener
import yo.lib.gl.stage.landscape.LandscapeActor
import yo.lib.gl.stage.landscape.LandscapeView
import yo.lib.gl.stage.model.YoStageModelDelta

/**
 * symbolScale is multiplied into the wheel radius along with the landscape's vectorScale.
 */
abstract class Vehicle(landscapeView: LandscapeView, dob: DisplayObject, private val symbolScale: Float = 1.0f) : LandscapeActor(landscapeView, dob) {

    /**
     * When set, exited() disposes the vehicle right after it switches to state 2.
     */
    private var disposeOnExit = true
    private val volumeSpaceFactor: Float = 1f
    /**
     * leftBorderX and rightBorderX extend the land by this distance on each side.
     */
    var soundFadeDistance: Float = 0f
        protected set
    /**
     * NaN means the wheels do not rotate, and readWheels then leaves the rotated parts null, so
     * setWheelRadius has to run before readWheels.
     */
    protected var wheelRadius = Float.NaN
        private set
    /**
     * Distance to rotate wheel for 1 pix of the vehicle horizontal movement.
     */
    protected var dxToAngleFactor = 0f

    /**
     * 0 - started, 1 - stopped, 2 - exited.
     */
    open var state: Int = 1
        set(value) {
            // Every assignment dispatches, even when the value is unchanged, so callers such as
            // start() must skip repeats themselves.
            val oldState = field
            field = value
            onStateChange.dispatch(VehicleStateChangeEvent(this, value, oldState))
        }

    @JvmField
    var onStateChange = Signal<ActorEvent>()

    @JvmField
    var preferredVx = Float.NaN
    var preferredAx = Float.NaN

    /**
     * Current acceleration, per ms per ms.
     */
    var ax = Float.NaN

    /**
     * The speed the vehicle speeds up or slows down to; NaN for none.
     */
    var targetVx = Float.NaN

    /**
     * Wheel parts. May be null if particular wheel does not exists.
     */
    @JvmField
    protected var wheel1: DisplayObject? = null

    /**
     * Wheel1 rotated part.
     */
    protected var wheel1RotatedPart: DisplayObject? = null
    @JvmField
    protected var wheel2: DisplayObject? = null
    protected var wheel2RotatedPart: DisplayObject? = null
    protected var pressed: Boolean = false

    /**
     * It is null between gestures, so move events that come without a prior down never mark a
     * drag.
     */
    private var dragStartPoint: Point2? = null
    private var dragged: Boolean = false

    init {
        setMyInteractive(true)
    }

    private val onStageModelChange = object : Listener<Event> {
        override fun onEvent(event: Event?) {
            doStageModelChange((event as ValueEvent).value as YoStageModelDelta)
        }
    }
    private val onMotionSignal = object : Listener<Event> {
        override fun onEvent(event: Event?) = onMotion(event as RsMotionEvent)
    }

    private fun onMotion(e: RsMotionEvent) {
        e.consumed = true
        // 0 - down, 1 - up, 2 - move
        when (e.action) {
            0 -> {
                dragStartPoint = Point2(e.x, e.y)
                dragged = false
                pressed = true
                doTapDown()
            }
            2 -> {
                val dragStartPoint = dragStartPoint
                if (dragStartPoint != null) {
                    val slop = DisplayInfo.touchSlop

                    // With a touchSlop of 8, a move from (100,100) to (105,109) has dy=9>8 and
                    // sets dragged, which then stays set until the next down.
                    if (Math.abs(dragStartPoint.x - e.x) > slop || Math.abs(dragStartPoint.y - e.y) > slop) {
                        dragged = true
                    }
                }
            }
            1 -> {
                // pressed is cleared before doTapUp, so subclasses see the released state there.
                dragStartPoint = null
                pressed = false
                doTapUp()
                // doTap runs only on releases that were not drags, so drags play no tap sound.
                if (!dragged) doTap(e)


                if (dragged) {
                    // if a vehicle touch was a drag, do not do anything here
                }
            }
        }
    }

    override fun doStageAdded() {
        super.doStageAdded()
        stageModel.onChange.add(onStageModelChange)
        onMotion.add(onMotionSignal)
        // Subclass setup runs first so the light applies to any parts it creates.
        doStageAddedBeforeLight()
        updateLight()
    }

    /**
     * Called from doStageAdded() before the light is updated.
     */
    protected open fun doStageAddedBeforeLight() {

    }


    protected open fun doStageModelChange(delta: YoStageModelDelta) {
        val all = delta.all
        // Light is recomputed only for full deltas or light deltas.
        if (all || delta.light) {
            doUpdateLight()
        }
    }

    override fun doStageRemoved() {
        stageModel.onChange.removeListener(onStageModelChange)
        onMotion.removeListener(onMotionSignal)
        super.doStageRemoved()
    }

    protected open fun doTapDown() {}

    protected open fun doTapUp() {}

    protected open fun doTap(e: RsMotionEvent) {
        doTapSound()
    }

    protected open fun doTapSound() {}

    protected open fun doUpdateLight() {
        // Converts depth to metres (worldZ 500 with 50 pixels per metre gives 10), then fills the
        // requested transform for that distance and applies it.
        var distance = worldZ / landscapeView.pixelsPerMeter
        val transform: FloatArray = content.requestColorTransform()
        stageModel.findColorTransform(transform, distance)
        content.applyColorTransform()
    }

    fun exited() {
        // State 2 is dispatched before dispose, so listeners still see the exit.
        state = 2
        if (disposeOnExit) {
            dispose()
        }
    }

    val leftBorderX: Float
        get() = -soundFadeDistance

    val rightBorderX: Float
        get() = checkNotNull(landscapeView.land).width + soundFadeDistance

    protected fun readWheels(container: DisplayObjectContainer) {
        wheel1 = container.getChildByName("wheel1")
        wheel2 = container.getChildByName("wheel2")
        if (!wheelRadius.isNaN()) {
            // Each rotated part defaults to the wheel itself and is replaced by its child
            // "rotatedPart" when the wheel is a container with children.
            wheel1RotatedPart = wheel1
            val wheel1 = wheel1
            if (wheel1 is DisplayObjectContainer && wheel1.children.size != 0) {
                wheel1RotatedPart = wheel1.getChildByName("rotatedPart")
            }
            wheel2RotatedPart = wheel2
            val wheel2 = wheel2
            if (wheel2 is DisplayObjectContainer && wheel2.children.size != 0) {
                wheel2RotatedPart = wheel2.getChildByName("rotatedPart")
            }
        }
    }

    protected fun setWheelRadius(wheelRadius: Float) {
        if (wheelRadius.isNaN()) {
            this.wheelRadius = Float.NaN
            dxToAngleFactor = Float.NaN
            return
        }
        // Radius 10 with vectorScale 2 and symbolScale 0.5 gives 10 pixels, so dxToAngleFactor is
        // 0.1 per pixel moved.
        this.wheelRadius = wheelRadius * (landscapeView.vectorScale * symbolScale)
        dxToAngleFactor = 1 / this.wheelRadius
    }

    open fun start() {
        // Returning early avoids dispatching a second start.
        if (state == 0) return
        state = 0
    }

    fun startSound(name: String, volume: Float = 1f) {
        // Without a sound manager the call does nothing.
        if (landscapeView.yostage.stageModel.soundManager == null) return
        var fullName: String = name
        // Bare names get the "yolib/" prefix, while names containing a slash are loaded as given.
        if (!name.contains("/")) {
            fullName = "yolib/" + name
        }
        val sound = landscapeView.yostage.soundPool.load(fullName)

        val delta = screenX / landscapeView.width
        // screenX of 0 maps to pan -1, the middle to 0 and the full width to 1, and the clamp
        // covers off-screen positions. Volume 1 becomes 0.2.
        val balance = 2 * delta - 1
        val volume = volume * volumeSpaceFactor * 0.2f
        sound.pan = min(1f, max(-1f, balance))
        sound.volume = min(1f, max(0f, volume))
        sound.play()
    }

    protected open fun stop() {
        // Speed is zeroed before the state change, so listeners see a halted vehicle.
        vx = 0f
        state = 1
    }

    protected fun updateLight() {
        doUpdateLight()
    }

    override fun setPlay(value: Boolean) {
        super.setPlay(value)
        // The subclass hook runs after the base play state is updated.
        doPlayChange(value)
    }

    /**
     * Called whenever the play state is set.
     */
    protected open fun doPlayChange(newState: Boolean) {}
}
