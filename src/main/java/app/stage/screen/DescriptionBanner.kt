/*
 * A horizontal banner that shows the selected location's name, with a geo-location arrow and,
 * depending on the app role, a search icon. It reacts to touch, key and focus input. Listeners are
 * added when the banner joins a stage and removed when it leaves; the location-change listener is
 * added and removed one frame later through the main-thread dispatcher. A location change runs
 * updateLocationText, which resolves the name and then queues a ticker on threadController that
 * sets the text, icon visibility and colors. A press or key action clears any highlight and fires
 * pressSignal. Colors come from the stage's component host, keyed by colorKey and alphaKey.
 */
package app.stage.screen

import android.view.KeyEvent
import app.landscape2.Engine
import app.main.AppController
import app.core.DebugLog
import app.core.SystemContext as RsSystemContext
import rs.lib.animator.Animator2
import app.events.Signal
import rs.lib.gl.control.HudAwareSkin as AlphaSkin
import rs.lib.gl.control.LayoutContainer as RsFlowContainer
import rs.lib.gl.control.SkinnedComponent
import rs.lib.gl.swipe.layout.LinearCellLayout as HorizontalLayout
import rs.lib.core.ErrorLogger
import rs.lib.core.GlRunnable
import rs.lib.mp.event.Event
import rs.lib.mp.event.Listener
import rs.lib.mp.locale.LocaleManager
import app.render.RsKeyEvent
import app.render.RsMotionEvent
import app.render.TextureSprite
import app.text.layout.StyledTextField
import yo.host.Host
import yo.lib.model.location.LocationInfoCollection
import yo.lib.model.repository.Options

class DescriptionBanner(myApp: AppController) : SkinnedComponent(createSkin()) {
    val txt: StyledTextField
    /**
     * Starts as NaN, so the first setTargetY call always passes the equality check, because NaN
     * equals nothing.
     */
    private var targetY = Float.NaN
    val pressSignal = Signal<Event>()
    /**
     * Looked up in the stage component host by updateColor; while the banner is unfocused,
     * updateColor dereferences them with !!, so both must be set before it runs.
     */
    private var alphaKey: String? = null
    private var colorKey: String? = null
    private val geoArrow: TextureSprite
    /**
     * Stays null until the first setTargetY call, which sets y directly instead of animating.
     */
    private var animation: Animator2? = null
    private var highlighted = false
    private var searchIcon: TextureSprite? = null


    init {
        isInteractive = true
        setFocusable(true)
        val landscapeAtlas = Engine.current().uiAtlas
        val controller = myApp.stageHolder.sceneRoot.componentHost
        val scale = controller.getScale()
        ((content as RsFlowContainer).layoutAlgorithm as HorizontalLayout).setSpacing(8f * scale)
        ((content as RsFlowContainer).layoutAlgorithm as HorizontalLayout).setLeadingOffset(16f * scale)
        ((content as RsFlowContainer).layoutAlgorithm as HorizontalLayout).setTrailingOffset(16f * scale)
        geoArrow = TextureSprite(landscapeAtlas.getRegion("geo-location-arrow"))
        content.addChild(geoArrow)
        val fontSpec = controller.behavior!!.getFontSpec()
        txt = StyledTextField(fontSpec)
        // Placeholder until the first deferred updateLocationText ticker replaces it.
        txt.setText("?")
        txt.setMaxWidth(325f * scale)
        invalidateAll()
        content.addChild(txt)

        // The search icon exists only when role isn't 2; every later use null-checks it.
        if (myApp.role != 2) {
            searchIcon = TextureSprite(landscapeAtlas.getRegion("search"))
            content.addChild((searchIcon)!!)
        }
    }

    /**
     * Shared by key actions and touch releases, so both paths clear the highlight before listeners
     * on pressSignal are notified.
     */
    private fun action() {
        if (this.highlighted) {
            unhighlight()
        }
        this.pressSignal.dispatch(null)
    }

