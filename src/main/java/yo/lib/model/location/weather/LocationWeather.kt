/*
 * Combines a location's current and forecast weather. Change signals from either part are gathered
 * into a pending delta, which apply() sends out as a single change event. Load tasks started by
 * either part are grouped into one TaskGroup, which is announced through onNewTask when it starts
 * and is forgotten when it finishes. Delta methods check the location's thread controller, while
 * the task and load methods check the main thread.
 */
package yo.lib.model.location.weather

import app.core.SystemContext
import app.events.Signal
import app.events.ValueEvent
import rs.lib.core.Log2
import rs.lib.mp.event.Event
import rs.lib.mp.event.Listener
import rs.lib.mp.task.NewTask as NewTaskEvent
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskGroup
import yo.lib.model.location.Location
import yo.lib.model.location.LocationInfoDelta

class LocationWeather(private val location: Location) {
    /**
     * Pending change flags, created by requestDelta() and cleared by apply().
     */
    private var myDelta: LocationWeatherDelta? = null
    var weatherTask: TaskGroup? = null
    var onChange: Signal<Event> = Signal()
    var onNewTask: Signal<Event> = Signal()
    @JvmField
    var current: CurrentWeather = CurrentWeather(location)
    @JvmField
    var forecast: ForecastWeather = ForecastWeather(location)

    /**
     * Each part's task and change signal has its own listener object, so dispose() can remove
     * exactly what init added.
     */
    private val onCurrentTaskLaunch = object : Listener<Event> {
        override fun onEvent(event: Event?) {
            val e = event as NewTaskEvent
            handleWeatherLoadTaskLaunch(e.task)
        }
    }

    private val onCurrentChange: Listener<Event> = object : Listener<Event> {
        override fun onEvent(event: Event?) {
            requestDelta().current = true
            apply()
        }
    }

    private val onForecastTaskLaunch = object : Listener<Event> {
        override fun onEvent(event: Event?) {
            val e = event as NewTaskEvent
            handleWeatherLoadTaskLaunch(e.task)
        }
    }

    private val onForecastChange: Listener<Event> = object : Listener<Event> {
        override fun onEvent(event: Event?) {
            requestDelta().forecast = true
            apply()
        }
    }

    private val myWeatherUpdateWatcher: TaskGroup

    init {
        current.onNewTask.add(onCurrentTaskLaunch)
        current.onChange.add(onCurrentChange)
        forecast = ForecastWeather(location)
        forecast.onNewTask.add(onForecastTaskLaunch)
        forecast.onChange.add(onForecastChange)
        val watcher = TaskGroup()
        watcher.setName("WeatherReady")
        // A watcher group that collects update tasks passed to weatherUpdateStart().
        watcher.setWatcher(true)
        myWeatherUpdateWatcher = watcher
    }

    fun apply() {
        location.threadController.checkThread()
        // With no pending delta there is nothing to report, so no event is sent.
        if (myDelta == null) return
        val event = ValueEvent(Event.changeType(), myDelta)
        // The delta is cleared before dispatch, so a listener that calls requestDelta() starts a
        // new delta instead of changing the one being sent.
        myDelta = null
        onChange.dispatch(event)
    }

    fun dispose() {
        current.onNewTask.removeListener(onCurrentTaskLaunch)
        current.onChange.removeListener(onCurrentChange)
        current.dispose()
        forecast.onNewTask.removeListener(onForecastTaskLaunch)
        forecast.onChange.removeListener(onForecastChange)
        forecast.dispose()
        val systemContext = SystemContext.instance
        // Cancelling the running load group is posted to the main thread, the thread that
        // handleWeatherLoadTaskLaunch() checks.
        systemContext.mainThreadDispatcher.post {
            val task = weatherTask
            if (task != null && task.isRunning()) task.cancel()
        }
    }

    val delta: LocationWeatherDelta?
        get() {
            location.threadController.checkThread()
            return myDelta
        }

    fun handleWeatherLoadTaskLaunch(loadTask: Task2) {
        val systemContext = SystemContext.instance
        systemContext.mainThreadDispatcher.checkThread()
        Log2.log("LocationWeather.handleWeatherLoadTaskLaunch(), task=$loadTask")
        var task = weatherTask
        // The group is created lazily by the first load task and reused until it finishes.
        if (task == null) {
            task = TaskGroup()
            task?.setLabel("Location Weather load")
            task?.setName(task?.getLabel())
            weatherTask = task
        }
        // A task that arrives after the group has finished is not added to it.
        if (task!!.isFinished()) {
            return
        }
        task.add(loadTask, true, null)
        // If the group is already running, the new task simply joins it and no further listeners
        // or start call are needed.
        if (task.isRunning()) {
            return
        }
        val taskGroup = task
        // Announces the group, not the single load task, when it starts.
        val onStart = object : Listener<Event> {
            override fun onEvent(event: Event?) {
                val newTaskEvent = NewTaskEvent(taskGroup)
                onNewTask.dispatch(newTaskEvent)
            }
        }
        val onFinish = object : Listener<Event> {
            override fun onEvent(event: Event?) {
                taskGroup.onStartSignal.removeListener(onStart)
                taskGroup.onFinishSignal.removeListener(this)
                // After the listeners are removed, clearing weatherTask lets the next launch build
                // a new group.
                weatherTask = null
            }
        }
        task.onStartSignal.addListener(onStart)
        task.onFinishSignal.addListener(onFinish)
        task.start()
    }

    fun loadWeather(force: Boolean) {
        val systemContext = SystemContext.instance
        systemContext.mainThreadDispatcher.checkThread()
        current.loadWeather(force)
        forecast.loadWeather(force)
    }

    fun locationInfoChange(delta: LocationInfoDelta) {
        val systemContext = SystemContext.instance
        systemContext.mainThreadDispatcher.checkThread()
        // A partial delta that flags landscape leaves the weather untouched, while any other delta
        // makes both parts handle the location change.
        if (!delta.all) {
            if (delta.landscape) {
                return
            }
        }
        current.locationChange()
        forecast.locationChange()
    }

    fun locationSelected() {
        val systemContext = SystemContext.instance
        systemContext.mainThreadDispatcher.checkThread()
        current.locationChange()
        forecast.locationChange()
    }

    /**
     * Returns the pending delta, creating it if needed, so several changes set flags on one object
     * until apply() runs.
     */
    fun requestDelta(): LocationWeatherDelta {
        location.threadController.checkThread()
        if (myDelta == null) {
            myDelta = LocationWeatherDelta()
        }
        return myDelta!!
    }

    fun weatherUpdateStart(task: Task2) {
        val systemContext = SystemContext.instance
        systemContext.mainThreadDispatcher.checkThread()
        myWeatherUpdateWatcher.add(task)
    }
}
