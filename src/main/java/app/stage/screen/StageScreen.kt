/*
 * StageScreen is an abstract display container over a YoStage that builds and holds the HUD
 * controllers and runs three animations: a fade on the dark overlay sprite, a slide of the hud's
 * y, and the inspector folder morph. initControllers must run once yostage is set: it attaches
 * touch handling, creates shared widgets, subscribes to landscape change and resize events, then
 * calls the subclass's createLayout before attaching the debug and parallax panels. Landscape
 * events feed updateHudConflict, which turns the default view's conflict level into a screen Y in
 * hudReadConflict. toggleInspectorFolder disables the panels and may start a morph that setPhase
 * drives until enableInteraction settles it and re-enables them.
 */
package app.stage.screen

import app.main.AppController
import app.view.FpsLabel
import app.view.HeroAnimation
import app.view.InspectorMorpher
import app.view.ParallaxDebugController as ParallaxPanelController
import app.view.LandscapeGestureHandler as StageTouchController
import app.home.social.WeatherTile
import app.hint.widget.HintPanel as EventBox
import app.ui.tool.Game
import app.ui.DebugPanelController

import app.core.DisplayInfo
import app.core.SystemContext
import app.render.BitmapSprite

import yo.activity.MainFragment
import yo.host.options.InspectorOptions

import rs.lib.animator.AnimationEvent
import rs.lib.animator.AnimationListener
import rs.lib.animator.Animator2 as ObjectAnimator
import rs.lib.gl.display.DisplayUtil
import rs.lib.gl.display.SizedObject
import rs.lib.gl.control.HudConflictModel
import rs.lib.mp.display.DisplayObjectContainer
import rs.lib.mp.event.Event
import rs.lib.mp.event.Listener

import yo.lib.gl.stage.YoStage
import yo.lib.gl.stage.landscape.Landscape
import yo.lib.gl.stage.landscape.LandscapeViewManifest
import yo.lib.gl.stage.model.YoStageModel

abstract class StageScreen(val app: AppController) : SizedObject() {
    lateinit var yostage: YoStage
    lateinit var hud: Hud
        protected set
    /**
     * Overlay sprite with color 0, animated through its "alpha" property by alphaTween and nested
     * among the children next to the hud by addDarkGlass.
     */
    protected val darkGlass = BitmapSprite()
    // The layout padding between the hud parts; the inspector morph keeps it below the time indicator.
    @JvmField var phase = 0f
    /**
     * Created in init with no values; each animateAlpha call sets its duration and target before
     * starting it.
     */
    private var alphaTween: ObjectAnimator
    /**
     * Phase value passed to toggleInspectorFolder; setPhase subtracts it so the morph begins at
     * inspectorStartValue.
     */
    private var alphaPhaseBase = 0f
    /**
     * Set by toggleInspectorFolder when a morph is needed and cleared by enableInteraction; while
     * true, setPhase drives the morph phase.
     */
    private var inspectorToggleNeeded = false
    /**
     * Morph phase at toggle time: 1 if the folder was open, 0 if closed, or the current morphPhase
     * if a morph was already running.
     */
    private var inspectorStartValue = 0f
    /**
     * Landscape whose onResize holds our listener, kept so that listener can be removed on
     * landscape change or disposal.
     */
    private var currentLandscape: Landscape? = null
    lateinit var hudReadConflict: HudConflictModel
        private set
    /**
     * Equal values return early; any change needs the six controllers below to be assigned
     * already, since reading an unassigned lateinit property throws.
     */
    var offsetY = 0
        set(value) {
            if (field == value) return
            field = value
            invalidate()
            liveButtonController.refreshVisibility()
            timeIndicatorController.refresh()
            inspectorFolderController.refreshTimeLabel()
            restoreLandscapeViewButtonController.requestUpdate()
            precipitationChanceController.refresh()
            infoFlowController.onHostResized()
        }
    /**
     * The resize listener moves to the new landscape only when the instance differs, so the same
     * landscape is never subscribed twice; the conflict Y is recomputed either way.
     */
    private val onLandscapeChangeListener: Listener<Event> = object : Listener<Event> {
        override fun onEvent(value: Event) {
            val strictStage = yostage
            val landscape = strictStage.landscape
            val previous = currentLandscape
            if (previous != landscape) {
                previous?.onResize?.removeListener(onLandscapeResizeListener)
                currentLandscape = landscape
                landscape.onResize.add(onLandscapeResizeListener)
            }
            updateHudConflict()
        }
    }
    /**
     * A resize can change the land height and scale that updateHudConflict reads.
     */
    private val onLandscapeResizeListener = object : Listener<Event> {
        override fun onEvent(value: Event?) {
            updateHudConflict()
        }
    }
    /**
     * goBackToMain is open; the default opens search on the MainFragment.
     */
    protected val onHudReadyListener: Listener<Event> = object : Listener<Event> {
        override fun onEvent(value: Event) {
            // the screen may be disposed before the main thread runs this
            SystemContext.getInstance().mainThreadDispatcher.post {
                if (!isDisposed) {
                    goBackToMain()
                }
            }
        }
    }
    private var hudYTween: ObjectAnimator? = null
    /**
     * NaN compares unequal to every float, so the first animateHudY call always proceeds.
     */
    private var hudY = Float.NaN
    protected lateinit var copyrightBar: WeatherTile
    protected lateinit var timeBarContainer: DisplayObjectContainer
    lateinit var stageTouchController: StageTouchController
        private set
    lateinit var headerController: HeaderController
        protected set
    lateinit var forecastPanelController: ForecastPanelController
        protected set
    lateinit var timeBarController: TimeBarController
        protected set
    lateinit var infoFlowController: InfoFlowController
        protected set
    lateinit var inspectorFolderController: InspectorMorpher
        protected set
    lateinit var timeIndicatorController: TimeIndicatorController
        protected set
    lateinit var liveButtonController: LiveButtonController
        protected set
    lateinit var precipitationChanceController: PrecipitationChanceController
        protected set
    lateinit var restoreLandscapeViewButtonController: RestoreLandscapeViewButtonController
        protected set
    lateinit var debugPanelController: DebugPanelController
        protected set
    lateinit var parallaxPanelController: ParallaxPanelController
        protected set
    lateinit var refreshSwitchController: RefreshSwitchController
        protected set
    lateinit var alarmPromptController: AlarmPromptController
        protected set
    var isAlarmPromptActive = false
    var alarmMode = false
    var statusController: DescriptionBanner? = null
        protected set
    protected var secondaryController: SecondaryController? = null
    lateinit var eventBox: EventBox
    lateinit var nanoMonitor: FpsLabel
    @JvmField
    protected var game: Game? = null

