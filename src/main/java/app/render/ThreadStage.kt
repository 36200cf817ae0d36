/*
 * Stage bound to the thread that constructs it. init stores it in a thread-local so that current()
 * and getInstance() find it on that thread, and doDispose clears the slot only while it still
 * points at this stage. The create* overrides supply the touch dispatcher, UI manager, box manager
 * and font manager the base Stage is built around. The getters and dispatch methods cast those
 * back to their concrete types.
 */
package app.render

import android.view.KeyEvent
import android.view.MotionEvent
import app.text.layout.FontManager
import rs.lib.gl.control.FocusManager
import rs.lib.gl.display.BoxManager
import rs.lib.gl.control.UiManager
import rs.lib.mp.color.ColorMath
import rs.lib.mp.display.Stage
import rs.lib.mp.display.StageHandle
import rs.lib.mp.font.SignalHolder
import rs.lib.mp.s.host.ComponentHost
import rs.lib.mp.s.stage.StageHolder

/**
 * The root stage of a renderer. It lives on the renderer's GL thread, where it is the current
 * stage; touches go through a TouchDispatcher, keys to the stage's key listeners and then the
 * focus manager, and the UI host is a UiManager.
 */
class ThreadStage(renderer: FrameRenderer) : Stage(renderer) {
    // Scratch colour transforms that parts fill in place before applying them.
    val lightTransform: FloatArray = ColorMath.createIdentity()
    val snowTransform: FloatArray = ColorMath.createIdentity()

    init {
        // Constructing a second stage on the same thread replaces the first one in the slot.
        stages.set(this)
    }

    override fun createStageHandle(): StageHandle = TouchDispatcher(this)

    override fun createInputHandler(): ComponentHost = UiManager(this)

    /**
     * Sized objects on this stage are validated together by its BoxManager.
     */
    override fun createBoxManager(): StageHolder = BoxManager(this)

    /**
     * The stage's signal holder is the font manager of its renderer, so text fields find their
     * glyphs through it.
     */
    override fun createSignalHolder(): SignalHolder = FontManager(getRenderer() as FrameRenderer)

    override fun doDispose() {
        // Checked first so that disposing a replaced stage leaves the newer one in the slot.
        if (stages.get() === this) stages.remove()
        super.doDispose()
    }

    /**
     * The cast holds because createInputHandler returns a UiManager.
     */
    override fun getUiManager(): UiManager = inputHandler as UiManager

    /**
     * Not a separate array: every read returns the base stage's tempColorTransform, so writes go
     * into that shared scratch buffer.
     */
    val airTransform: FloatArray
        get() = tempColorTransform

    fun dispatchMotionEvent(e: MotionEvent, time: Long) {
        (stageHandle as TouchDispatcher).dispatchEvent(RsMotionEvent(e, time), time)
    }

    /**
     * Returns true when a key listener or the focus manager handled the key.
     */
    fun dispatchKeyEvent(e: KeyEvent, time: Long): Boolean {
        val event = RsKeyEvent(e, time)
        // Listeners on onFrame see the key first; once one marks it handled, the focus manager
        // never gets it.
        onFrame.dispatch(event)
        if (event.handled) return true
        return (inputHandler.controller as FocusManager).onKeyEvent(event)
    }

    companion object {
        private val stages = ThreadLocal<ThreadStage>()

        /**
         * The stage of the calling thread, or null off every GL thread.
         */
        @JvmStatic
        fun current(): ThreadStage? = stages.get()

        /**
         * checkNotNull throws IllegalStateException on a thread with no stage; the four functions
         * below all do the same.
         */
        fun getInstance(): ThreadStage = checkNotNull(stages.get())
        fun get(): ThreadStage = getInstance()
        fun getStage(): ThreadStage = getInstance()
        fun getCurrent(): ThreadStage = getInstance()
        fun obtain(): ThreadStage = getInstance()
    }
}
