/*
 * Base UI control that keeps its own size, validity, focus and fade state, and runs layout later
 * in a validation pass. Size requests go through setSizeInternal, which picks an explicit value or
 * clamps to min/max, stores actualWidth/actualHeight, invalidates and fires onResize. On stage,
 * invalidate asks the stage's UiManager to schedule validate(), which runs doLayout and clears the
 * invalid flags. Joining a stage runs init() if needed, registers focusability and, while focused,
 * listens for keys; leaving the stage undoes this. setTargetAlpha fades through a lazily built
 * animator and hides the control once alpha reaches zero.
 */
package rs.lib.gl.control

import app.core.DebugLog
import app.core.SystemContext as RsSystemContext
import app.util.DeviceUtils
import rs.lib.animator.AnimationEvent
import rs.lib.animator.AnimationListener
import rs.lib.animator.Animator2
import app.events.Signal
import rs.lib.gl.display.DisplayUtil
import rs.lib.mp.display.DisplayObject
import rs.lib.mp.display.DisplayObjectContainer
import rs.lib.mp.display.Rectangle
import rs.lib.mp.event.Event
import rs.lib.mp.event.Listener
import app.render.RsKeyEvent
import app.render.ThreadStage
import rs.lib.util.MathUtils
import kotlin.math.max
import kotlin.math.min

/**
 * Subclasses fill in doInit, doLayout, doKeyAction and doKeyEvent; the rest of the class decides
 * when those hooks run.
 */
open class UiControl : DisplayObjectContainer() {
    /**
     * Laid-out height, changed by setSizeInternal and exposed through height.
     */
    @JvmField
    protected var actualHeight = 0f

    @JvmField
    var actualWidth = 0f
    var isInitialized = false
        private set

    /**
     * Minimum touch area used by hitTest, centred on the control when the control is smaller than
     * this.
     */
    @JvmField
    var minTouchHeight = 0f

    @JvmField
    var minTouchWidth = 0f
    private var myAlphaAnimator: Animator2? = null

    /**
     * Set by invalidateAll and cleared only after doLayout returns, so layout code can still read
     * it during the pass.
     */
    @JvmField
    protected var myIsAllInvalid = false
    /**
     * Tracks whether onKey is currently attached to stage.onFrame, so it is added or removed only
     * once.
     */
    private var myIsFocusKeyListened = false
    private var myIsFocusable = false

    @JvmField
    protected var myIsFocused = false

    /**
     * Set by invalidateSize when the size changes, and cleared together with myIsAllInvalid at the
     * end of validate.
     */
    @JvmField
    protected var myIsSizeInvalid = false
    private var myMinHeight = 0f
    private var myMinWidth = 0f
    private var myTargetAlpha = 0f

    @JvmField
    var supportsRtl = false

    @JvmField
    val afterInit = Signal<Any?>()

    /**
     * Explicitly set width.
     */
    @JvmField
    var explicitWidth = Float.NaN

    /**
     * Explicitly set height.
     */
    @JvmField
    protected var explicitHeight = Float.NaN

    /**
     * The largest Int as a float, so clamping has no practical upper limit until setMaxWidth is
     * called.
     */
    @JvmField
    protected var myMaxWidth = Int.MAX_VALUE.toFloat()
    private var myMaxHeight = Int.MAX_VALUE.toFloat()
    private val myVisibleChangeEvent = ControlEvent(this)
    private val myResizeEvent = ControlEvent(this)

    @JvmField
    var focusedColor = 0xffffff.toInt()
    /**
     * False from invalidate until validate runs; validate returns early while true, so many
     * invalidations lead to a single layout.
     */
    private var myIsValid = true
    private var myAlphaAnimationDuration = 500L

    @JvmField
    val onResize = Signal<Event>()

    @JvmField
    val onVisibleChange = Signal<Event>()

    /**
     * Attached only while the control is focused and on stage; keys that are not a press go to
     * doKeyEvent.
     */
    private val onKey: Listener<Event> = object : Listener<Event> {
        override fun onEvent(event: Event?) {
            // Every event delivered here must be an RsKeyEvent, or the cast throws.
            event as RsKeyEvent
            val action = event.keyEvent.action
            val keyCode = event.keyEvent.keyCode
            // key down on dpad center, gamepad A, right thumb or enter acts as a press
            if (action == 0 && (keyCode == 23 || keyCode == 96 || keyCode == 107 || keyCode == 66)) {
                doKeyAction(event)
                return
            }
            doKeyEvent(event)
        }
    }

