/*
 * Builds and lays out the tablet TV screen, with the landscape stage at the back and a hud of
 * views above it. createLayout runs first: it creates the controllers and the button row, wires
 * the button listeners and subscribes to option changes. doLayout then stacks the views from the
 * top down. It carries a running y so each view sits below the one before, then sizes the hud to
 * the left column. Option changes and status banner resizes call invalidate. setPhase slides the
 * button row between hidden and shown x positions that doLayout last computed.
 */
package yo.tv.tablet

import app.main.AppController
import app.stage.screen.HeaderController
import app.stage.screen.DescriptionBanner
import app.stage.screen.ForecastPanelController
import app.stage.screen.Hud as HudContainer
import app.stage.screen.InfoFlowController
import app.stage.screen.LiveButtonController
import app.stage.screen.PrecipitationChanceController
import app.stage.screen.StageScreen
import app.stage.screen.TimeBarController
import app.stage.screen.TimeIndicatorController
import app.landscape2.Engine
import app.view.InspectorMorpher
import app.core.DebugLog
import app.core.DisplayInfo
import app.core.SystemContext
import app.render.TextureSprite
import kotlin.math.floor
import kotlin.math.max
import rs.lib.gl.display.DisplayUtil
import rs.lib.gl.sprite.TextureAtlas
import rs.lib.gl.control.Button2
import rs.lib.gl.control.LayoutContainer as RsFlowContainer
import rs.lib.gl.swipe.layout.LinearCellLayout
import rs.lib.core.Debug2
import rs.lib.core.GlRunnable
import rs.lib.mp.display.DisplayObjectContainer
import rs.lib.mp.display.Point2
import rs.lib.mp.display.Stage
import rs.lib.mp.event.Event
import rs.lib.mp.event.Listener
import rs.lib.mp.locale.LocaleManager
import yo.activity.MenuDialogFactory
import yo.host.Host
import yo.host.migration2.HostConfig
import yo.host.options.InspectorOptions
import yo.host.options.LocationIdStore
import yo.host.options.UiOptions
import yo.lib.gl.ui.TemperatureIndicator
import yo.lib.gl.ui.inspector.classic.ClassicInspector
import yo.lib.model.repository.Options
import yo.tv.TvFragment

class AppTabletScreenController(app: AppController) : StageScreen(app) {
    /**
     * margin and gap are 8 dpi-scaled pixels. sideMargin and topMargin take the larger of those
     * and the padding, truncated to Int.
     */
    private var margin = 0f
    private var gap = 0f
    private var sideMargin = 0
    private var topMargin = 0
    /**
     * Holds 2.5% of the display width and height. y also serves as the event box's distance from
     * the bottom edge.
     */
    private val padding = Point2(0f, 0f)
    /**
     * Assigned in createLayout, so doLayout and setPhase must not run before it.
     */
    private lateinit var tvButtons: DisplayObjectContainer
    /**
     * The negated width of the button row, which places it fully past the left edge. Recomputed on
     * each doLayout.
     */
    private var buttonsHiddenX = 0f
    private var buttonsVisibleX = 0f

    /**
     * Assigned in init. Rather than calling invalidate on the thread that raised the option
     * change, it queues the call through threadController.
     */
    private val invalidateListener: Listener<Event>

    private val reloadListener: Listener<Event> = ReloadListener(app)

    private val settingsListener: Listener<Event> = SettingsListener(app)

    /**
     * Registered on the status banner's onResize when the banner is created. It is removed before
     * the banner is disposed.
     */
    private val resizeHandler = object : Listener<Event> {
        override fun onEvent(e: Event?) = invalidate()
    }

    private val moreListener: Listener<Event> = object : Listener<Event> {
        override fun onEvent(e: Event?) {
            // The first tap creates the MenuDialogFactory through activityLazy, and later taps
            // reuse it.
            SystemContext.instance.mainThreadDispatcher.post { activity.createMenuDialog().show() }
        }
    }

    private val locationListener: Listener<Event> = LocationListener2(app)

    /**
     * Nothing is built until activity is first read.
     */
    private val activityLazy = lazy(ActivityInitializer(app))
    private val activity: MenuDialogFactory by activityLazy