    /**
     * Runs as a small state machine: down marks pressed, move keeps pressed in step with the hit
     * test, and up releases. Events are ignored while the banner isn't interactive.
     */
    private val motionListener =
        Listener<Event> { e: Event? ->
            val event = e as RsMotionEvent
            if (!isInteractive()) {
                return@Listener
            }
            if (event.isDown) {
                this@DescriptionBanner.pressDown()
            } else if (event.isMove) {
                this@DescriptionBanner.onTouchMove()
            } else if (event.isUp) {
                this@DescriptionBanner.release()
            }
        }

    private fun onTouchMove() {
        setPressed(isHit())
    }

    /**
     * Defers the text refresh until after the current frame and drops it if the banner was
     * disposed in the meantime.
     */
    private fun update() {
        RsSystemContext.geti().mainThreadDispatcher.postAfterFrame {
            if (this.isDisposed) {
                return@postAfterFrame
            }
            this@DescriptionBanner.updateLocationText()
        }
    }

    private val stageListener =
        Listener<Event> { e: Event? -> this@DescriptionBanner.updateColor() }

    /**
     * Focus overrides the keyed stage colors. The same color and alpha go to the text, the arrow
     * and, if present, the search icon, so all three always match.
     */
    private fun updateColor() {
        val handler = stage!!.componentHost
        // Focused banner is drawn in opaque white
        val color = if (myIsFocused) 0xFFFFFF else handler
            .getColor(colorKey!!)
        val alpha = if (myIsFocused) 1f else handler
            .getAlpha(alphaKey!!)
        this.txt.color = color
        this.txt.alpha = alpha

        geoArrow.color = color
        geoArrow.alpha = alpha

        if (searchIcon != null) {
            searchIcon!!.color = color
            searchIcon!!.alpha = alpha
        }
    }

    /**
     * Requires a stage because the refresh it triggers reads stage-dependent colors.
     */
    override fun doAfterChildrenAdded() {
        if (this.stage == null) {
            throw IllegalStateException("stage is null")
        }
        this.update()
    }

    override fun doKeyAction(e: RsKeyEvent) {
        this.action()
        e.handled = true
    }

    override fun doKeyEvent(e: RsKeyEvent) {
        // D-pad left, first press only
        if (e.keyEvent.action == KeyEvent.ACTION_DOWN && e.keyEvent.keyCode == 21 && e.keyEvent.repeatCount == 0) {
            stage!!.componentHost.getController()!!.changed.dispatch(null)
            e.handled = true
        }
    }

    /**
     * The location listener is added after the frame, not immediately; doStageRemoved removes it
     * the same deferred way.
     */
    override fun doStageAdded() {
        super.doStageAdded()
        stage!!.componentHost.stageSignal.add(this.stageListener)
        this.onMotion.add(this.motionListener)

        RsSystemContext.geti().mainThreadDispatcher.postAfterFrame {
            Host.geti().model.locationManager.onChange.add(
                locationListener
            )
        }
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        stage!!.componentHost.stageSignal.removeListener(this.stageListener)
        this.onMotion.removeListener(this.motionListener)

        RsSystemContext.geti().mainThreadDispatcher.postAfterFrame {
            Host.geti().model.locationManager.onChange.removeListener(
                locationListener
            )
        }
    }

    override val isFocused: kotlin.Boolean
        get() = super<SkinnedComponent>.isFocused


    override fun isInteractive(): kotlin.Boolean {
        return super<SkinnedComponent>.isInteractive()
    }

    /**
     * Recolors at once because focus switches between white and the keyed colors.
     */
    override fun setFocused(value: kotlin.Boolean) {
        super<SkinnedComponent>.setFocused(value)
        this.updateColor()
    }

    /**
     * The interactive flag decides the prompt text and the search icon's visibility, so the text
     * is refreshed, but only while on a stage.
     */
    override fun setInteractive(value: kotlin.Boolean) {
        super<SkinnedComponent>.setInteractive(value)
        if (this.stage == null) {
            return
        }
        this.update()
    }