    /**
     * Construction throws unless threadController reports the main thread.
     */
    init {
        if (!threadController.isMainThread) {
            throw RuntimeException("RsControll was created on the main thread")
        }
    }

    private fun invalidateSize() {
        myIsSizeInvalid = true
        invalidate()
    }

    /**
     * Does nothing without a stage; doStageAdded calls it again, so focus set while off stage
     * takes effect once the control is added.
     */
    private fun updateFocusKeyListener() {
        val stage = this.stage ?: return
        val isFocused = myIsFocused
        if (myIsFocusKeyListened == isFocused) return
        myIsFocusKeyListened = isFocused
        if (isFocused) {
            stage.onFrame.add(onKey)
        } else {
            stage.onFrame.removeListener(onKey)
        }
    }

    /**
     * on add child invalidate all in order to validate it later in layout
     */
    override fun addChild(child: DisplayObject) {
        super.addChild(child)
        invalidateAll()
    }

    fun apply() {
        validate()
    }

    protected open fun doInit() {}

    /**
     * Drops the animator reference, so a later setTargetAlpha would build a new one.
     */
    override fun doDispose() {
        myAlphaAnimator?.let {
            it.dispose()
            it.cancel()
        }
        myAlphaAnimator = null
        super.doDispose()
    }

    protected open fun doKeyAction(e: RsKeyEvent) {
    }

    protected open fun doKeyEvent(e: RsKeyEvent) {
    }

    protected open fun doLayout() {
    }

    /**
     * Init runs before the first invalidate, so doInit sees the control before any layout is
     * scheduled; invalidations made off stage only cleared myIsValid and are scheduled here.
     */
    override fun doStageAdded() {
        if (!isInitialized) init()
        invalidate()
        if (myIsFocusable) {
            val stage = this.stage
            checkNotNull(stage)
            val inputHandler = stage.inputHandler
            val um = inputHandler.controller as FocusManager
            um.setFocusable(this, true)
        }
        updateFocusKeyListener()
    }

    /**
     * The stage must still be attached here; the key listener and the focus registration are
     * removed only if they were added.
     */
    override fun doStageRemoved() {
        val stage = this.stage
        checkNotNull(stage)
        if (myIsFocusKeyListened) {
            stage.onFrame.removeListener(onKey)
            myIsFocusKeyListened = false
        }
        if (myIsFocusable) {
            val inputHandler = stage.inputHandler
            val um = inputHandler.controller as FocusManager
            um.setFocusable(this, false)
        }
    }

    protected fun doValidate() {
        doLayout()
    }

    val height: Float
        get() = actualHeight

    val width: Float
        get() = actualWidth

    /**
     * Example: w=20 and minTouchWidth=48 give x=min(0,10-24)=-14 and width 48, so localX inside
     * (-14,34) hits; when w is at least minTouchWidth, x is 0 and the width is w. The edges are
     * exclusive.
     */
    override fun hitTest(localX: Float, localY: Float): Boolean {
        val w = width
        val h = height
        val x = min(0f, 0f + w/2 - minTouchWidth / 2)
        val y = min(0f, 0f + h/2 - minTouchHeight / 2)
        val controlWidth = max(w, minTouchWidth)
        val controlHeight = max(h, minTouchHeight)
        return super.hitTest(localX, localY) || (localX > x && localX < x + controlWidth) && (localY > y && localY < y + controlHeight)
    }

    /**
     * Needs a current ThreadStage or checkNotNull throws. The control is passed to the stage's
     * HandlerRegistry before isInitialized is set, then doInit runs and afterInit fires; a second
     * call only logs.
     */
    fun init() {
        if (!threadController.isMainThread) {
            throw RuntimeException("RsControll was created on the main thread")
        }
        if (isInitialized) {
            DebugLog.logSevere("RsControl.init() control is already initialized(), skipped, control=$this")
            return
        }
        val stage = checkNotNull(ThreadStage.current())
        val theme = stage.inputHandler.delegate as HandlerRegistry
        theme.dispatchEvent(this)
        isInitialized = true
        doInit()
        afterInit.dispatch(null)
    }

