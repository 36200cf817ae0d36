/*
 * Chooses between a landscape's default photo view and its night photo view as the sun moves, and
 * cross-fades between them. afterManifestPreload must run first: it creates the views, queues
 * their preloads and picks the starting view; until then, attach and model changes do nothing.
 * After that, updateView decides on each light change whether the night view should show,
 * preloading it first if needed. setTargetVisibility starts a fade that renders the night view
 * into a texture whose alpha onFadeTick steps on every ticker tick. When the fade completes, the
 * views in the root part are swapped and finishFade tears down the texture display and the tick
 * listener.
 */
package yo.lib.gl.stage.landscape.photo

import app.render.FrameRenderer
import app.render.RenderedTextureDisplay
import rs.lib.mp.event.Event
import rs.lib.mp.event.Listener
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.task.TaskGroup
import rs.lib.util.MathUtils
import yo.lib.gl.stage.landscape.Landscape
import yo.lib.gl.stage.landscape.LandscapePart
import yo.lib.gl.stage.landscape.LandscapeView
import yo.lib.gl.stage.landscape.LandscapeViewInfo
import yo.lib.gl.stage.landscape.SkyLandscapeView
import yo.lib.gl.stage.model.YoStageModelDelta

class PhotoViewsController : LandscapePart() {
    private var myDefaultView: LandscapeView? = null
    private var myNightView: PhotoLandscapeView? = null
    private var myNightViewLoadTask: Task2? = null
    private var myFadeDisplay: RenderedTextureDisplay? = null
    private var myFadingView: LandscapeView? = null
    private var myTargetVisibility = false
    private var myFadeDelay: Long = 0
    private var myFadeAlpha = 0f
    private var myAlphaSpeedPerMs = 0f
    /**
     * Clears the pending task first so updateView may request again; on failure or while detached
     * it stops without changing views.
     */
    private val onNightViewPreloadFinish: Listener<Event?> = object: Listener<Event?> {
        override fun onEvent(p: Event?) {

            val task = (p as TaskEvent).task
            myNightViewLoadTask = null
            if (!task.isSuccess) return
            if (!isAttached) return

            updateView()
        }
    }
    private val onFadeTick: Listener<Event?> = object: Listener<Event?> {
        override fun onEvent(p: Event?) {
            val landscape = checkNotNull(landscape)
            val rootPart: LandscapePart = landscape.rootPart
            val sprite = checkNotNull(myFadeDisplay?.sprite)
            val defaultView = checkNotNull(myDefaultView)
            val fadingView = checkNotNull(myFadingView)
            val dt = stageModel.ticker.dt
            // The delay counts down in ms before alpha moves; the tick that brings it to zero
            // still leaves alpha unchanged.
            if (myFadeDelay != 0L) {
                myFadeDelay -= dt.toLong()
                if (myFadeDelay < 0) myFadeDelay = 0
                return
            }
            var done: Boolean = false
            if (myTargetVisibility) {
                // Example: at the slowest speed of 0.001 per ms with 16 ms ticks, alpha rises
                // 0.016 per tick and passes 1 after about 63 ticks.
                myFadeAlpha += dt * myAlphaSpeedPerMs
                if (myFadeAlpha > 1) {
                    myFadeAlpha = 1f
                    // Fade in complete: the night view's dob moves from the texture display back
                    // into the root container, the default view is removed and the night view
                    // becomes the landscape view.
                    val container = checkNotNull(rootPart.contentContainer)
                    val dobValue = checkNotNull(fadingView.dob)
                    container.addChild(dobValue)
                    rootPart.remove(defaultView)
                    setView(fadingView)
                    done = true
                }
            } else {
                myFadeAlpha -= dt * myAlphaSpeedPerMs
                // Fade out complete: the night view leaves the root part and the default view
                // becomes current again.
                if (myFadeAlpha < 0) {
                    myFadeAlpha = 0f
                    rootPart.remove(fadingView)
                    setView(defaultView)
                    done = true
                }
            }
            sprite.alpha = myFadeAlpha
            if (done) finishFade()
        }
    }

    /**
     * Needs myNightView to be set; doDispose calls it only while a fade is running.
     */
    private fun cancelFade() {
        val landscape = checkNotNull(landscape)
        finishFade()
        landscape.rootPart.remove(myNightView!!)
    }

