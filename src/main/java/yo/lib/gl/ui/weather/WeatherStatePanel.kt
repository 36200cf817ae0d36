/*
 * Shows the weather status line for a moment model: an "updating" notice, "No weather" or "No
 * connection", an expired or error message, or the last update time, plus optional station
 * details, a reload button and a "Change" affordance. doInit builds the child buttons, and
 * doStageAdded subscribes to model changes, new weather tasks, notification timer ticks and motion
 * events. Almost every path ends in update(), which recomputes all texts, visibility and target
 * alpha from the current weather and location. doStageRemoved removes those subscriptions and
 * detaches from the current weather task on the main thread.
 */
package yo.lib.gl.ui.weather

import android.text.TextUtils

import app.core.DebugLog
import app.core.SystemContext
import app.events.Signal
import app.events.ValueEvent
import app.render.RsMotionEvent
import app.render.TextureSprite

import app.landscape2.Engine

import rs.lib.gl.control.Button2
import rs.lib.gl.control.LayoutContainer
import rs.lib.gl.control.Pressable
import rs.lib.gl.control.SkinnedComponent
import rs.lib.mp.s.host.Behavior
import rs.lib.gl.swipe.layout.FrameLayout2
import rs.lib.gl.swipe.layout.LinearCellLayout
import rs.lib.core.Debug2
import rs.lib.core.RsError
import rs.lib.mp.event.Event
import rs.lib.mp.event.Listener
import rs.lib.mp.locale.LocaleManager
import rs.lib.mp.task.TaskGroup
import rs.lib.mp.task.ThreadedTask
import rs.lib.mp.time.Timer

import yo.lib.model.location.ServerLocationInfo
import yo.lib.model.location.StationInfo
import yo.lib.model.location.moment.MomentModel
import yo.lib.model.location.moment.MomentModelDelta
import yo.lib.model.weather.WeatherLoadTask
import yo.lib.model.weather.WeatherUtil

class WeatherStatePanel(myMomentModel: MomentModel) : SkinnedComponent(LayoutContainer(createRootLayout())) {

    /**
     * Last error chosen by update, either the weather's own or its original weather's; onTouchEnd
     * reads it to decide whether a tap dispatches onErrorAction.
     */
    var currentError: RsError? = null
        private set
    /**
     * When true, update skips the expired-weather message and falls through to the update-time or
     * hidden state.
     */
    internal var isInternetLockEnabled = false
    private lateinit var myChangeButton: Button2
    /**
     * doStageRemoved detaches the finish and progress listeners from this task and clears it.
     */
    internal var myCurrentWeatherTask: TaskGroup? = null
    private lateinit var myDetailsButton: Button2
    private lateinit var myHorizontalContainer: LayoutContainer
    private var myIsEditable = false
    /**
     * While true, update shows "Updating weather...", hides the reload button and never shows an
     * error.
     */
    internal var myIsWeatherTaskRunning = false
    private lateinit var myLabelButton: Button2
    private lateinit var myPencilIcon: TextureSprite
    private lateinit var myReloadButton: Button2
    private lateinit var mySmallPencilIcon: TextureSprite
    internal var myWasManualUpdate = false
    internal val myMomentModel: MomentModel = myMomentModel
    @JvmField
    var onAction: Signal<Event> = Signal<Event>()
    @JvmField
    var onErrorAction: Signal<*> = Signal<Any?>()
    @JvmField
    var showWeatherErrorFeedback = true
    /**
     * Each tick calls update; an error message or the last update time is only shown while this
     * timer is running.
     */
    internal var myNotificationTimer: Timer = Timer(NOTIFICATION_DELAY.toLong(), 1)
    private val onReloadAction: Listener<*>
    private val onMomentModelChange: Listener<Event>
    private val onWeatherTaskLaunch:Listener<Event>
    internal val onWeatherTaskFinish:Listener<Event>
    internal val onWeatherTaskProgress: Listener<Event>
    private val tickNotification: Listener<Event>
    private val handleMotion: Listener<Event>

