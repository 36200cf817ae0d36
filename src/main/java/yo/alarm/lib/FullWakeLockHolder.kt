/*
 * Reference-counts one full wake lock that also wakes the device when acquired. Each
 * acquire/requestWakeLock call increments a counter, and only the first call creates and acquires
 * the PowerManager lock. Each release/releaseWakeLock call decrements the counter, and only the
 * call that brings it to zero releases the lock and drops it. Calls must be paired. isHeld reports
 * whether the lock object currently exists.
 */
package yo.alarm.lib

import android.content.Context
import android.os.PowerManager
import app.core.DebugLog
import app.core.SystemContext as RsSystemContext
import rs.lib.util.CoreUtils

object FullWakeLockHolder {
    private var wakeLock: PowerManager.WakeLock? = null
    private val appContext: Context
    /**
     * Number of outstanding requests; 0 means no lock exists.
     */
    private var counter = 0;

    init {
        appContext = RsSystemContext.geti().context
    }

    val isHeld: Boolean
        get() {
            return wakeLock != null
        }

    fun releaseWakeLock(): Boolean {
        CoreUtils.clearPending()
        // An unmatched release returns false and leaves the counter at 0, so it never goes
        // negative.
        if (counter == 0) {
            DebugLog.logDebug(TAG, "releaseWakeLock. NOT held")
            return false;
        }
       counter--
        if (counter > 0) {
            DebugLog.logDebug(TAG, "releaseWakeLock: still held. Counter=$counter")
            return false; // still in use;
        }
        DebugLog.logDebug(TAG, "releaseWakeLock: releasing")
        checkNotNull(wakeLock).release()
        wakeLock = null
        return true
    }

    fun acquire(): Boolean = requestWakeLock()

    fun release(): Boolean = releaseWakeLock()

    fun requestWakeLock(): Boolean {
        CoreUtils.clearPending()
        // The counter is incremented before the check, so a second caller sees 2 and returns
        // without creating another lock.
        counter++
        if (counter > 1) {
            DebugLog.logDebug(TAG, "requestWakeLock: already held. Counter=$counter")
            return false
        }
        DebugLog.logDebug(TAG, "requestWakeLock: creating lock")
        val powerManager: PowerManager = appContext.getSystemService(Context.POWER_SERVICE) as PowerManager
        val lock = powerManager.newWakeLock(
            PowerManager.FULL_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP,
            appContext.packageName + ":FullWakeLockHolder"
        )
        lock.acquire()

        wakeLock = lock
        return true
    }
}

private const val TAG = "FullWakeLockHolder"