    private fun finishFade() {
        val fd = myFadeDisplay

        if (fd != null) {
            // The display was added to the stage in setTargetVisibility, so a parent is expected
            // here.
            val stage = fd.parent!!
            if (!fd.isDisposed) {
                fd.container.removeChildren()
                stage.removeChild(fd)
                if (fd.sprite.parent != null) {
                    fd.sprite.parent!!.removeChild(fd.sprite)
                }
            }
        }
        myFadeDisplay = null
        myFadingView = null
        stageModel.ticker.onTick.remove(onFadeTick)
    }

    private fun findCurrentViewInfo(): LandscapeViewInfo? {
        val landscape = checkNotNull(landscape)
        // Only below SUN_ELEVATION_NIGHT is a night view looked up; otherwise the result is null
        // and the default view applies.
        return if (stageModel.astro.sunMoonState.sunPosition.elevation < SUN_ELEVATION_NIGHT) {
            landscape.info.findViewById(LandscapeViewInfo.ID_NIGHT)
        } else null
    }

    /**
     * Starts fading by making visibility true or false to fadingView depending the targetVisibility
     *
     */
    private fun setTargetVisibility(fadingView: LandscapeView, delayMs: Long, targetVisibility: Boolean) {
        val landscape = checkNotNull(landscape)
        // A repeated request in the same direction during a fade is ignored. A reversal only flips
        // myTargetVisibility and resets the delay further down, so the running tick listener moves
        // alpha back from its current value.
        if (myFadingView != null && myTargetVisibility == targetVisibility) {
            return
        }
        // The night view counts as shown when it has a parent; with no fade running, a request
        // that matches that state is a no-op.
        val visible = myNightView?.parent != null
        if (myFadingView == null && targetVisibility == visible) {
            return
        }
        myFadeDelay = delayMs
        myTargetVisibility = targetVisibility
        val defaultView = myDefaultView!!
        // Only a non-default view can fade, and a different view arriving mid-fade throws below.
        check(defaultView != fadingView) { "Default fadingView fade is not supported" }
        if (myFadingView == null) {
            myFadingView = fadingView
        } else if (myFadingView != fadingView) {
            throw IllegalStateException("myFadingView is not null")
        } else {
            return
        }
        val rootPart: LandscapePart = landscape.rootPart
        // Ensures both views are in the root part, with the default view added before the fading
        // view.
        if (defaultView.parent == null) {
            if (fadingView.parent != null) {
                rootPart.remove(fadingView)
            }
            rootPart.add(defaultView)
        }
        if (fadingView.parent == null) {
            rootPart.add(fadingView)
        }
        val stage = landscape.stage!!
        // The fading view's dob is moved into an offscreen texture whose sprite goes into the root
        // container. Alpha starts from myFadeAlpha, which is 1 after a completed fade in, so the
        // next fade out starts fully visible.
        val textureDisplay = RenderedTextureDisplay(stage.renderer as FrameRenderer)
        stage.addChildAt(textureDisplay, 0)
        val container = rootPart.contentContainer
        container.addChild(textureDisplay.sprite)
        if (!fadingView.isAttached) {
            throw IllegalStateException("fadingView is detached")
        }
        textureDisplay.container.addChild(checkNotNull(fadingView.dob) { "fadingView.getDob() is null" })
        textureDisplay.sprite.alpha = myFadeAlpha
        myFadeDisplay = textureDisplay
        stageModel.ticker.onTick.add(onFadeTick)
    }

    private fun setView(target: LandscapeView) {
        val landscape = checkNotNull(landscape)
        if (landscape.view === target) return
        landscape.view = target
    }