    // Searches the group, unwrapping threaded tasks, for a weather load requested manually.
    internal fun hasManualTask(group: TaskGroup): Boolean {
        val children = group.getChildren()
        val size = children.size
        var found = false
        for (index in 0 until size) {
            var task = children[index]
            if (task is ThreadedTask) {
                // A threaded task is judged by the task it wraps; a null target throws instead of
                // being skipped.
                task = task.getTarget() ?: throw NullPointerException("task.target is null")
            }
            if (task is TaskGroup) {
                if (!hasManualTask(task)) {
                    continue
                }
            } else {
                // Any child that is neither a group nor wraps one is cast to WeatherLoadTask, so
                // another task type throws ClassCastException.
                if (!(task as WeatherLoadTask).request.manual) {
                    continue
                }
            }
            // The loop does not stop early, so the result is true if any child or nested child is
            // manual; an empty group yields false. For example [ThreadedTask wrapping a non-manual
            // load, TaskGroup holding a manual load] gives true.
            found = true
        }
        return found
    }

    private fun onTouchBegan(e: RsMotionEvent) {
        DebugLog.log("WeatherStatePanel.onTouchBegan(), e.consumed=" +e.handled)
		// A press starts only if no child already handled the touch, so taps on the reload button
		// do not press the panel.
		if (!e.handled) {
            setPressed(true)
        }
    }

    private fun onTouchEnd(e: RsMotionEvent) {
        DebugLog.log("WeatherStatePanel.onTouchEnd()")
		// A release counts as a tap only if the press began here, the pointer is still over the
		// panel and no child handled it; a visible Change button takes priority over an error.
		if (myIsPressed && isHit() && !e.handled) {
            if (myChangeButton.isVisible) {
                (onAction as Signal<Any?>).dispatch(null)
            } else if (currentError != null) {
                (onErrorAction as Signal<Any?>).dispatch(null)
            }
        }
        // Pressed state is cleared on every release, including missed or handled ones.
        setPressed(false)
    }

    private fun onTouchMove() {
        reflectPress()
    }

    private fun reflectPress() {
        // The skin looks pressed only while the pointer stays over the panel, so dragging off
        // removes the highlight; update then runs because the hidden state depends on myIsPressed
        // in debug builds.
        val pressed = myIsPressed && isHit()
        val mySkin = this.mySkin
        if (mySkin is Pressable) {
            mySkin.setPressed(pressed)
        }
        update()
    }

    fun cancelPress() {
        setPressed(false)
    }

    public override fun doDispose() {
        // The timer is stopped first so no later tick calls update on a disposed panel.
        myNotificationTimer.stop()
        super.doDispose()
    }