    /**
     * Off stage this only marks the control invalid; on stage it also checks the thread and asks
     * the UiManager to schedule validate.
     */
    open fun invalidate() {
        myIsValid = false
        if (stage == null) {
            return
        }
        threadController.checkThread()
        val stage = stage
        checkNotNull(stage)
        val lManager = stage.inputHandler as UiManager
        lManager.scheduleValidation(this)
    }

    open fun invalidateAll() {
        myIsAllInvalid = true
        invalidate()
    }

    /**
     * Needs a stage; asks DisplayUtil.isDescendantOf whether the FocusManager's focused control
     * lies under this control.
     */
    val isFocusPartOfMe: Boolean
        get() {
            val stage = stage
            checkNotNull(stage)
            val fm = stage.inputHandler.controller as FocusManager
            val p = fm.focusedControl
            return DisplayUtil.isDescendantOf(this, p)
        }

    val isFocusable: Boolean
        get() = myIsFocusable

    open val isFocused: Boolean
        get() = myIsFocused

    /**
     * onVisibleChange fires only when the value really changes, and it reuses the same event
     * object each time.
     */
    override var isVisible: Boolean
        get() = super.isVisible
        set(visible) {
            if (isVisible == visible) return
            super.isVisible = visible
            onVisibleChange.dispatch(myVisibleChangeEvent)
        }

    /**
     * On remove child invalidate all in order to layout later
     */
    override fun removeChild(child: DisplayObject) {
        super.removeChild(child)
        invalidateAll()
    }

    /**
     * Updates a running animator at once; otherwise the value is used when setTargetAlpha creates
     * one.
     */
    fun setAlphaAnimationDuration(value: Long) {
        if (myAlphaAnimationDuration == value) return
        myAlphaAnimationDuration = value
        myAlphaAnimator?.setDuration(value)
    }

    /**
     * Does not perform validation
     */
    fun setBounds(x: Float, y: Float, width: Float, height: Float) {
        // Returns when all four values are almost equal to the current ones. Otherwise it goes
        // through setSize, so both sizes become explicit and min/max clamping no longer applies;
        // invalidation still happens.
        if (MathUtils.isAlmostEqual(this.x, x) && MathUtils.isAlmostEqual(this.y, y) && MathUtils.isAlmostEqual(actualWidth, width) && MathUtils.isAlmostEqual(actualHeight, height)) return
        this.x = x
        this.y = y
        setSize(width, height)
    }

    fun setBounds2(r: Rectangle) {
        setBounds(r.x, r.y, r.width, r.height)
    }

    /**
     * Off stage only the flag is stored; doStageAdded registers it with the FocusManager later.
     */
    fun setFocusable(value: Boolean) {
        if (myIsFocusable == value) {
            return
        }
        myIsFocusable = value
        if (stage != null) {
            val inputHandler = checkNotNull(stage).inputHandler
            val fm = inputHandler.controller as FocusManager
            fm.setFocusable(this, value)
        }
    }

    /**
     * Updates the FocusManager's focused control, then invalidateAll so layout can draw the focus
     * state, then attaches or detaches the key listener.
     */
    open fun setFocused(value: Boolean) {
        if (myIsFocused == value) return
        myIsFocused = value
        stage?.let {
            val fm = it.inputHandler.controller as FocusManager
            if (value) {
                fm.focusedControl = this
            } else fm.focusedControl = null
        }
        invalidateAll()
        updateFocusKeyListener()
    }

    /**
     * Passes the current actualWidth, which is clamped again if no explicit width is set.
     */
    fun setHeight(value: Float) {
        if (MathUtils.isAlmostEqual(explicitHeight, value)) {
            return
        }
        explicitHeight = value
        setSizeInternal(actualWidth, value, true)
    }

    /**
     * Only invalidates; actualHeight is clamped to the new limit only at the next setSizeInternal
     * call.
     */
    fun setMaxHeight(value: Float) {
        if (MathUtils.isAlmostEqual(myMaxHeight, value)) return
        myMaxHeight = value
        invalidate()
    }

    fun setMaxWidth(value: Float) {
        if (MathUtils.isAlmostEqual(myMaxWidth, value)) return
        myMaxWidth = value
        invalidate()
    }

    fun setMinHeight(value: Float) {
        if (MathUtils.isAlmostEqual(myMinHeight, value)) return
        myMinHeight = value
        invalidate()
    }

