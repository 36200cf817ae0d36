/*
 * Lays out the phone HUD over the landscape stage and keeps it in step with option changes.
 * createLayout builds the controllers once and puts the first views in the hud. doLayout then
 * places every element from the top down: it stacks the header, forecast panel and time bar with a
 * running y, puts the inspector folder below them, and fills a left and a right column under it.
 * contentBottom tracks the lowest HUD content; it sizes the hud and anchors the views below it.
 * Option changes call refreshHud and invalidate, and doBeforeChildrenDispose disposes the
 * controllers and unhooks the listeners before the children are disposed.
 */
package app.phone.screen

import app.core.DebugLog
import app.core.DisplayInfo
import app.core.SystemContext
import app.render.TextureSprite
import app.landscape2.Engine
import app.main.AppController
import rs.lib.gl.control.UiControl
import app.stage.screen.AlarmPromptController
import app.stage.screen.DescriptionBanner
import app.stage.screen.ForecastPanelController
import app.stage.screen.HeaderController
import app.stage.screen.Hud
import app.stage.screen.InfoFlowController
import app.stage.screen.LiveButtonController
import app.stage.screen.PrecipitationChanceController
import app.stage.screen.RefreshSwitchController
import app.stage.screen.RestoreLandscapeViewButtonController
import app.stage.screen.StageScreen
import app.stage.screen.TimeBarController
import app.stage.screen.TimeIndicatorController
import app.view.InspectorMorpher
import kotlin.math.floor
import rs.lib.gl.control.Button2
import rs.lib.mp.MpRunnable
import rs.lib.mp.display.DisplayObjectContainer
import rs.lib.mp.event.Event
import rs.lib.mp.event.Listener
import rs.lib.mp.locale.LocaleManager
import yo.activity.MainFragment
import yo.host.options.GeneralOptions
import yo.host.options.LocationIdStore
import yo.host.options.UiOptions
import yo.lib.gl.ui.TemperatureIndicator
import yo.lib.gl.ui.inspector.InspectorFolder
import yo.lib.gl.ui.inspector.phone.PhoneInspector
import yo.lib.model.repository.Options

class AppPhoneScreen(app: AppController) : StageScreen(app) {
    /**
     * Created on first need in doLayout, only in landscape with role not 2 and offsetY 0. After
     * that it is kept and only hidden, never removed from the hud.
     */
    private var menuButton: Button2? = null
    private lateinit var overlayContainer: DisplayObjectContainer
    /**
     * Holds the view from alarmPromptController.buildView, made the first time showAlarm is true.
     * It is never removed again, only shown or hidden.
     */
    private var alarmController: UiControl? = null
    /**
     * Added to the status banner's onResize so that a size change in the banner triggers a new
     * layout. It is removed again in doBeforeChildrenDispose.
     */
    private val myResizeHandler = object : Listener<Event> {
        override fun onEvent(e: Event) = invalidate()
    }

    override fun createLayout() {
        // yostage is added before hud, so hud comes after it in this container's child list.
        addChild(yostage)
        hud = Hud(this)
        hud.name = "hud"
        addChild(hud)
        headerController = HeaderController(app)
        forecastPanelController = ForecastPanelController(app)
        timeBarController = TimeBarController(app)
        timeIndicatorController = TimeIndicatorController(this)
        inspectorFolderController = InspectorMorpher(this)
        infoFlowController = InfoFlowController(this)
        liveButtonController = LiveButtonController(this)
        precipitationChanceController = PrecipitationChanceController(this)
        restoreLandscapeViewButtonController = RestoreLandscapeViewButtonController(this)
        refreshSwitchController = RefreshSwitchController(this)
        alarmPromptController = AlarmPromptController(this)
        // timeBarContainer goes into the hud first; doLayout later inserts the inspector folder at
        // its index.
        timeBarContainer = DisplayObjectContainer()
        hud.addChild(timeBarContainer)
        hud.addChild(headerController.getOrCreateHeader())
        hud.addChild(forecastPanelController.getOrCreatePanel())
        hud.addChild(timeBarController.getOrCreateTimeBar())
        hud.addChild(timeIndicatorController.ensureIndicator())
        val isHudHidden = !UiOptions.isHudVisible()
        // Cell 1 is chosen when the HUD option is off and cell 0 when it is on.
        hud.swipeController.currentCell = if (isHudHidden) 1 else 0
        // Deferred to the main thread; the isDisposed check skips the work if the screen was
        // disposed before the task ran. The listener is removed on the same dispatcher in
        // doBeforeChildrenDispose.
        SystemContext.instance.mainThreadDispatcher.post {
            if (isDisposed) return@post
            refreshHud()
            Options.read.onChange.add(myHudRefreshListener)
        }
    }