    /**
     * Assigns every lateinit field that update, setEditable and doStageAdded use, so it must run
     * before them. The label, Change and details buttons are made non-interactive so their touches
     * reach the panel's own motion handler.
     */
    override fun doInit() {
        val uiManager = stage?.getUiManager() ?: throw NullPointerException("stage is null")
        val theme = uiManager.getTheme() as Behavior
        myPencilIcon = Engine.getThreadInstance().uiAtlas.createImage("pencil")
        myPencilIcon.scaleX = 1.0f
        myPencilIcon.scaleY = 1.0f
        mySmallPencilIcon = Engine.getThreadInstance().uiAtlas.createImage("pencil")
        mySmallPencilIcon.scaleX = 0.8f
        mySmallPencilIcon.scaleY = 0.8f
        val layout = LinearCellLayout()
        layout.setVerticalAlign(2)
        val container = LayoutContainer(layout)
        myHorizontalContainer = container
        val content = getContent()
        // The horizontal row holds the label and the reload button; the Change and details buttons
        // are added straight to the frame-laid-out content.
        content.addChild(myHorizontalContainer)
        val labelButton = Button2()
        labelButton.sizeToContent = true
        labelButton.name = "yo-transparent-button"
        labelButton.setPressedEffect("alpha")
        labelButton.setSelectedEffect("color")
        labelButton.init()
        val label = labelButton.requestLabel()
        label.setText("")
        labelButton.setInteractive(false)
        myLabelButton = labelButton
        myHorizontalContainer.addChild(labelButton)
        labelButton.validate()
        val reloadButton = Button2()
        reloadButton.sizeToContent = true
        reloadButton.setPressedEffect("alpha")
        reloadButton.setSelectedEffect("color")
        myReloadButton = reloadButton
        reloadButton.name = "yo-transparent-button"
        reloadButton.onClick.add(onReloadAction)
        val dpiScale = uiManager.getDpiScale()
        reloadButton.setIcon(Engine.getThreadInstance().uiAtlas.createImage("reload"))
		val pivot = 0 * dpiScale
		reloadButton.pivotX = pivot
		reloadButton.pivotY = pivot
        // The touch area is at least 44 units times the DPI scale on each side, e.g. 88 pixels at
        // scale 2, however small the icon is.
        reloadButton.minTouchHeight = 44 * dpiScale
        reloadButton.minTouchWidth = 44 * dpiScale
        myHorizontalContainer.addChild(reloadButton)
        val changeButton = Button2()
        changeButton.sizeToContent = true
        changeButton.name = "yo-transparent-button"
        changeButton.setPressedEffect("alpha")
        changeButton.setSelectedEffect("color")
        changeButton.init()
        changeButton.setIconGap(0.0f)
        changeButton.setMinHeight(0.0f)
        val changeLabel = changeButton.requestLabel()
        changeLabel.setText(LocaleManager.get("Change"))
        changeButton.setIcon(myPencilIcon)
        changeButton.setIconAlign(Button2.ICON_ALIGN_RIGHT)
        changeButton.setInteractive(false)
        myChangeButton = changeButton
        changeButton.validate()
        getContent().addChild(changeButton)
        // Starts hidden; update shows it only for an online personal station in an error or
        // expired state.
        changeButton.isVisible = false
        val detailsButton = Button2()
        detailsButton.name = "yo-transparent-button"
        detailsButton.sizeToContent = true
        detailsButton.setPressedEffect("alpha")
        detailsButton.setSelectedEffect("color")
        detailsButton.init()
        detailsButton.setIconGap(0.0f)
        detailsButton.setMinHeight(0.0f)
        detailsButton.requestLabel().setFontStyle(theme.getFontStyle())
        val detailsLabel = detailsButton.requestLabel()
        // Long station names wrap at 300 units times the DPI scale, e.g. 450 pixels at scale 1.5.
        detailsLabel.setMaxWidth(300 * dpiScale)
        detailsButton.setInteractive(false)
        detailsButton.setIconAlign(Button2.ICON_ALIGN_LEFT)
        myDetailsButton = detailsButton
        detailsButton.isVisible = false
        detailsButton.validate()
        getContent().addChild(detailsButton)
    }

    override fun doStageAdded() {
        super.doStageAdded()
        // Listeners added here are removed in doStageRemoved, so the two lists must be kept in
        // step to avoid duplicate or leaked subscriptions.
        threadController.assertThread()
        val uiManager = stage?.getUiManager() ?: throw NullPointerException("stage is null")
        val dpiScale = uiManager.getDpiScale()
        val layout = myHorizontalContainer.getLayout()
        (layout as LinearCellLayout).setGap(10 * dpiScale)
        myNotificationTimer.getOnTick().add(tickNotification)
        getOnMotion().add(handleMotion)
        myMomentModel.onChange.add(onMomentModelChange)
        myMomentModel.location.weather.onNewTask.add(onWeatherTaskLaunch)
        SystemContext.geti().mainThreadDispatcher.post(WeatherStatePanelDoStageAddedClosure(this))
        // Refreshes at once so the panel reflects the current state without waiting for a model
        // change.
        update()
    }

    override fun doStageRemoved() {
        // Cleanup runs later on the main thread dispatcher, so the task reference is read there
        // rather than at the moment of removal.
        SystemContext.geti().mainThreadDispatcher.post {
            val task = this@WeatherStatePanel.myCurrentWeatherTask
            if (task != null) {
                task.onFinishSignal.remove(this@WeatherStatePanel.onWeatherTaskFinish)
                task.onProgressSignal.remove(this@WeatherStatePanel.onWeatherTaskProgress)
                this@WeatherStatePanel.myCurrentWeatherTask = null
            }
        }
        myMomentModel.onChange.remove(onMomentModelChange)
        myMomentModel.location.weather.onNewTask.remove(onWeatherTaskLaunch)
        myNotificationTimer.getOnTick().remove(tickNotification)
        getOnMotion().remove(handleMotion)
        super.doStageRemoved()
    }

    /**
     * Repeated calls with the same value do nothing; before initialization only the flag and panel
     * interactivity change, and no icon is set.
     */
    fun setEditable(editable: Boolean) {
        if (myIsEditable == editable) {
            return
        }
        myIsEditable = editable
        setInteractive(editable)
        if (isInitialized) {
            var icon: TextureSprite? = null
            if (editable) {
                icon = mySmallPencilIcon
            }
			myDetailsButton.setIcon(icon)
        }
    }

