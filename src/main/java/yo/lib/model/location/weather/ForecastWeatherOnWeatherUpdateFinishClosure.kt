/*
 * Finish handler for a forecast weather update: it clears the pending update, then hands a
 * successful task's records to the weather on its own thread.
 */
package yo.lib.model.location.weather

import app.core.SystemContext
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent

class ForecastWeatherOnWeatherUpdateFinishClosure internal constructor(private val weather: ForecastWeather) : Task2.FinishCallback {
    override fun onFinish(event: TaskEvent) {
        val systemContext = SystemContext.instance
        systemContext.mainThreadDispatcher.checkThread()
        // Clears the update before the success check, so a failed task still frees the slot.
        weather.myWeatherUpdateTask = null
        val task = event.task as ForecastWeather.CacheRecordsTask
        if (!task.isSuccess) {
            return
        }
        // Posting to the weather's controller defers the handoff, and the dispose check skips a
        // weather disposed meanwhile.
        weather.myThreadController.post {
            if (!weather.myIsDisposed) {
                weather.cacheRecordsReady(task)
            }
        }
    }
}