    override fun doBeforeChildrenDispose() {
        headerController.disposeControllers()
        forecastPanelController.disposePanel()
        timeBarController.dispose()
        timeIndicatorController.dispose()
        inspectorFolderController.dispose()
        infoFlowController.disposePanels()
        precipitationChanceController.dispose()
        restoreLandscapeViewButtonController.dispose()
        refreshSwitchController.dispose()
        // statusController stays null if the banner was never shown, so it is only unhooked and
        // disposed if it exists.
        statusController?.let {
            it.onResize.remove(myResizeHandler)
            it.dispose()
        }
        SystemContext.instance.mainThreadDispatcher.post { Options.read.onChange.remove(myHudRefreshListener) }
        // Only the click listener is removed and the reference dropped; the button itself is a hud
        // child and goes away with the children.
        menuButton?.let {
            it.onClick.remove(menuListener)
            menuButton = null
        }
        // The base call comes last, so the controllers are disposed before the children they
        // built.
        super.doBeforeChildrenDispose()
    }

    override fun doLayout() {
        val rtl = LocaleManager.isRtl
        val stageView = app.stageHolder
        val stage = checkNotNull(stageView.sceneRoot)
        val model = app.model
        val hudVisible = UiOptions.isHudVisible()
        val inputHandler = stage.inputHandler
        val scale = inputHandler.scale
        val screenWidth = this.width
        val screenHeight = this.height
        // With a NaN or zero size nothing is positioned; the method logs and waits for a later
        // layout with a real size.
        if (screenWidth.isNaN() || screenHeight.isNaN() || screenWidth == 0.toFloat() || screenHeight == 0.toFloat()) {
            DebugLog.logSevere("AppPhoneScreen.doLayout(), width=$screenWidth, height=$screenHeight")
            return
        }
        // Spacing scales with the input handler; at scale 2, gap is 8 and margin is 4.
        val gap = 4 * scale
        val margin = 2 * scale
        phase = margin
        val darkGlass = this.darkGlass
        if (darkGlass.parent != null) {
            darkGlass.setSize(this.width, this.height)
        }
        // Running cursor down the top stack: each element that is shown is placed at floor(hudY),
        // and its height is added.
        var hudY = 0f
        val header = headerController.getOrCreateHeader()
        // The header needs portrait, its option turned on and offsetY not 2. Its height is
        // 56*scale floored, for example 84 at scale 1.5.
        val showHeader = stage.isPortrait && UiOptions.isElementVisible("header") && offsetY != 2
        header?.isVisible = showHeader
        if (showHeader) {
            header.x = 0f
            header.y = floor(hudY.toDouble()).toFloat()
            header.setSize(screenWidth, floor(56.0 * scale).toFloat())
            hudY += header.height
        }

        val forecastPanel = this.forecastPanelController.getOrCreatePanel()
        val showForecastPanel = UiOptions.isElementVisible("forecastPanel") && offsetY != 2
        forecastPanel?.isVisible = showForecastPanel

        if (showForecastPanel) {
            val forecastPanelView = forecastPanelController.getForecastPanel()
            forecastPanelView.setRoundTop(stage.isPortrait)
            forecastPanel.setWidth(screenWidth)
            // validate comes before height is read, so hudY advances by the current height.
            forecastPanel.validate()
            forecastPanel.x = 0f
            forecastPanel.y = floor(hudY.toDouble()).toFloat()
            hudY += forecastPanel.height
        }

        val timeBar = this.timeBarController.getTimeBar()
        // Like the header, the time bar is shown only in portrait.
        val showTimeBar = UiOptions.isElementVisible("timeBar") &&
                stage.isPortrait && offsetY != 2
        timeBar?.isVisible = showTimeBar

        if (showTimeBar) {
            timeBar.setWidth(screenWidth)
            timeBar.validate()
            timeBar.x = 0f
            timeBar.y = floor(hudY.toDouble()).toFloat()
            hudY += timeBar.height
        }
        // When offsetY is 2, every element above is hidden and hudY is set to screenHeight minus
        // screenWidth; for example, 800x480 gives 320.
        if (offsetY == 2) {
            hudY = screenHeight - screenWidth
        }
        // Taken before the folder can move hudY; used below for the swipe zone.
        val inspectorY = hudY.toInt()

        var inspectorFolder = this.inspectorFolderController.folder
        // The folder is built on the first layout and inserted at timeBarContainer's index, so it
        // comes just before that container in the hud's child order.
        if (inspectorFolder == null) {
            val inspector = PhoneInspector(model.momentModel)
            val temperatureIndicator = TemperatureIndicator(model.momentModel)
            inspectorFolder = this.inspectorFolderController.attach(inspector, temperatureIndicator) as InspectorFolder
            val timeBarIndex = hud.children.indexOf(this.timeBarContainer)

            hud.addChildAt(inspectorFolder, timeBarIndex)
        }

        if (myWasResized) {
            inspectorFolder.wasRotated()
        }
        inspectorFolder.isVisible = true
        // Interactive when the HUD is hidden or the screen is portrait, and never while offsetY is
        // 2.
        inspectorFolder.isInteractive = (!hudVisible || stage.isPortrait) && offsetY != 2
        val inspector = inspectorFolder.fullView
        inspector.setCrumbBarVisible(offsetY != 2)
        inspector.apply()

        // Expandable only in portrait with the HUD visible and offsetY 0.
        val showInspectorIndicator =
            (stage.isPortrait && hudVisible) && offsetY == 0
        val temperatureIndicator = this.inspectorFolderController.temperatureIndicator
        temperatureIndicator.setExpandable(showInspectorIndicator)
        temperatureIndicator.validate()

        inspectorFolder.setWidth(screenWidth)
        inspectorFolder.setStageHorizontalMargin(margin.toInt())
        inspectorFolder.validate()

        inspectorFolder.x = 0f
        // The folder sits one gap below the stack. Only when it is open does hudY move to its
        // bottom, which is where the live button is placed.
        val folderY = hudY + gap
        inspectorFolder.y = folderY
        val folderBottom = inspectorFolder.y + inspectorFolder.height
        if (inspectorFolder.isOpen()) {
            hudY = folderBottom
        }
        // Debug builds move the swipe zone further down; for example, inspectorY 300 in portrait
        // at scale 2 gives 300 + 300 = 600.
        val swipeZoneY = if (DebugLog.isDebugBuild) inspectorY + ((if (stage.isPortrait) 150 else 120) * scale).toInt() else inspectorY
        hud.setOffset(swipeZoneY.toFloat())

        // Both column bottoms start at the folder bottom; the right column starts one gap lower.
        var indicatorBottom = folderBottom.toInt()
        var contentBottom = indicatorBottom.toFloat()
        var rightColumnY = (folderBottom + gap).toInt()
        val indicatorView = timeIndicatorController.ensureIndicator()
        indicatorView.isVisible = true
        indicatorView.validate()
        // With the folder closed, the indicator shows below folderY, and contentBottom grows if
        // the indicator reaches lower than the folder.
        if (!inspectorFolder.isOpen()) {
            indicatorBottom = (indicatorView.height + folderY).toInt()
            val bottom = indicatorBottom.toFloat()
            if (bottom > contentBottom) contentBottom = bottom
        }
        val indicatorX: Float
        var leftColumnY: Int
        if (hudVisible && inspectorFolder.isOpen()) {
            // The time indicator is moved off screen while the open inspector covers it
            indicatorX = -indicatorView.width - 30 * scale
            leftColumnY = rightColumnY
        } else {
            // In RTL the left column starts at the larger of rightColumnY and indicatorBottom +
            // gap; otherwise it always starts under the indicator. For example, with rightColumnY
            // 400, indicatorBottom 350 and gap 8, RTL gives 400 and LTR gives 358.
            leftColumnY = if (rtl) rightColumnY.coerceAtLeast((indicatorBottom + gap).toInt()) else (indicatorBottom + gap).toInt()
            indicatorX = margin
        }
        indicatorView.x = indicatorX.toInt().toFloat()
        indicatorView.y = folderY.toInt().toFloat()

        // The menu button appears only in landscape, for a role other than 2, and with offsetY 0.
        val menuVisible =
            (!stage.isPortrait && app.role != 2 && offsetY == 0)

        var button = menuButton
        if (menuVisible) {
            if (button == null) {
                button = Button2()
                val atlas = Engine.getInstance().atlas
                button.onClick.add(this.menuListener)
                hud.addChild(button)
                val region = atlas.getRegion("ic_more_vert_white_24dp")
                button.setPendingContent(TextureSprite(region))
                button.setPaddingLeft(gap)
                button.setPaddingRight(gap)
                menuButton = button
            }
            button.validate()
            val top = rightColumnY + gap
            // contentBottom becomes at least the button top and indicatorBottom, truncated to a
            // whole number, and never drops below its old value.
            contentBottom = top.coerceAtLeast(indicatorBottom.toFloat()).toInt().toFloat().coerceAtLeast(contentBottom)
            // The right column continues one gap below the button.
            rightColumnY = (button.height + top + gap).toInt()
            button.x = (screenWidth - margin - button.width).toInt().toFloat()
            button.y = top.toInt().toFloat()
        }
        button?.isVisible = menuVisible

        // The live button is reused or created, and added to the hud once.
        val liveButton = liveButtonController.getButton() ?: liveButtonController.createButton()
        if (liveButton.parent == null) hud.addChild(liveButton)
        val centerX = screenWidth / 2
        liveButton.validate()
        // The shown x centres the button and the hidden x puts it just past the left edge; for
        // width 480 and a 100-wide button that is 190 and -100.
        liveButtonController.setShownX((centerX - liveButton.width / 2).toInt())
        liveButtonController.setHiddenX((-liveButton.width).toInt())
        liveButtonController.refreshVisibility()
        // hudY is the folder bottom when the folder is open; otherwise it is the top of the stack,
        // one gap above the folder.
        liveButton.y = hudY

        // The alarm prompt needs offsetY 2 and a moment that is not night.
        val showAlarm = offsetY == 2 && !model.momentModel.isNight()
        if (showAlarm && this.alarmController == null) {
            val alarm = alarmPromptController.buildView()
            hud.addChild(alarm)
            this.alarmController = alarm
        }
        val alarmController = this.alarmController
        if (alarmController != null) {
            alarmController.isVisible = showAlarm
            if (showAlarm) {
                val alarmPromptX = floor(margin.toDouble()).toFloat()
                // Placed one gap under contentBottom; contentBottom then grows to include the
                // prompt.
                val alarmPromptY = floor(contentBottom.toDouble() + gap.toDouble()).toFloat()
                alarmController.validate()
                alarmController.x = floor(alarmPromptX.toDouble()).toFloat()
                alarmController.y = alarmPromptY
                contentBottom = alarmPromptY + alarmController.height
                alarmController.apply()
            }
        }

        // The banner is shown when offsetY is 2 or in landscape. Its isInteractive and size limits
        // are set only once, when it is made.
        val showStatus = offsetY == 2 || !stage.isPortrait
        if (showStatus && this.statusController == null) {
            val controller = DescriptionBanner(app)
            controller.setMinWidth(20 * scale)
            controller.setHeight(32 * scale)
            controller.isInteractive = offsetY == 0
            controller.onResize.add(myResizeHandler)

            hud.addChild(controller)
            this.statusController = controller
        }
        val controller = this.statusController
        if (controller != null) {
            controller.isVisible = showStatus
            if (showStatus) {
                val banner = checkNotNull(this.statusController)
                val txt = banner.txt
                val behavior = checkNotNull(inputHandler.behavior)
                // The font is taken again from the input behavior on each layout.
                txt.setStyle(behavior.getFontSpec())

                var x = floor(margin.toDouble()).toFloat()
                var y = floor(contentBottom.toDouble() + gap.toDouble()).toFloat()
                // In landscape the banner sits to the right of the time indicator, level with its
                // top, and not under the content.
                if (!stage.isPortrait) {
                    val timeIndicatorView = timeIndicatorController.ensureIndicator()
                    x = timeIndicatorView.x + timeIndicatorView.width + margin
                    y = timeIndicatorView.y
                }

                controller.validate()
                controller.x = floor(x.toDouble()).toFloat()
                controller.y = y
                banner.setTargetY(y)
                // In portrait the left column continues below the banner; in landscape it keeps
                // its old value.
                leftColumnY = if (stage.isPortrait) (y + controller.height).toInt() else leftColumnY

                controller.apply()
            }
        }

        val leftX = floor(margin.toDouble()).toFloat()

        val precipitationView = precipitationChanceController.view
        if (precipitationView.parent == null) {
            hud.addChild(precipitationView)
        }
        precipitationView.validate()
        // The view slides between its shown position and a hidden one outside the screen edge
        precipitationView.x = (if (rtl) (this.width - precipitationView.width - margin).toInt() else leftX.toInt()).toFloat()
        precipitationChanceController.refresh()
        val precipitationY = leftColumnY.toFloat()
        precipitationView.y = precipitationY.toInt().toFloat()
        // The bottom includes one gap and is used again below as the lowest y of the footer panel.
        val precipitationBottom = (precipitationView.height + precipitationY + gap).toInt().toFloat()
        if (precipitationBottom > contentBottom) contentBottom = precipitationBottom

        val restoreView = restoreLandscapeViewButtonController.getButton()
        // The restore button takes the next slot in the right column, on the left edge in RTL. It
        // is laid out only while visible.
        if (restoreView.isVisible) {
            if (restoreView.parent == null) {
                hud.addChild(restoreView)
            }
            restoreView.validate()
            restoreView.x = if (rtl) leftX.toInt().toFloat() else (this.width - restoreView.width - margin).toInt().toFloat()
            val restoreY = rightColumnY.toFloat()
            restoreView.y = restoreY
            rightColumnY = (restoreY + restoreView.height + gap).toInt()
            val bottom = rightColumnY.toFloat()
            if (bottom > contentBottom) contentBottom = bottom
        }

        val refreshSwitch = this.refreshSwitchController.view
        if (refreshSwitch.isVisible) {
            if (refreshSwitch.parent == null) {
                hud.addChild(refreshSwitch)
            }
            refreshSwitch.validate()
            // The switch's x goes through setOffsets, together with the column y, and not by
            // setting x directly.
            refreshSwitchController.setOffsets((if (!rtl) this.width - refreshSwitch.width - margin else leftX), rightColumnY.toFloat())
            val refreshY = rightColumnY.toFloat()
            refreshSwitch.y = refreshY
            rightColumnY = (refreshY + refreshSwitch.height + gap).toInt()
            val bottom = rightColumnY.toFloat()
            if (bottom > contentBottom) contentBottom = bottom
        }

        // The debug panel spans the full width from the current right column y.
        val eventBox = debugPanelController.getDebugPanel()
        if (eventBox != null && eventBox.isVisible) {
            eventBox.x = 0f
            eventBox.y = rightColumnY.toFloat()
            eventBox.setWidth(this.width)
            val bottom = (rightColumnY + (eventBox.height + gap).toInt()).toFloat()
            if (bottom > contentBottom) contentBottom = bottom
        }

        var infoFlowBottomY: Float

        val infoFlowMonitor = infoFlowController.infoFlowContainer
        if (infoFlowMonitor != null) {
            if (infoFlowMonitor.parent == null) {
                hud.addChild(infoFlowMonitor)
            }
            // The info flow panels start at contentBottom; infoFlowBottomY is where they end.
            infoFlowController.layoutPanels(contentBottom)
            infoFlowBottomY = infoFlowMonitor.height + contentBottom
        } else {
            infoFlowBottomY = contentBottom
        }

        val nanoMonitorView = parallaxPanelController.getPanel()
        if (nanoMonitorView != null && nanoMonitorView.isVisible) {
            nanoMonitorView.x = 0f
            // The parallax panel sits 12*scale below the info flow, and the cursor moves past it.
            nanoMonitorView.y = scale * 12 + infoFlowBottomY
            infoFlowBottomY += nanoMonitorView.height + gap
        }

        // The hud height is contentBottom, so the info flow, footer and story box lie outside the
        // hud's size.
        hud.setSize(this.width, contentBottom)

        val showWeather = stage.isPortrait && !GeneralOptions.isImmersiveMode() &&
                !LocationIdStore.isCopyrightBarSuppressed() && !DebugLog.isWebBuild && !DebugLog.isTestBuild

        var copyrightBarY = 0f
        val copyrightBar = this.copyrightBar
        if (copyrightBar.parent == null) {
            // The height is set once, when the bar is first added to the screen.
            copyrightBar.setHeight(22 * scale)
            addChild(copyrightBar)
        }
        // Visibility also needs offsetY 0, but the bar is laid out and its height is reserved
        // whenever showWeather is true.
        copyrightBar.isVisible = showWeather && offsetY == 0
        if (showWeather) {
            copyrightBar.setWidth(screenWidth)
            copyrightBar.validate()
            copyrightBar.x = 0f
            copyrightBar.y = floor(screenHeight.toDouble() - copyrightBar.height.toDouble()).toFloat()
            copyrightBarY += copyrightBar.height
        }

        val showFooter = LocationIdStore.isFooterVisible()
        val footerPanel = this.nanoMonitor
        if (showFooter && footerPanel.parent == null) {
            addChild(footerPanel)
        }
        footerPanel.isVisible = showFooter
        if (showFooter) {
            footerPanel.validate()
            // The footer panel goes at the lower of the precipitation bottom and mid-screen; for
            // height 800 and a precipitation bottom of 300 that is 400. This value replaces
            // infoFlowBottomY for the views below.
            infoFlowBottomY = maxOf(precipitationBottom, screenHeight / 2.0f)
            footerPanel.y = infoFlowBottomY
        }

        // An invisible prompt is taken out of its parent. A visible one is added to the screen and
        // centred horizontally.
        val footer = alarmPromptController.getView()
        if (footer != null) {
            if (!footer.isVisible) {
                footer.parent?.removeChild(footer)
            } else {
                if (footer.parent == null) {
                    addChild(footer)
                }
                if (footer.isVisible) {
                    footer.validate()
                    val footerX = (centerX - footer.width / 2).toInt().toFloat()
                    // A quarter of the free space under infoFlowBottomY, at least one gap. For
                    // example, 800 high, bar 22, infoFlowBottomY 400 and prompt 100 give 69.5 +
                    // 400, which is 469; the minimum is 408.
                    var footerY = (screenHeight - copyrightBarY - infoFlowBottomY - footer.height) * 1 / 4.0f + infoFlowBottomY
                    val minY = infoFlowBottomY + gap
                    if (footerY <= minY) footerY = minY
                    footer.x = footerX
                    footer.y = footerY.toInt().toFloat()
                }
            }
        }

        val bottomOffset = 0f
        val bottomLayoutY = bottomOffset + screenHeight - copyrightBarY

        // The story box is hidden on tablets in landscape and needs the fun option. start() runs
        // only when the box is first added.
        val showStoryBox =
            !(DisplayInfo.isTablet && !stage.isPortrait) && GeneralOptions.isFunEnabled()
        val eventBoxView = this.eventBox
        if (showStoryBox && eventBoxView.parent == null) {
            addChild(eventBoxView)
            this.eventBox.start()
        }
        eventBoxView.isVisible = showStoryBox
        if (showStoryBox) {
            eventBoxView.validate()
            eventBoxView.y = bottomLayoutY - eventBoxView.height
        }

        val yostage = stageView.sceneView.yostage
        val stageModel = yostage.stageModel
        // In portrait the stage model's top is 200*scale down; in landscape it is 0.
        val topY = if (stage.isPortrait) 200 * scale else 0f
        stageModel.setScreenTopY(topY)

        yostage.setHudDisclosureY((273 * scale).toInt())

        yostage.setBounds(
            0f + bottomOffset,
            (if (offsetY != 0) copyrightBarY + 0f else 0f) + bottomOffset,
            this.width - 0,
            (screenHeight - 0f - copyrightBarY).toInt() - bottomOffset * 2
        )
        yostage.apply()
        // The game, if present, always covers the whole screen.
        game?.setBounds(0f, 0f, screenWidth, screenHeight)
    }

    /**
     * On an option change the swipe state is refreshed, and a new layout is posted through
     * threadController.
     */
    private val myHudRefreshListener = object : Listener<Event> {
        override fun onEvent(e: Event?) {
            if (isDisposed) return
            refreshHud()
            threadController.post(object : MpRunnable {
                override fun run() {
                    invalidate()
                }
            })
        }
    }

    private val menuListener = ShowMainMenuListener(app)

    /**
     * Shows the overflow menu on the main thread; app.fragment must be a MainFragment, otherwise
     * the cast throws.
     */
    private class ShowMainMenuListener(private val app: AppController) : Listener<Event> {
        override fun onEvent(e: Event?) {
            SystemContext.instance.mainThreadDispatcher.post {
                (app.fragment as MainFragment).overflowMenuController.showMenu()
            }
        }
    }

    /**
     * The tutorial option is read on the calling thread, and the hud is updated in a posted task
     * that does nothing once the screen is disposed.
     */
    private fun refreshHud() {
        val isSwipeEnabled = GeneralOptions.isTutorialComplete()
        threadController.post(object : MpRunnable {
            override fun run() {
                if (isDisposed) return
                hud.setActive(isSwipeEnabled)
            }
        })
    }
}