	override fun setPressed(pressed: Boolean) {
        // The guard stops repeated press states from triggering redundant refreshes.
        if (myIsPressed == pressed) {
            return
        }
        myIsPressed = pressed
        reflectPress()
    }

    fun update() {
        // Must run on the panel's thread and only after doInit has built the buttons.
        threadController.assertThread()
        val weather = myMomentModel.weather
        val info = myMomentModel.location.info
        var stationInfo: StationInfo?
        if (weather.source == "current") {
            stationInfo = info?.stationInfo
            if (stationInfo == null) {
                if (info != null) {
                    val serverInfo: ServerLocationInfo? = info.serverInfo
                    stationInfo = serverInfo?.stationInfo
                }
            }
        } else {
            stationInfo = null
        }
        // True only for a personal station with network available and no weather error; a station
        // is treated as out of order only in this case.
        val isPwsOnline = if(stationInfo != null && stationInfo.isPws()) {
            val context = SystemContext.geti()
            !(!context.isNetworkAvailable() || weather.getError() != null)
        } else {
            false
        }
        var error = weather.getError()
        if (error == null) {
            // Without a direct error, the original weather's error is used, which covers
            // substituted weather.
            error = weather.originalWeather.error
        }
        // Reload appears only when an error exists, no task is running, the network is up,
        // feedback is on and the error id is not "internetAccessLocked".
        val showReload = !(myIsWeatherTaskRunning || error == null || !SystemContext.geti().isNetworkAvailable() || !showWeatherErrorFeedback || error.getId() == "internetAccessLocked")
        myReloadButton.isVisible = showReload
        myHorizontalContainer.invalidateAll()
        currentError = error
        val defaultErrorText = "Update error"
        val errorText = if (error != null) {
            val text = error.getErrorMessage()
            // The error message is used as a localization key, falling back to "Update error" when
            // it is null.
            LocaleManager.get(text ?: "Update error")
        } else {
            null
        }
        val moment = myMomentModel.moment
        val isLive = moment.isLive()
        var isShown: Boolean
        val errorState: Int
        val expiredState: Int
        // States are tried in priority order: a running task, then the normal states (no weather,
        // expired, update time), and finally the error text. errorState and expiredState decide
        // the Change button and the extra details line.
        if (myIsWeatherTaskRunning) {
            val label = myLabelButton.getLabel()
            label.setText(LocaleManager.get("Updating weather") + "...")
            myLabelButton.setIcon(null)
            isShown = true
            errorState = 0
            expiredState = 0
        } else if (error == null || !showWeatherErrorFeedback || error.getId() == "internetAccessLocked" || !myNotificationTimer.isRunning()) {
            if (!weather.have) {
                var text = LocaleManager.get("No weather")
                val context = SystemContext.geti()
                if (!context.isNetworkAvailable()) {
                    text = LocaleManager.get("No connection")
                }
                val label = myLabelButton.getLabel()
                label.setText(text)
                isShown = true
                errorState = 0
                expiredState = 0
            } else if ((weather.isExpired || weather.isSubstituted && weather.originalWeather.expired) && showWeatherErrorFeedback && !isInternetLockEnabled) {
                val label = myLabelButton.getLabel()
                val expiredText = LocaleManager.get("Weather expired")
                val text = if (weather.isSubstituted) LocaleManager.get("Forecast displayed") else expiredText
                label.setText(if (isPwsOnline) LocaleManager.get("Station is out of order") else text)
                isShown = true
                errorState = 0
                expiredState = 1
            } else {
                if (!myNotificationTimer.isRunning()) {
                    // With the timer stopped there is nothing to report, so the panel hides,
                    // except in debug builds, where it stays while pressed.
                    isShown = if (Debug2.enabled) myIsPressed else false
                } else {
                    val label = myLabelButton.getLabel()
                    label.setText(WeatherUtil.formatUpdateTime(weather, isLive))
                    isShown = true
                }
                errorState = 0
                expiredState = 0
            }
        } else {
            val label = myLabelButton.getLabel()
            label.setText(LocaleManager.get(errorText ?: defaultErrorText))
            isShown = true
            errorState = 1
            expiredState = 0
        }
        myLabelButton.isVisible = true
        // Change shows only when the personal station is online and the state is an error or
        // expired.
        myChangeButton.isVisible = isPwsOnline && (errorState != 0 || expiredState != 0)
        // If nothing is to be shown and the panel is already hidden, the details and fade work is
        // skipped.
        if (!isShown && !isVisible) {
            return
        }
        // Details are hidden only while a task runs without error and the network is available.
        val showDetails = if(myIsWeatherTaskRunning && error == null) {
            !SystemContext.geti().isNetworkAvailable()
        } else {
            true
        }
        if (myDetailsButton.isVisible != showDetails) {
            myDetailsButton.isVisible = showDetails
            getContent().invalidate()
            invalidate()
        }
        if (showDetails) {
            var name: String?
            if (weather.source == "current" && stationInfo != null && stationInfo.getName() != null) {
                name = stationInfo.getName()
                if (name != null) {
                    val cleanId = stationInfo.getCleanId()
                    if (cleanId != null) {
                        name = "$cleanId - $name"
                    }
                    if (!stationInfo.isPws()) {
                        name = LocaleManager.get("Airport") + " " + name
                    }
                }
            } else {
                name = ""
            }
            if (stationInfo != null && expiredState != 0) {
                // In the expired state the update time is added on a second line under the station
                // name.
                name = name + "" + "\n" + WeatherUtil.formatUpdateTime(weather, isLive)
            }
            if (!SystemContext.geti().isNetworkAvailable() && weather.have) {
                // When offline but weather is present, "No connection" replaces the entire details
                // text.
                name = LocaleManager.get("No connection")
            }
            val label = myDetailsButton.requestLabel()
            label.setText(name)
            // An empty result hides the details button, e.g. for non-"current" sources while
            // online.
            myDetailsButton.isVisible = !TextUtils.isEmpty(name)
            myDetailsButton.invalidate()
            invalidate()
        }
        val hiddenAlpha = 0.0f
        if (isShown && !isVisible) {
            // Alpha is reset to zero on first appearance so setTargetAlpha fades the panel in from
            // fully transparent.
            alpha = 0.0f
        }
        setTargetAlpha(if (isShown) 1.0f else hiddenAlpha)
        invalidate()
        myLabelButton.invalidate()
        myHorizontalContainer.invalidate()
        validate()
    }