    protected abstract fun createLayout()

    /**
     * The cursor phase is always updated; during a pending toggle the morph phase is clamp(start +
     * value - base, 0, 1). Example: folder closed (start 0), toggled at base 0.3: value 0.8 gives
     * 0.5, value 1.5 gives 1.2, clamped to 1.
     */
    open fun setPhase(value: Float) {
        val controller = timeBarController
        val timeBar = controller.timeBar
        val cursor = timeBar.cursor
        cursor.setAlphaPhase(value)
        if (inspectorToggleNeeded) {
            val f2Pow = Math.min(1f, Math.max(0f, inspectorStartValue + value - alphaPhaseBase))
            inspectorFolderController.setMorphPhase(f2Pow)
        }
    }

    init {
        alphaTween = ObjectAnimator.ofFloat(darkGlass, "alpha", *FloatArray(0))
        darkGlass.color = 0
    }

    /**
     * A morph left exactly at 0 or 1 is just ended; otherwise it finishes toward the nearer side,
     * e.g. 0.6 morphs open while 0.5 morphs closed.
     */
    fun enableInteraction() {
        if (inspectorToggleNeeded) {
            inspectorToggleNeeded = false
            val phase = inspectorFolderController.morphPhase
            if (phase == 0.0.toFloat() || phase == 1.0.toFloat()) {
                inspectorFolderController.endMorph()
            } else {
                inspectorFolderController.morphTo(phase > 0.5.toFloat())
            }
        }
        forecastPanelController.container.setInteractive(true)
        timeBarController.container.setInteractive(true)
    }

    /**
     * level stays -1 when the default view reports -1 or the view has no land. Otherwise level =
     * height + scale * (conflictLevel * vectorScale - landHeight), truncated. Example: height
     * 1000, conflict 200, vectorScale 2, land height 300, scale 0.5: v = 100, tmpF = 50, level
     * 1050.
     */
    open fun updateHudConflict() {
        val landscape = yostage.landscape
        var level = -1
        val tmp: LandscapeViewManifest = landscape.info.manifest.getDefaultView()
        val hudConflictLevel = tmp.getHudConflictLevel()
        if (hudConflictLevel != -1) {
            val view = landscape.getView()
            val land = view.land
            if (land != null) {
                val vectorScale = view.vectorScale
                val floatN = -land.getHeight()
                val scale = land.getScale()
                val v = (hudConflictLevel * vectorScale) + floatN
                val tmpF = scale * v
                level = (height + tmpF).toInt()
            }
        }
        hudReadConflict.setConflictY(level)
    }