    private fun updateView() {
        if (!isAttached) return
        val defaultView = myDefaultView!!
        val landscape = landscape

        // the higher the sun, the faster the fade
        val sunElevation = stageModel.astro.sunMoonState.sunPosition.elevation
        // Maps elevation linearly from the 1.5 to 10 range onto 0.001 to 0.01 per ms; e.g. at 5.75
        // the speed is 0.0055, so a full fade takes about 182 ms. Above 10 it is 0.1, about 10 ms.
        myAlphaSpeedPerMs = MathUtils.map(sunElevation.toFloat(), SUN_ELEVATION_NIGHT.toFloat(), SUN_ELEVATION_DAY.toFloat(), 0.001f, 0.01f)
        if (sunElevation > SUN_ELEVATION_DAY) myAlphaSpeedPerMs = 0.1f
        var nextViewInfo = findCurrentViewInfo()
        if (nextViewInfo != null && LandscapeViewInfo.ID_NIGHT == nextViewInfo.id) {
            var nextView = myNightView
            if (nextView == null) {
                nextView = PhotoLandscapeView(landscape, nextViewInfo)
                nextView.name = "view.night"
                myNightView = nextView
            }
            // A preload is already running, and its finish handler will call updateView again.
            if (myNightViewLoadTask != null) return
            // A non-null task means the night view still needs loading, so the default view is
            // shown meanwhile. A null task lets the fade start at once.
            myNightViewLoadTask = nextView.requestCompositePreloadTask()
            val task = myNightViewLoadTask
            if (task != null) {
                task.onFinishSignal.addOnce(onNightViewPreloadFinish)
                task.start()
                setView(defaultView)
                return
            }
            // With entranceMode 0 the fade in first waits NIGHT_ENTRANCE_DELAY_MS, i.e. 1000 ms.
            setTargetVisibility(nextView, if (nextViewInfo.manifest.entranceMode == 0) NIGHT_ENTRANCE_DELAY_MS else 0, true)
            return
        }
        // Not night but a night view exists: fade it out. setTargetVisibility returns at once if
        // it is not shown.
        if (myNightView != null) {
            setTargetVisibility(myNightView!!, 0, false)
            return
        }
        setView(defaultView)
    }

    /**
     * Nests the views' preloads inside landscapePreloadTask; once they succeed, and if the
     * controller is not disposed, updateView picks the view.
     */
    fun afterManifestPreload(landscapePreloadTask: TaskGroup) {
        val landscape = checkNotNull(landscape)
        val viewsPreloadTask = TaskGroup()
        viewsPreloadTask.name = "viewsPreloadTask"
        var onPreloadComplete : Listener<Event?> = object: Listener<Event?> {
            override fun onEvent(p: Event?) {
                if (!viewsPreloadTask.isSuccess) return
                if (isDisposed) return
                this@PhotoViewsController.updateView()
            }
        }
        viewsPreloadTask.onFinishSignal.addOnce(onPreloadComplete)
        val defaultViewInfo = landscape.info.defaultView
        val defaultView: LandscapeView = PhotoLandscapeView(landscape, defaultViewInfo).also {
            it.name = "view.default"
            it.requestCompositePreloadTask()?.let { task -> viewsPreloadTask.add(task) }
        }
        myDefaultView = defaultView
        val nextViewInfo = findCurrentViewInfo()
        if (nextViewInfo != null && LandscapeViewInfo.ID_NIGHT == nextViewInfo.id) {
            var nextView: PhotoLandscapeView = PhotoLandscapeView(landscape, nextViewInfo).also {
                it.name = "view." + nextViewInfo.id
                it.requestCompositePreloadTask()?.let { task -> viewsPreloadTask.add(task) }
            }
            // At night the night view is set directly, without a fade.
            setView(nextView)
            myNightView = nextView
        } else {
            setView(defaultView)
        }
        landscapePreloadTask.add(viewsPreloadTask)
    }

    override fun doAttach() {
        super.doAttach()
        // Before afterManifestPreload there is no default view to fall back on.
        if (myDefaultView == null) return
        updateView()
    }

    override fun doDispose() {
        // A running fade is cancelled, which also removes the night view from the root part,
        // before the views are disposed and a pending night preload is cancelled.
        if (myFadingView != null) cancelFade()
        var v: LandscapeView? = myNightView
        if (v != null) {
            if (!v.isDisposed) v.dispose()
            myNightView = null
        }
        val task = myNightViewLoadTask
        if (task != null) {
            task.cancel()
            myNightViewLoadTask = null
        }
        v = myDefaultView
        if (v != null) {
            if (!v.isDisposed) v.dispose()
            myDefaultView = null
        }
    }

    override fun doInit() {
        val landscape = landscape
        // A SkyLandscapeView is shown from init until afterManifestPreload sets a photo view.
        setView(SkyLandscapeView(landscape))
    }

    override fun doStageModelChange(delta: YoStageModelDelta) {
        if (myDefaultView == null) return
        if (delta.all || delta.light) updateView()
    }

    companion object {
        private const val NIGHT_ENTRANCE_DELAY_MS: Long = 1000
        private const val SUN_ELEVATION_DAY = 10.0
        private const val SUN_ELEVATION_NIGHT = 1.5
    }
}