    /**
     * Tries the city id first and falls back to the plain id, recording each miss. If both miss,
     * the name becomes "?". The lookups run here, but the widget changes happen in the ticker on
     * threadController.
     */
    private fun updateLocationText() {
        val locationManager = Host.geti().model.locationManager
        val selectedId = locationManager.selectedId
        val id = locationManager.resolveId(selectedId)
        val cityId = locationManager.resolveCityId(selectedId)
        var info = LocationInfoCollection.geti().getOrNull(cityId)
        if (info == null) {
            ErrorLogger.instance.recordException(
                RuntimeException(
                    "info missing for cityId=" + cityId + ", options...\n" + Options.getRead()
                        .toString()
                )
            )
            info = LocationInfoCollection.geti().getOrNull(id)
        }
        val text = if (info != null) info.name else {
            ErrorLogger.instance.recordException(
                RuntimeException("info missing for cityId=" + cityId + ", options...\n" + Options.getRead().toString())
            )
            "?"
        }
        // Only whether a fixed home exists matters here; its value is unused.
        val home = locationManager.fixedHomeId
        val isLocationVisible =
            locationManager.isGeoLocationEnabled && ("#home" == selectedId)

        this.threadController.addTicker(object : GlRunnable {
            override fun run() {
                if (this@DescriptionBanner.isDisposed) {
                    return
                }
                // Without a fixed home, an interactive banner shows a search prompt instead of the
                // resolved name.
                val shownText = if (home == null && isInteractive()) {
                    LocaleManager.getString("Tap to search for a location")
                } else {
                    text
                }
                txt.setText(shownText)
                geoArrow.isVisible = isLocationVisible
                if (searchIcon != null) {
                    searchIcon!!.isVisible = isInteractive()
                }
                updateColor()
                content.invalidate()
                invalidateAll()
                apply()
            }
        })
    }

    private fun pressDown() {
        setPressed(true)
    }

    /**
     * Release fires the action only if the pointer is still over the banner.
     */
    private fun release() {
        setPressed(false)
        if (!isHit()) {
            return
        }
        this.action()
    }

    /**
     * Take a first call with 100: y jumps to 100 and a 250 ms animator on "y" is created but not
     * started. A later call with 200 retargets that animator, cancels it if it is running, and
     * restarts it from the current y toward 200.
     */
    fun setTargetY(value: Float) {
        if (this.targetY == value) {
            return
        }
        this.targetY = value
        if (this.animation == null) {
            y = value
            val anim = Animator2.create(this, "y")
            anim.setDuration(250)
            this.animation = anim
            return
        }
        animation!!.setFloatValues(value)
        if (animation!!.isRunning) {
            animation!!.cancel()
        }
        animation!!.start()
    }

    /**
     * Changing the key does not recolor by itself; the new key applies at the next updateColor.
     */
    fun setColorKey(value: kotlin.String?) {
        if (this.colorKey == value) {
            return
        }
        colorKey = value
    }

    /**
     * Unhighlighting when not highlighted only logs.
     */
    private fun unhighlight() {
        if (!this.highlighted) {
            DebugLog.logSevere("Not in highlight state")
            return
        }
        this.highlighted = false
        (this.defaultSkin as AlphaSkin).stopHighlight()
        this.update()
    }

    fun setAlphaKey(value: kotlin.String?) {
        if (this.alphaKey == value) {
            return
        }
        this.alphaKey = value
    }

    fun highlight() {
        this.highlighted = true
        (this.defaultSkin as AlphaSkin).startHighlight()
        this.update()
    }

    companion object {
        /**
         * Lives in the companion because it builds the superclass constructor argument before any
         * instance exists.
         */
        private fun createSkin(): RsFlowContainer {
            val layout = HorizontalLayout()
            layout.setAlignment(2)
            return RsFlowContainer(layout)
        }
    }

    /**
     * Declared after init. That is allowed because only doStageAdded and doStageRemoved use it,
     * and both run after construction.
     */
    private val locationListener: Listener<Event> =
        Listener<Event> { e: Event? -> this@DescriptionBanner.updateLocationText() }
}
