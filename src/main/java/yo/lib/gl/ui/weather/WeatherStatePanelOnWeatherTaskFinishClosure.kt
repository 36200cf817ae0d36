/*
 * Handles the end of the weather task the panel tracks. It detaches both listeners, clears the
 * tracked task and asks the panel whether that task was manual. The panel state changes run later
 * through the thread controller: record the manual flag, mark the task stopped, restart the
 * notification timer and refresh. The internet-lock flag is refreshed at once from
 * InternetAccessState.
 */
package yo.lib.gl.ui.weather

import app.core.DebugLog
import rs.lib.mp.MpRunnable
import rs.lib.mp.event.Event
import rs.lib.mp.event.Listener
import rs.lib.mp.net.InternetAccessState

class WeatherStatePanelOnWeatherTaskFinishClosure internal constructor(private val weatherPanel: WeatherStatePanel) : Listener<Event> {
    override fun onEvent(event: Event?) {
        DebugLog.logInfo("WeatherStatePanel, onWeatherTaskFinish()")
        val task = weatherPanel.myCurrentWeatherTask
        if (task == null) {
            throw NullPointerException("myCurrentWeatherTask is null")
        }
        val currentTask = weatherPanel.myCurrentWeatherTask
        if (currentTask != null) {
            currentTask.onFinishSignal.remove(this)
            currentTask.onProgressSignal.remove(weatherPanel.onWeatherTaskProgress)
        }
        weatherPanel.myCurrentWeatherTask = null
        // Evaluated now, before queuing, so the runnable only sees the captured result.
        val isManual = weatherPanel.hasManualTask(task)
        weatherPanel.threadController.execute(object : MpRunnable {
            override fun run() {
                weatherPanel.myWasManualUpdate = isManual
                weatherPanel.myIsWeatherTaskRunning = false
                // A manual update gets a delay of 3000, any other update 1000.
                weatherPanel.myNotificationTimer.setDelay((if (weatherPanel.myWasManualUpdate) 3000 else 1000).toLong())
                weatherPanel.myNotificationTimer.reset()
                weatherPanel.myNotificationTimer.start()
                weatherPanel.update()
            }
        })
        weatherPanel.isInternetLockEnabled = InternetAccessState.isLocked()
    }
}
