/*
 * Keeps one WeatherLoadTask per location id and feeds new tasks into a TaskQueue that is created
 * on demand and dropped once it signals that it has finished. When a task finishes and its id is
 * still tracked, loadedSignal dispatches that id. isLoading, isLoadFailed and getWeatherSummary
 * combine the task map with the WeatherManager cache record for a "current" weather request.
 * resetFailedOrOutdatedResults clears finished entries that failed or are not up to date, which
 * lets loadWeather be called again for them; dispose cancels all tasks and detaches their
 * listeners.
 */
package yo.host.ui.location.organizer.weather

import app.core.DebugLog
import app.events.Signal
import rs.lib.mp.astro.SunMoonCalculator
import rs.lib.mp.event.Event
import rs.lib.mp.event.Listener
import rs.lib.mp.task.TaskQueue
import rs.lib.mp.time.DateUtil
import rs.lib.util.CoreUtils
import yo.host.YoHost
import yo.lib.gl.ui.weather.WeatherIconPicker
import yo.lib.model.location.LocationInfo
import yo.lib.model.location.LocationInfoCollection
import yo.lib.model.weather.WeatherLoadTask
import yo.lib.model.weather.WeatherManager
import yo.lib.model.weather.WeatherUtil
import yo.lib.model.weather.cache.CurrentWeatherRecord
import yo.lib.model.weather.cache.WeatherCacheRecord
import yo.widget.WidgetUtils

class WeatherLoadController {
    private val iconPicker = WeatherIconPicker()
    private var loadQueue: TaskQueue? = null
    /**
     * Dispatches the location id of each tracked task that finishes, whether it succeeded or
     * failed.
     */
    @JvmField val loadedSignal = Signal<String>()
    private val sunCalculatorLazy: Lazy<SunMoonCalculator> = lazy { SunMoonCalculator() }

    /**
     * An entry stays here after its task finishes, and while it is present loadWeather refuses the
     * same id. Only reset, removeWeather or dispose clear it.
     */
    private val tasks: MutableMap<String, WeatherLoadTask> = HashMap()

    /**
     * Entries whose task is still running are kept. For example, a finished task with a successful
     * load but a cache record that is not updated is removed; if it is updated, it stays.
     */
    fun resetFailedOrOutdatedResults() {
        DebugLog.logDebugFormat(TAG, "resetFailedOrAndOutdatedResults")
        val iterator = tasks.entries.iterator();
        while (iterator.hasNext()) {
            val taskEntry = iterator.next()
            val id = taskEntry.key
            val task = taskEntry.value
            if (!task.isFinished) continue
            if (isLoadFailed(id)) {
                iterator.remove()
                DebugLog.logDebugFormat(TAG, "removing: %s", id)
                continue
            }

            val record = getCacheRecord(id)
            // A missing record also falls through to removal.
            if (record?.isUpdated == true) continue

            iterator.remove()
            DebugLog.logDebugFormat(TAG, "removing: %s", id)
        }
    }

    /**
     * Returns true if the finished task failed or the cached record has an error or no weather
     */
    fun isLoadFailed(locationId: String): Boolean {
        CoreUtils.clearPending()
        val task = tasks[locationId]
        if(task != null) {
            if(task.isFinished && !task.isSuccess) {
                return true
            }
            val record = getCacheRecord(locationId)
            if (record?.error != null || record?.isWeatherLoaded == false) {
                return true
            }
        }
        return false
    }