    init {
        invalidateListener = object : Listener<Event> {
            override fun onEvent(e: Event?) {
                threadController.queueEvent(object : GlRunnable {
                    override fun run() {
                        invalidate()
                    }
                })
            }
        }
    }

    override fun createLayout() {
        val yostage = yostage
        val stage: Stage = checkNotNull(stage)
        // yostage is added before the hud, so the hud comes after it in this screen's children.
        addChild(yostage)
        yostage.isVisible = true

        hud = HudContainer(this)
        val hud = hud
        hud.name = "hud"
        hud.isInteractive = true
        addChild(hud)

        // Every fixed size below is multiplied by this scale.
        val ls = stage.inputHandler.dpiScale

        // For a 1920x1080 display this gives a padding of 48 by 27.
        padding.x = DisplayInfo.getDisplayWidth() * 0.025f
        padding.y = DisplayInfo.getDisplayHeight() * 0.025f

        // With ls = 2, margin and gap are 16, so sideMargin = max(16, 48) = 48 and topMargin =
        // max(16, 27) = 27.
        margin = 8 * ls
        gap = 8 * ls
        sideMargin = margin.coerceAtLeast(padding.x).toInt()
        topMargin = gap.coerceAtLeast(padding.y).toInt()
        timeBarController = TimeBarController(app)
        val timeIndicatorController = TimeIndicatorController(this)
        this.timeIndicatorController = timeIndicatorController
        headerController = HeaderController(app)
        infoFlowController = InfoFlowController(this)
        liveButtonController = LiveButtonController(this)
        precipitationChanceController = PrecipitationChanceController(this)
        inspectorFolderController = InspectorMorpher(this)
        // doLayout later inserts the inspector folder at this container's index, placing it just
        // before the container in the hud's children.
        timeBarContainer = DisplayObjectContainer()
        hud.addChild(timeBarContainer)
        val timeBar = timeBarController.getOrCreateTimeBar()
        hud.addChild(timeBar)

        forecastPanelController = ForecastPanelController(app)
        val forecastPanelController = forecastPanelController
        val forecastPanel = forecastPanelController.getOrCreatePanel()
        hud.addChild(forecastPanel)
        val forecastPanelView = forecastPanelController.forecastPanel
        // The forecast panel is tied to the same time bar the hud shows. It keeps a fixed width
        // with no side margin or side fields.
        forecastPanelView.setTimeBar(timeBarController.timeBar)
        forecastPanelView.isFixedWidth = true
        forecastPanelView.topMargin = (10 * ls).toInt()
        forecastPanelView.sideMargin = 0
        forecastPanelView.showSideFields = false

        // Buttons are spaced by margin. doLayout casts tvButtons back to the container type so it
        // can validate it before measuring.
        val layout = LinearCellLayout()
        layout.setGap(margin)
        val buttons: DisplayObjectContainer = RsFlowContainer(layout)
        tvButtons = buttons

        hud.addChild(buttons)

        var atlas: TextureAtlas = Engine.getInstance().atlas

        // The order of addChild calls sets the button order: location, reload, settings, then the
        // debug-only more button. When app.role is 2, each button is still added and wired but
        // made invisible.
        run {
            val button = Button2()
            button.name = "tv-button"
            button.init()
            val skin = TextureSprite(atlas.getTexture("landscape"))
            // Only the location icon gets an explicit white color.
            skin.color = 0xffffff
            button.setIcon(skin)
            button.hudReadConflict = hudReadConflict
            buttons.addChild(button)
            if (app.role == 2) {
                button.isVisible = false
            }
            button.onAction.add(locationListener)
        }

        run {
            val button = Button2()
            button.name = "tv-button"
            button.init()
            button.setIcon(TextureSprite(atlas.getTexture("reload")))
            button.hudReadConflict = hudReadConflict
            buttons.addChild(button)
            if (app.role == 2) {
                button.isVisible = false
            }
            button.onAction.add(reloadListener)
        }

        run {
            val button = Button2()
            button.name = "tv-button"
            button.init()
            button.setIcon(TextureSprite(atlas.getTexture("tv-settings")))
            button.hudReadConflict = hudReadConflict
            buttons.addChild(button)
            if (app.role == 2) {
                button.isVisible = false
            }
            button.onAction.add(settingsListener)
        }

        // The fourth button exists only when Debug2.isEnabled is true at layout creation.
        if (Debug2.isEnabled) {
            val button = Button2()
            button.name = "tv-button"
            button.init()
            button.setIcon(TextureSprite(atlas.getTexture("ic_more_vert_white_24dp")))
            button.hudReadConflict = hudReadConflict
            buttons.addChild(button)
            if (app.role == 2) {
                button.isVisible = false
            }
            button.onAction.add(moreListener)
        }

        val timeIndicator = timeIndicatorController.ensureIndicator()
        hud.addChild(timeIndicator)

        val expanded = UiOptions.isHudVisible()
        val swipeController = hud.swipeController
        // Swipe cell 0 is used when the hud is visible and cell 1 when it is hidden.
        swipeController.setCurrentCell(if (!expanded) 1 else 0)

        val dispatcher = SystemContext.instance.mainThreadDispatcher
        // Both this subscription and its removal in doBeforeChildrenDispose go through the main
        // thread dispatcher.
        dispatcher.execute { Options.read.onChange.add(invalidateListener) }
    }

