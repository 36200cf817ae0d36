/*
 * Starts tracking a weather task group when it launches. It must run on the main thread. A
 * still-tracked task is only logged as an error and is then replaced. Groups that are already
 * finished are ignored.
 */
package yo.lib.gl.ui.weather

import app.core.DebugLog
import app.core.SystemContext
import rs.lib.core.ErrorLogger
import rs.lib.mp.MpRunnable
import rs.lib.mp.event.Event
import rs.lib.mp.event.Listener
import rs.lib.mp.task.TaskGroup
import rs.lib.mp.task.TaskEvent

class WeatherStatePanelOnWeatherTaskLaunchClosure internal constructor(private val weatherPanel: WeatherStatePanel) : Listener<Event> {
    override fun onEvent(event: Event?) {
        DebugLog.logInfo("WeatherStatePanel.onWeatherTaskLaunch()")
        SystemContext.instance.mainThreadDispatcher.assertThread()
        if (weatherPanel.myCurrentWeatherTask != null) {
            ErrorLogger.logException(IllegalStateException("myCurrentWeatherTask is not null"))
        }
        // Throws ClassCastException unless the event is a TaskEvent carrying a TaskGroup.
        val task = (event as TaskEvent).task as TaskGroup
        if (task.isFinished()) return

        // Listeners are attached before the running flag is set, so the finish handler can find
        // this task.
        weatherPanel.myCurrentWeatherTask = task
        task.onProgressSignal.add(weatherPanel.onWeatherTaskProgress)
        task.onFinishSignal.add(weatherPanel.onWeatherTaskFinish)
        weatherPanel.threadController.execute(object : MpRunnable {
            override fun run() {
                weatherPanel.myIsWeatherTaskRunning = true
                weatherPanel.update()
            }
        })
    }
}
