/*
 * element() builds the context element to add to a coroutine's context. updateThreadContext runs
 * each time the coroutine resumes on a thread, and restoreThreadContext runs each time it leaves.
 * ThreadLocalHolder's slot thus swaps around every resume.
 */
package weather.radar.manager

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ThreadContextElement
import rs.lib.mp.Platform
import rs.lib.mp.time.NativeCalendar

/**
 * Context of the request coroutines: while one runs, its thread's ThreadLocalHolder slot holds
 * a GMT calendar of that thread alone (each pool thread makes its own on first use), and the
 * slot's earlier value comes back when the coroutine leaves the thread.
 */
class ManagerContext private constructor() {
    /**
     * One calendar per thread for this instance; through the single shared instance, each pool
     * thread reuses its calendar.
     */
    private val calendars = ThreadLocal<NativeCalendar>()

    fun element(): CoroutineContext.Element = object : ThreadContextElement<NativeCalendar?> {
        // All elements share this Key, so adding a second one to a context replaces the first.
        override val key: CoroutineContext.Key<*> get() = Key

        override fun updateThreadContext(context: CoroutineContext): NativeCalendar? {
            val slot = ThreadLocalHolder.INSTANCE.threadLocal
            // The earlier slot value, possibly null, is returned and comes back as oldState.
            val old = slot.get()
            slot.set(calendars.get() ?: Platform.calendar().also { calendars.set(it) })
            return old
        }

        override fun restoreThreadContext(context: CoroutineContext, oldState: NativeCalendar?) {
            ThreadLocalHolder.INSTANCE.threadLocal.set(oldState)
        }
    }

    private object Key : CoroutineContext.Key<CoroutineContext.Element>

    companion object {
        @JvmField
        val shared = ManagerContext()
    }
}