    fun setMinWidth(value: Float) {
        if (MathUtils.isAlmostEqual(myMinWidth, value)) return
        myMinWidth = value
        invalidate()
    }

    /**
     * Pins both dimensions, bypassing min/max; passing NaN for a dimension restores clamping for
     * it.
     */
    fun setSize(width: Float, height: Float) {
        explicitWidth = width
        explicitHeight = height
        setSizeInternal(width, height, true)
    }

    /**
     * Example: explicitWidth NaN, min 50, max 200: a request of 300 gives 200 and one of 10 gives
     * 50. Changes are found by exact comparison; onResize fires even when invalidateNow is false.
     * Returns whether either size changed.
     */
    protected fun setSizeInternal(width: Float, height: Float, invalidateNow: Boolean): Boolean {
        val actualWidth = if (!explicitWidth.isNaN()) explicitWidth else min(myMaxWidth, max(myMinWidth,
                width))
        val actualHeight = if (!explicitHeight.isNaN()) explicitHeight else min(myMaxHeight,
                max(myMinHeight, height))
        var isChanged = false
        if (this.actualWidth != actualWidth) {
            isChanged = true
            this.actualWidth = actualWidth
        }
        if (this.actualHeight != actualHeight) {
            isChanged = true
            this.actualHeight = actualHeight
        }
        if (isChanged) {
            if (invalidateNow) {
                invalidate()
            }
            if (invalidateNow) {
                invalidateSize()
            }
            onResize.dispatch(myResizeEvent)
        }
        return isChanged
    }

    /**
     * Stops a running fade first; the listener's cancelled flag then keeps that fade's end from
     * hiding the control.
     */
    fun setTargetAlpha(value: Float) {
        myAlphaAnimator?.let {
            if (it.isPlaying) {
                it.cancel()
            }
        }
        if (myTargetAlpha != value) {
            myTargetAlpha = value
        }
        // Nothing to animate when alpha already matches the target, though the target is still
        // stored.
        if (MathUtils.isAlmostEqual(myTargetAlpha, myAlpha)) {
            return
        }

        // Made visible so a fade-in can be seen.
        if (!isVisible) isVisible = true

        // Built lazily with a fast-out-slow-in interpolator and the stored duration, animating the
        // "alpha" property.
        if (myAlphaAnimator == null) {
            val context: RsSystemContext = RsSystemContext.geti()
            val interpolator = DeviceUtils.getFastOutSlowInInterpolator(context.context)
            myAlphaAnimator = Animator2.create(this, "alpha")
            myAlphaAnimator?.let {
                it.addListener(onAlphaAnimator)
                it.setInterpolator(interpolator)
                it.setDuration(myAlphaAnimationDuration)
            }
        }

        myAlphaAnimator?.let {
            it.setTargets(floatArrayOf(value))
            it.start()
        }
    }

    /**
     * Explicitly set width. If not NaN, it will overwrite calculated size.
     */
    fun setWidth(value: Float) {
        if (MathUtils.isAlmostEqual(explicitWidth, value)) {
            return
        }
        explicitWidth = value
        setSizeInternal(value, actualHeight, true)
    }

    /**
     * Returns unless the control is invalid, not disposed and on stage. myIsValid is set before
     * doLayout, so an invalidate during layout schedules another pass; the flags are cleared after
     * layout.
     */
    open fun validate() {
        threadController.checkThread()
        if (myIsValid || isDisposed || stage == null) {
            return
        }
        myIsValid = true
        doValidate()
        myIsAllInvalid = false
        myIsSizeInvalid = false
    }

    /**
     * Always takes part in hit testing, so the enlarged touch area of hitTest applies.
     */
    override fun wantHitTest(): Boolean = true

    // hides the control once it has faded out, unless the fade was cancelled
    private val onAlphaAnimator: AnimationListener = object : AnimationListener {
        // Set by onAnimationCancel and cleared by the next onAnimationEnd, which then returns
        // without hiding.
        private var cancelled = false
        override fun onAnimationEnd(animation: AnimationEvent) {
            if (cancelled) {
                cancelled = false
                return
            }
            // Only a fade that ends near zero hides the control; fades to any other alpha leave it
            // visible.
            if (MathUtils.isAlmostEqual(alpha, 0f)) {
                isVisible = false
            }
        }

        override fun onAnimationCancel(animation: AnimationEvent) {
            cancelled = true
        }
    }
}