    /**
     * Without a fixed home the location search opens; with one, the location list shows with the
     * selected location in view. Nothing happens without a root fragment.
     */
    fun openLocationPicker() {
        // app.fragment must be a TvFragment, or the cast throws.
        val rootFragment = (app.fragment as TvFragment).rootFragment
        if (rootFragment != null) {
            val locationIds = Host.geti().model.locationManager
            if (locationIds.fixedHomeId == null) {
                rootFragment.openSearch()
            } else {
                rootFragment.scrollToSelectedLocation()
            }
        }
    }

    override fun doBeforeChildrenDispose() {
        // The status banner is created lazily in doLayout, so it may not exist yet. Its resize
        // handler is detached before disposal and the field is cleared.
        val statusController = statusController
        if (statusController != null) {
            statusController.onResize.remove(resizeHandler)
            statusController.dispose()
            this.statusController = null
        }
        forecastPanelController.disposePanel()
        timeBarController.dispose()
        timeIndicatorController.dispose()
        inspectorFolderController.dispose()
        liveButtonController.dispose()
        precipitationChanceController.dispose()
        val dispatcher = SystemContext.instance.mainThreadDispatcher
        dispatcher.execute { Options.read.onChange.remove(invalidateListener) }
        // The base class disposes last, after every controller this screen created.
        super.doBeforeChildrenDispose()
    }

