/*
 * Recognises a tap on a display object container. addListener registers a listener on the
 * container's onMotion signal, and handleMotion does the work: it records the down point, marks
 * the gesture as moved once a move strays beyond DisplayInfo.touchSlop on either axis, and on up
 * calls the TapHandler only if no such move happened. propagateTap decides whether a finished tap
 * is left unconsumed for others. removeListener throws unless addListener ran first; attach and
 * detach simply forward to them.
 */
package rs.lib.gl.display

import kotlin.math.abs
import app.core.DisplayInfo
import rs.lib.mp.event.Event
import rs.lib.mp.event.Listener
import rs.lib.mp.display.DisplayObjectContainer
import rs.lib.mp.display.Point2
import app.render.RsMotionEvent

class TapDetector {
    private lateinit var dob: DisplayObjectContainer
    private lateinit var handler: TapHandler
    /**
     * Set on down and cleared on up, so a move that arrives without a preceding down is ignored.
     */
    private var downPoint: Point2? = null
    private var moved = false
    private var added = false

    @JvmField
    var propagateTap = true

    private val onMotionListener: Listener<Event> = object : Listener<Event> {
        override fun onEvent(value: Event?) {
            val event = value as RsMotionEvent
            handleMotion(event)
        }
    }

    fun removeListener() {
        if (!added) throw RuntimeException("TapListener is not added yet")
        dob.onMotion.remove(onMotionListener)
    }

    fun isAdded(): Boolean {
        return added
    }

    fun addListener(dob: DisplayObjectContainer, handler: TapHandler) {
        this.dob = dob
        this.dob.onMotion.add(onMotionListener)
        this.handler = handler
        added = true
    }

    // call from motion listener
    private fun handleMotion(motionEvent: RsMotionEvent) {
        // Every event is marked consumed first; only a finished tap with propagateTap set is
        // released again below.
        motionEvent.consumed = true
        when (motionEvent.action) {
            // down
            0 -> {
                downPoint = Point2(motionEvent.x, motionEvent.y)
                moved = false
            }
            // move: beyond the touch slop the gesture is no longer a tap
            2 -> {
                val downPoint1 = downPoint ?: return
                val slop = DisplayInfo.touchSlop.toFloat()
                // With a slop of 8 and a down at (100,100), a move to (105,110) gives dx 5, so dy
                // 10 is checked and the gesture is marked moved.
                val dx = abs(downPoint1.getX() - motionEvent.x)
                if (dx > slop) {
                    moved = true
                } else {
                    val dy = abs(downPoint1.getY() - motionEvent.y)
                    if (dy > slop) {
                        moved = true
                    }
                }
            }
            // up
            1 -> {
                downPoint = null;
                // A moved gesture ends here with the event still consumed and no handler call.
                if (moved) return
                if (propagateTap) {
                    // Done before the handler runs, so the handler sees the final consumed state
                    // and could still change it.
                    motionEvent.consumed = false
                }
                invokeHandler(motionEvent)
            }
        }
    }

    private fun invokeHandler(e: RsMotionEvent) {
        handler.handle(e)
    }

    fun interface TapHandler {
        fun handle(lastEvent: RsMotionEvent)
    }

    fun attach(dob: DisplayObjectContainer, handler: TapHandler) = addListener(dob, handler)

    fun detach() = removeListener()
}