    protected open fun goBackToMain() {
        val fragment = app.fragment as MainFragment
        fragment.openSearch()
    }

    /**
     * Listeners are removed before cancelling, so the end listener that animateAlpha may have
     * added is dropped instead of staying on the tween.
     */
    override fun doBeforeChildrenDispose() {
        if (alphaTween.isRunning()) {
            alphaTween.removeAllListeners()
            alphaTween.cancel()
        }
        darkGlass.dispose()
        yostage.onLandscapeChange.removeListener(onLandscapeChangeListener)
        val landscape = currentLandscape
        if (landscape != null) {
            landscape.onResize.removeListener(onLandscapeResizeListener)
            currentLandscape = null
        }
        // eventBox being assigned marks that initControllers ran; the members after it are then
        // used without their own checks, except refreshSwitchController, which subclasses may
        // never assign.
        if (this::eventBox.isInitialized) {
            eventBox.dispose()
            val tmp = nanoMonitor
            tmp.dispose()
            val controller = debugPanelController
            controller.detach()
            val secondary = parallaxPanelController
            secondary.detach()
            if (this::refreshSwitchController.isInitialized) {
                refreshSwitchController.dispose()
            }
        }
    }

    /**
     * Detaches touch handling only if initControllers assigned it, then lets the base class finish
     * disposal.
     */
    override fun doDispose() {
        if (this::stageTouchController.isInitialized) {
            stageTouchController.detach()
        }
        super.doDispose()
    }

    /**
     * Needs yostage and stage in place. createLayout runs after hudReadConflict, eventBox and the
     * landscape listeners exist, so subclass layout code can reach them; the deferrer is flushed
     * last.
     */
    fun initControllers() {
        val stageTouchController = StageTouchController(app, stage)
        this.stageTouchController = stageTouchController
        stageTouchController.attach()
        copyrightBar = WeatherTile(this)
        eventBox = EventBox(app)
        val tmp3: YoStageModel = app.stageHolder.sceneView.yostage.getStageModel()
        nanoMonitor = FpsLabel(tmp3)
        hudReadConflict = HudConflictModel()
        yostage.onLandscapeChange.add(onLandscapeChangeListener)
        // The landscape may be null here; the resize subscription then waits for the first change
        // event.
        val landscape: Landscape? = yostage.landscape
        if (landscape != null) {
            landscape.onResize.add(onLandscapeResizeListener)
            currentLandscape = landscape
        }
        createLayout()
        val debugPanelController = DebugPanelController(app)
        this.debugPanelController = debugPanelController
        debugPanelController.attach()
        val parallaxPanelController = ParallaxPanelController(app)
        this.parallaxPanelController = parallaxPanelController
        parallaxPanelController.attach()
        threadController.deferrer.flush()
    }

    /**
     * Fades the overlay to alpha 0.4 over 1600 ms, or 800 ms when fast.
     */
    open fun fadeIn(fast: Boolean) {
        var time: Long = 1600
        if (fast) {
            time = 800
        }
        animateAlpha(fast, time, 0.4.toFloat())
    }

    /**
     * MODE_HUD_BELOW inserts the glass right after the hud in children, any other mode at the
     * hud's own index; if the hud is not a child, indexOf gives -1, so MODE_HUD_BELOW yields 0.
     * Alpha is reset to 0.5 on every call.
     */
    open fun addDarkGlass(
        fast: Boolean,
        mode: Int,
    ) {
        val index: Int
        if (mode == MODE_HUD_BELOW) {
            index = children.indexOf(hud) + 1
        } else {
            index = children.indexOf(hud)
        }
        DisplayUtil.nest(this, darkGlass, fast, index)
        darkGlass.alpha = 0.5f
        invalidate()
    }

    open fun setDarkGlassInteractive(value: Boolean) {
        darkGlass.setInteractive(value)
    }

    open fun setDarkGlassVisible(value: Boolean) {
        addDarkGlass(value, MODE_HUD_BELOW)
    }

    /**
     * On the first call the tween is created with a 250 ms duration and the hud snaps straight to
     * y; later calls cancel a running slide and restart it from the current position toward the
     * new target.
     */
    protected fun animateHudY(y: Float) {
        if (hudY == y) return
        hudY = y

        // setup y animation
        var tween = hudYTween
        if (tween == null) {
            tween = ObjectAnimator.ofFloat(hud, "y", *FloatArray(0))
            if (tween == null) throw IllegalStateException("Required value was null.")
            tween.setDuration(250L)
            hudYTween = tween
            hud.y = y
        }
        tween.setFloatValues(*floatArrayOf(y))
        if (tween.isRunning()) {
            tween.cancel()
        }
        tween.start()
    }