    fun loadWeather(locationId: String) {
        CoreUtils.clearPending()
        DebugLog.logDebugFormat(TAG, "loadWeather: $locationId")
        // Duplicate calls are flagged by the assertion and then ignored.
        CoreUtils.assertFalse(tasks.containsKey(locationId), "Already loaded")
        if (tasks.containsKey(locationId)) return
        val model = YoHost.getInstance().model
        val request = model.locationManager.createWeatherRequest(locationId,  "current")
        request.clientItem = "favoriteLocations"
        val task = WeatherLoadTask(request)
        task.onFinishSignal.addOnce(object : Listener<Event> {
            override fun onEvent(e: Event?) {
                onWeatherTaskFinished(task)
            }
        })
        tasks.put(locationId, task)
        // While a queue is running, new tasks are appended to it, and only the first call creates
        // and starts one.
        val queue = if(loadQueue == null) TaskQueue(3) else loadQueue!!
        queue.addTask(task)

        // no queue running yet: start it and drop it once all tasks finish
        if (loadQueue == null) {
            queue.onFinishSignal.addOnce(object : Listener<Event> {
                override fun onEvent(e: Event?) {
                    onAllTasksFinished()
                }
            })
            loadQueue = queue
            queue.start()
        }
    }

    /**
     * Only the finish listeners are removed and the entry dropped; no cancel is called on the
     * task.
     */
    fun removeWeather(locationId: String) {
        DebugLog.logDebugFormat(TAG, "removeWeather: $locationId")
        val task = tasks[locationId]
        if (task != null) {
            task.onFinishSignal.removeAll()
            tasks.remove(locationId);
            return
        }
    }

    /**
     * @return loaded or cached weather or null if no nothing
     */
    fun getWeatherSummary(locationId: String): Weather? {
        CoreUtils.clearPending()
        val record = getCacheRecord(locationId)
        if (record == null) return null
        if (!record.isWeatherLoaded) return null
        val weather = (record as CurrentWeatherRecord).weather
        val tempString = WeatherUtil.formatTemperature(weather, false)
        val info = LocationInfoCollection.geti().get(locationId)
        CoreUtils.assertNotNull(info, "Ouch!")

        // Night means the sun's altitude is below zero at the location's earth position right now.
        val isNight = isNight(DateUtil.now(), info!!)
        val weatherIconID = iconPicker.pickForDayTime(weather, isNight)
        val offset = WidgetUtils.getIconResource(null)
        val iconID = weatherIconID + offset

        return Weather(tempString, iconID, record.isUpdated)
    }

    fun isLoading(locationId: String): Boolean {
        CoreUtils.clearPending()
        val task = tasks[locationId]
        if(task != null) {
            return !task.isFinished
        }
        return false
    }

    /**
     * Finish listeners and loadedSignal listeners are removed before cancelling, so cancelled
     * tasks notify no one.
     */
    fun dispose() {
        DebugLog.logDebugFormat(TAG, "dispose")
        loadedSignal.removeAll()
        for((id, task) in tasks) {
            task.onFinishSignal.removeAll()
            task.cancel()
        }
        tasks.clear()
    }

    /**
     * Builds its request the same way loadWeather does, so it looks up the record that the load
     * task fills.
     */
    private fun getCacheRecord(locationId: String): WeatherCacheRecord? {
        val model = YoHost.getInstance().model
        val request = model.locationManager.createWeatherRequest(locationId, "current")
        return WeatherManager.geti().cache.getRecord(request, false)
    }

    private fun getSunCalculator(): SunMoonCalculator = sunCalculatorLazy.value

    private fun onAllTasksFinished() {
        DebugLog.logDebugFormat(TAG, "onAllTasksFinished")
        // Clearing the field makes the next loadWeather create and start a fresh queue.
        loadQueue = null
    }

    private fun onWeatherTaskFinished(task: WeatherLoadTask) {
        CoreUtils.clearPending()
        val id = task.request.locationId
        DebugLog.logDebugFormat(TAG, "onWeatherTaskFinished: $id, success=${task.isSuccess}")
        // Ids dropped by removeWeather or by a reset while the task was loading are not announced.
        if (tasks.containsKey(id)) loadedSignal.dispatch(id)
    }

    private fun isNight(time: Long, info: LocationInfo): Boolean {
        val sunCalculator = getSunCalculator()
        sunCalculator.setTime(time)
        return sunCalculator.sunPositionAt(info.earthPosition!!).altitude < 0
    }

    companion object {
        private const val TAG = "WeatherLoadController"
    }
}