    override fun doLayout() {
        val rtl = LocaleManager.isRtl
        val stage: Stage = checkNotNull(stage)
        val ls = stage.inputHandler.dpiScale
        val model = app.model
        val hudExpanded = UiOptions.isHudVisible()
        val stageWidth = width
        val stageHeight = height

        // A zero-sized screen skips the whole layout and keeps the previous positions.
        if (stageWidth == 0f || stageHeight == 0f) {
            DebugLog.warning("AppTabletScreenController.afterPreload(), stage.width=" + stageWidth + ", stage.height=" + stageHeight)
            return
        }

        // y is the running bottom of the header rows, starting at topMargin.
        var y = topMargin.toFloat()
        run {
            val forecastPanelController = forecastPanelController
            val forecastPanel = forecastPanelController.getOrCreatePanel()
            val flag = UiOptions.isElementVisible("forecastPanel")
            forecastPanel.isVisible = flag
            // A hidden forecast panel adds no height, so the time bar moves up to topMargin.
            if (!flag) return@run

            forecastPanel.setRoundTop(false)
            // With ls = 2 on a 1920-wide stage: height 160, width 1920 - 96 = 1824, and
            // minCellWidth floor(228 + 20) = 248.
            forecastPanel.setHeight(floor(80.0 * ls).toFloat())
            forecastPanel.setWidth(stageWidth - sideMargin * 2)
            forecastPanel.minCellWidth = floor(114 * ls + 10 * ls)
            forecastPanel.validate()
            forecastPanel.x = sideMargin.toFloat()
            forecastPanel.y = floor(y)
            y += forecastPanel.height
        }

        run {
            val timeBarController = timeBarController
            val timeBar = timeBarController.timeBar

            val flag = UiOptions.isElementVisible("timeBar")
            timeBar.isVisible = flag

            // The time bar's side margin is set even when the bar is hidden.
            timeBarController.timeBar.sideMargin = sideMargin + 20 * ls

            if (flag) {
                timeBar.setWidth(stageWidth - sideMargin * 2)
                timeBar.validate()
                timeBar.x = sideMargin.toFloat()
                timeBar.y = floor(y)
                y += timeBar.height
            }
        }

        // The hud is told where the header ends, which is the sum of the visible forecast panel
        // and time bar heights.
        hud.setOffset(y)

        // A collapsed hud is moved up so that only the content below the header stays on screen
        var offsetY = 0f
        if (!hudExpanded) {
            // With y = 250 and ls = 2: floor(-250 - 1) = -251.
            offsetY = floor(-y - 0.5 * ls).toFloat()
            if (DebugLog.isDebugBuild) {
                offsetY -= 400 * ls
            }
        }

        hud.y = offsetY

        run {
            val inspectorFolderController = inspectorFolderController
            var inspectorFolder = inspectorFolderController.folder
            // The inspector folder is built once on the first layout and inserted before
            // timeBarContainer. Later layouts only resize and place it.
            if (inspectorFolder == null) {
                val inspectorView = ClassicInspector(model.momentModel)
                inspectorView.allowClip = HostConfig.enabledFlag
                inspectorView.setInteractive(true)
                val timeIndicator = TemperatureIndicator(model.momentModel)
                inspectorFolder = inspectorFolderController.attach(inspectorView, timeIndicator)
                val index = hud.children.indexOf(timeBarContainer)
                hud.addChildAt(inspectorFolder!!, index)
            }
            inspectorFolder!!.isVisible = true
            // The temperature indicator can expand only when the hud is visible and the inspector
            // option is off.
            val forExpanded = hudExpanded && !InspectorOptions.isVisible()
            inspectorFolderController.temperatureIndicator.setExpandable(forExpanded)
            inspectorFolder.setWidth(stageWidth)
            inspectorFolder.setStageHorizontalMargin(sideMargin)
            inspectorFolder.validate()
            inspectorFolder.x = 0f
            inspectorFolder.y = y + gap

            val bottomRowX = sideMargin.toFloat()
            val bottomRowY = floor(y.toDouble() + gap).toFloat()

            // The description banner is created once, 53 * ls tall with a minimum width of 225 *
            // ls. Its resizes trigger a relayout.
            if (statusController == null) {
                val statusController = DescriptionBanner(app)
                statusController.setHeight(53 * ls)
                statusController.setMinWidth(225 * ls)
                statusController.onResize.add(resizeHandler)
                hud.addChild(statusController)
                this.statusController = statusController
            }

            val statusController = checkNotNull(statusController)
            statusController.isVisible = true
            statusController.validate()
            statusController.x = floor(bottomRowX)
            statusController.setTargetY(bottomRowY)
            // With bottomRowY = 266, a banner height of 106 and a gap of 16, statusBottom is 266 +
            // 106 + 16 = 388.
            val statusBottom = bottomRowY + (statusController.height + gap)
            val bottomRowX2 = sideMargin.toFloat()

            val timeIndicator = timeIndicatorController.ensureIndicator()
            timeIndicator!!.isVisible = true
            timeIndicator.validate()
            timeIndicator.x = floor(bottomRowX2)
            timeIndicator.y = floor(statusBottom)
            val dataBottom = statusBottom + timeIndicator.height

            buttonsVisibleX = sideMargin.toFloat()
            (tvButtons as RsFlowContainer).validate()
            buttonsHiddenX = -DisplayUtil.getObjectWidth(tvButtons)
            // This places the row at its end position for the current option. setPhase
            // interpolates between the two positions afterwards.
            val buttonsX = if (hudExpanded) buttonsVisibleX else buttonsHiddenX
            val buttonsY = floor(gap.toDouble() + dataBottom).toFloat()
            tvButtons.x = floor(buttonsX)
            tvButtons.y = buttonsY

            val buttonsBottom = buttonsY + DisplayUtil.getObjectHeight(tvButtons)
            // The live button's y is truncated to Int.
            val liveButtonY = (buttonsBottom + gap).toInt()

            val right = sideMargin.toFloat()

            val liveButtonController = liveButtonController
            var liveButton = liveButtonController.button
            if (liveButton == null) {
                liveButton = liveButtonController.createButton()
                hud.addChild(liveButton)
            }
            liveButton!!.validate()

            // In RTL the button is shown at its right edge less margin and hidden at stageWidth.
            // Otherwise it is shown at sideMargin and hidden at minus its width. For example,
            // stageWidth 1920, width 300 and margin 16 give an RTL shown x of 1604.
            liveButtonController.setShownX(
                    if (rtl) (stageWidth - liveButton.width - margin).toInt() else right.toInt()
            )
            liveButtonController.setHiddenX((if (rtl) stageWidth else -liveButton.width).toInt())
            liveButtonController.refreshVisibility()

            liveButton.y = liveButtonY.toFloat()
            // bottom starts as the live button's bottom plus gap. The precipitation view, when
            // visible, moves it lower.
            var bottom = liveButtonY + floor(liveButton.height + gap).toInt()
            val precipitationY = bottom.toFloat()

            // contentHeight is the larger of the button row's bottom and the point below the live
            // button.
            var contentHeight = buttonsBottom
            val top = precipitationY

            if (top > contentHeight) {
                contentHeight = top
            }

            val precipitationChance = precipitationChanceController.view
            // view must be non-null here. It joins the hud only while visible and not yet
            // attached, and a hidden view leaves bottom unchanged.
            if (precipitationChance!!.isVisible) {
                if (precipitationChance.parent == null) {
                    hud.addChild(precipitationChance)
                }
                precipitationChance.validate()
                precipitationChance.x = floor((if (rtl) stageWidth - precipitationChance.width - margin else right))
                precipitationChance.y = precipitationY
                bottom = (precipitationY + precipitationChance.height + gap).toInt()
                if (bottom > contentHeight) contentHeight = bottom.toFloat()
            }
            // The info flow starts 20 * ls below the header, independent of the left column.
            var infoFlowY = y + 20 * ls

            val infoFlow = infoFlowController.infoFlowContainer
            if (infoFlow != null) {
                if (infoFlow.parent == null) {
                    hud.addChild(infoFlow)
                }
                infoFlowController.layoutPanels(infoFlowY)
            }

            // A visible debug panel sits at x 0, at the same y the info flow starts from.
            val debugPanel = debugPanelController.debugPanel
            if (debugPanel != null && debugPanel.isVisible) {
                debugPanel.x = 0f
                debugPanel.y = infoFlowY
                infoFlowY += debugPanel.height
            }

            // The hud's height covers only the left column down to contentHeight, not the info
            // flow.
            hud.setSize(stageWidth, contentHeight)
            val haveInfo = LocationIdStore.isNanoMonitorVisible()
            val nanoMonitor = nanoMonitor
            // The nano monitor is a child of the screen, not the hud, so changes to hud.y do not
            // move it.
            if (haveInfo && nanoMonitor.parent == null) {
                addChild(nanoMonitor)
            }
            nanoMonitor.isVisible = haveInfo
            if (haveInfo) {
                nanoMonitor.validate()
                // It sits below the content but no higher than mid-screen. With bottom 700, gap 16
                // and stageHeight 1080: max(716, 540) = 716.
                nanoMonitor.y = max(bottom + gap, stageHeight / 2)
            }

            val eventBox = eventBox
            // The event box is added and started only once. Later layouts just show and reposition
            // it.
            if (eventBox.parent == null) {
                addChild(eventBox)
                eventBox.start()
            }
            eventBox.isVisible = true
            eventBox.validate()
            eventBox.x = sideMargin.toFloat()
            // Its bottom is padding.y above the stage bottom: 1080 - height - 27.
            eventBox.y = 0 + stageHeight - 0 - eventBox.height - padding.y

            yostage.stageModel.setScreenTopY(100 * ls)
            // The stage bounds are one pixel shorter than the screen, truncated to whole pixels:
            // 1080 gives 1079.
            yostage.setBounds(0f, 0f, stageWidth, (stageHeight - 1).toInt().toFloat())
        }
    }

    override fun setPhase(f: Float) {
        super.setPhase(f)

        // f = 0 gives the hidden x and f = 1 the shown x. With -200 and 48, f = 0.5 gives -76.
        tvButtons.x = buttonsHiddenX + (buttonsVisibleX - buttonsHiddenX) * f
    }

}