    /**
     * A morph is requested only on a phone or in portrait, while the inspector is morphing or
     * visible, and when the requested state differs from the folder's. Closing turns off
     * temperature expansion first. The panels are made non-interactive in every case until
     * enableInteraction.
     */
    fun toggleInspectorFolder(
        start: Float,
        open: Boolean,
    ) {
        val stage = this.stage ?: throw IllegalStateException("Required value was null.")
        alphaPhaseBase = start
        val portrait = stage.isPortrait
        val phoneOrPortrait = !DisplayInfo.dpiScalingEnabled || portrait
        var open2 = false
        if (phoneOrPortrait) {
            if (inspectorFolderController.isMorphing() || InspectorOptions.isVisible()) {
                val folder = inspectorFolderController.folder
                val isOpen = folder.isOpen
                if (isOpen != open) open2 = true
            }
        }
        inspectorToggleNeeded = open2
        if (inspectorToggleNeeded) {
            if (!open) {
                val tmp1 = inspectorFolderController.temperatureIndicator
                tmp1.isExpandable = false
            }
            inspectorStartValue = 1f
            val folder = inspectorFolderController.folder
            if (!folder.isOpen) inspectorStartValue = 0f
            val morphing = inspectorFolderController.isMorphing()
            if (morphing) {
                val folder1 = inspectorFolderController
                inspectorStartValue = folder1.morphPhase
            }
            inspectorFolderController.requestMorph(open)
        }
        forecastPanelController.container.setInteractive(false)
        timeBarController.container.setInteractive(false)
    }

    /**
     * Adds the game as a child and applies layout right away instead of waiting for the next pass.
     */
    fun setGame(game: Game) {
        addChild(game)
        this.game = game
        invalidate()
        apply()
    }

    /**
     * Throws when no game was set; the game field keeps its value after removal.
     */
    fun removeGame() {
        val game = this.game ?: throw IllegalStateException("Required value was null.")
        removeChild(game)
        invalidate()
    }

    /**
     * When fast and the glass is detached, it goes on top at alpha 0 so the fade starts from
     * invisible. A slower call adds a one-shot end listener that removes itself and calls
     * setDarkGlassVisible(false).
     */
    open fun animateAlpha(fast: Boolean, duration: Long, toAlpha: Float) {
        alphaTween.setDuration(duration)
        if (fast && darkGlass.parent == null) {
            addDarkGlass(true, MODE_ON_TOP)
            darkGlass.alpha = 0.0f
        }
        if (!fast) {
            alphaTween.addListener(object : AnimationListener {
                override fun onAnimationEnd(e: AnimationEvent) {
                    super.onAnimationEnd(e)
                    alphaTween.removeListener(this)
                    setDarkGlassVisible(false)
                }
            })
        }
        alphaTween.setFloatValues(*floatArrayOf(toAlpha))
        alphaTween.start()
    }

    /**
     * The hero is centred horizontally at the hud's bottom edge and scales from 1.2 to 2.4 over
     * 4000 ms; its tint and alpha come from componentHost properties cast to Int and Float, and
     * its text width is capped at 600 times the host scale.
     */
    open fun showMessage(text: String) {
        val appView = app.stageHolder
        val sceneRoot = appView.sceneRoot
        val componentHost = sceneRoot.componentHost
        val host = componentHost.behavior
        val hero = HeroAnimation(host, this)
        hero.x = width / 2f
        hero.y = hud.height
        hero.setPivotMode(HeroAnimation.PIVOT_TOP)
        hero.setStartScale(1.2f)
        hero.setEndScale(2.4f)
        hero.setDuration(4000L)
        val alpha = componentHost.getProperty("alpha")
        val heroAlpha = alpha as Float
        val color = componentHost.getProperty("color")
        val c = color as Int
        hero.tint = c
        hero.alpha = heroAlpha
        val textField = hero.getHero()
        textField.setText(text)
        textField.setMaxWidth(600 * componentHost.scale)
        // The overlay fades to 0.4 in 800 ms; at the hero's halfway event, unless the screen is
        // disposed by then, it fades to 0 over 1600 ms.
        animateAlpha(true, 800L, 0.4.toFloat())
        val onHalfway = hero.halfwayEvent
        val once = object : Listener<Event> {
            override fun onEvent(value: Event?) {
                if (isDisposed) {
                    return
                }
                animateAlpha(false, 1600L, 0.0f)
            }
        }
        onHalfway.addOnce(once)
        hero.start()
    }

    /**
     * Values for addDarkGlass's mode argument.
     */
    companion object {
        private const val MODE_HUD_BELOW = 1
        private const val MODE_ON_TOP = 2
    }
}