    companion object {
        /**
         * Delay in milliseconds passed to the notification timer along with a single repeat.
         */
        private val NOTIFICATION_DELAY: Long = 1000
        private val MANUAL_UPDATE_NOTIFICATION_DELAY: Long = 3000
        private fun createRootLayout(): FrameLayout2 {
            val layout = FrameLayout2()
            layout.setAlignment(5)
            return layout
        }
    }

    init {
        // The panel starts hidden and transparent; update fades it in once there is something to
        // show.
        name = "weatherStatePanel"
        isVisible = false
        alpha = 0.0f
        onReloadAction = WeatherStatePanelOnReloadActionClosure(this)
        onMomentModelChange = object : Listener<Event> {
            override fun onEvent(e: Event?) {
                val delta = (e as ValueEvent).value as MomentModelDelta
                // Only deltas that mark all fields or weather as changed trigger a refresh; other
                // model changes are ignored.
                if (delta.all || delta.weather) {
                    this@WeatherStatePanel.update()
                }
            }
        }
        onWeatherTaskLaunch = WeatherStatePanelOnWeatherTaskLaunchClosure(this)
        onWeatherTaskFinish = WeatherStatePanelOnWeatherTaskFinishClosure(this)
        onWeatherTaskProgress = WeatherStatePanelOnWeatherTaskProgressClosure()
        tickNotification = object : Listener<Event> {
            override fun onEvent(e: Event?) {
                this@WeatherStatePanel.update()
            }
        }
        handleMotion = object : Listener<Event> {
            override fun onEvent(e: Event?) {
                var event: RsMotionEvent =  e as RsMotionEvent
                // Every motion event reaching the panel is marked consumed; down, move and up are
                // routed to the touch handlers, and other kinds are ignored.
                event.consumed = true
                if (event.isDown()) {
                    this@WeatherStatePanel.onTouchBegan(event)
                    return
                } else if (event.isMove()) {
                    this@WeatherStatePanel.onTouchMove()
                    return
                } else if (event.isUp()) {
                    this@WeatherStatePanel.onTouchEnd(event)
                    return
                } else {
                    return
                }
            }
        }
    }
}
