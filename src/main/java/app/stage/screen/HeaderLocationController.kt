/*
 * Drives the location button in a header: it builds a PanelWidget with a geo arrow and, for one
 * app role, a search icon. It keeps the button's title and subtitle in step with the selected
 * location and turns taps into searchSignal. The constructor adds the motion and color listeners,
 * defers the location listener by one frame and schedules the first refresh. dispose reverses
 * these and sets the disposed flag that every deferred callback checks. updateLocation computes
 * the text, then hands a ticker to the header's threadController that writes it to the widget.
 */
package app.stage.screen

import android.os.Build
import app.landscape2.Engine
import app.main.AppController
import app.core.DebugLog
import app.core.DisplayInfo
import app.core.SystemContext as RsSystemContext
import app.util.DeviceUtils
import app.events.Signal
import rs.lib.gl.control.HudAwareSkin as AlphaSkin
import rs.lib.core.Analytics2
import rs.lib.core.GlRunnable
import rs.lib.mp.dispatch.Controller
import rs.lib.mp.event.Event
import rs.lib.mp.event.Listener
import rs.lib.mp.locale.LocaleManager
import app.render.RsMotionEvent
import app.render.TextureSprite
import yo.host.Host
import yo.lib.model.location.LocationInfo
import yo.lib.model.location.LocationInfoCollection

class HeaderLocationController(
    app: AppController,
    private val header: ScaledLabel
) {
    private val myApp: AppController = app
    val button = PanelWidget(header)
    private val arrowIcon: TextureSprite
    private var disposed = false
    private var inInitialSearch = false
    /**
     * Exposed as Signal<*> so outside code can only listen; finishSearch casts it back in order to
     * dispatch.
     */
    val searchSignal: Signal<*> = Signal<Any?>()
    private var searchIcon: TextureSprite? = null
    /**
     * Borrowed from the header; all widget updates from updateLocation run as tickers on it.
     */
    private val threadController: Controller

    private val motionListener: Listener<Event> = Listener<Event> { e: Event? ->
        val event = e as RsMotionEvent
        this@HeaderLocationController.onMotion(event)
    }

    private val colorListener = Listener<Event> { e: Event? -> updateColors() }

    private val locationListener: Listener<Event> =
        Listener<Event> { e: Event? -> this@HeaderLocationController.updateLocation() }

    init {
        this.threadController = header.threadController
        val stageView = app.stageHolder
        val controller = stageView.sceneRoot.componentHost
        val scale = controller.getScale()
        val landscapeAtlas = Engine.current().uiAtlas
        this.button.name = "location-button"
        this.button.isInteractive = true
        this.button.supportsRtl = true
        // Truncated to whole units before being used as a float: at scale 1.5 a phone gets 54 and
        // a tablet 78.
        this.button.paddingLeft = (if (DisplayInfo.isTablet) (52f * scale).toInt() else (36f * scale).toInt()).toFloat()
        this.arrowIcon = TextureSprite(landscapeAtlas.getRegion("geo-location-arrow"))
        this.button.geoLocationIcon = this.arrowIcon
        this.button.addChild(this.arrowIcon)
        this.button.setPendingText("?")
        // The search icon is created only for role 1; updateColors null-checks it.
        if (myApp.role == 1) {
            this.searchIcon = TextureSprite(landscapeAtlas.getRegion("search"))
            this.button.addChild(this.searchIcon!!)
            this.button.searchIcon = this.searchIcon
        }

        this.button.onMotion.add(this.motionListener)
        controller.stageSignal.add(this.colorListener)
        RsSystemContext.geti().mainThreadDispatcher.postAfterFrame {
            Host.geti().model.locationManager.onChange.add(
                locationListener
            )
        }
        // Fills the button once after the first frame, without waiting for a location change.
        this.scheduleLocationUpdate()
    }

    private fun pressButton() {
        this.button.setPressed(true)
    }

    private fun updatePressed() {
        this.button.setPressed(this.button.isHit())
    }

    private fun scheduleLocationUpdate() {
        RsSystemContext.geti().mainThreadDispatcher.postAfterFrame {
            if (this.disposed) {
                return@postAfterFrame
            }
            this@HeaderLocationController.updateLocation()
        }
    }

    /**
     * Does nothing until the button is on a stage. The arrow's alpha is reduced to 70%, so a host
     * alpha of 0.5 gives 0.35.
     */
    private fun updateColors() {
        val stage = this.button.stage
        if (stage == null) {
            return
        }
        val handler = stage.componentHost
        this.button.updateColors()
        val color = handler.getColor("color")
        val alpha = handler.getAlpha("alpha")
        this.arrowIcon.color = color
        this.arrowIcon.alpha = 0.7f * alpha

        if (searchIcon != null) {
            searchIcon!!.color = color
            searchIcon!!.alpha = alpha
        }
    }

    /**
     * Only a release still over the button, and not a cancelled one, counts as a tap.
     */
    private fun handleRelease(event: RsMotionEvent) {
        this.button.setPressed(false)
        if (!this.button.isHit()) {
            return
        }
        // cancelled gesture
        if (event.action == 3) {
            return
        }
        finishSearch()
    }

    /**
     * Leaves initial-search mode before dispatching, so listeners see the highlight already
     * stopped.
     */
    private fun finishSearch() {
        if (this.inInitialSearch) {
            exitInitialSearch()
        }
        (this.searchSignal as Signal<Any?>).dispatch(null)
    }

    /**
     * The analytics event is recorded before the state check, so it is sent even when the call
     * only logs.
     */
    private fun exitInitialSearch() {
        Analytics2.instance.trackEvent("exit_initial_search", null)
        if (!this.inInitialSearch) {
            DebugLog.logSevere("Not in highlight state")
            return
        }
        this.inInitialSearch = false
        (this.button.getDefaultSkin() as AlphaSkin).stopHighlight()
        this.scheduleLocationUpdate()
    }

    /**
     * resolveId must return non-null or checkNotNull throws IllegalStateException.
     */
    private fun updateLocation() {
        if (this.disposed) {
            return
        }
        val locationManager = Host.geti().model.locationManager
        val selectedId = locationManager.selectedId
        val id = checkNotNull(locationManager.resolveId(selectedId))
        val info = LocationInfoCollection.geti().get(id)
        var locationPermissionEnabled = true
        // On API 23 and later, location permission is granted at runtime; checkSelfPermission
        // returns 0 only when it is granted.
        if (Build.VERSION.SDK_INT >= 23 && this.myApp.getContext()
                .checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") != 0
        ) {
            locationPermissionEnabled = false
        }
        val isHome = "#home" == selectedId
        val justLocation = isHome && locationManager.isGeoLocationEnabled
        var isLocationVisible = false
        // The arrow needs four conditions: "#home" selected, geo-location on, device location
        // services on, and permission granted.
        if (isHome && locationManager.isGeoLocationEnabled) {
            isLocationVisible =
                DeviceUtils.isLocationEnabled(RsSystemContext.geti().context) && locationPermissionEnabled
        }
        val home = locationManager.fixedHomeId
        val appSettings = Host.geti().appSettings
        var hideSubtitle = false
        // For the geo-located home, the subtitle is shown only if the "show_region_in_header"
        // config allows it. Districts with an excluded feature code always hide it.
        if (justLocation) {
            hideSubtitle = !appSettings.getConfigBoolean("show_region_in_header")
            if (info.serverInfo.isDistrict && isExcludedFeature(info)) {
                hideSubtitle = true
            }
        }
        // A null title is reported and then shown as an empty string.
        var text = info.formatTitle()
        if (text == null) {
            DebugLog.analyticsAssertLabeled(
                "HeaderLocationButton, title is null",
                "id=" + info.id + ", name=" + info.name
            )
            text = ""
        }
        var text3 = info.formatSubtitle()
        var text4: String? = null
        if (hideSubtitle) {
            text3 = null
        }
        // With no fixed home, the title becomes the search prompt and the subtitle stays null;
        // otherwise the possibly hidden subtitle is kept.
        if (home == null) {
            text = LocaleManager.getString("Tap to search for a location")
        } else {
            text4 = text3
        }
        // Copied into vals so the ticker captures this call's values, not later ones.
        val visible = isLocationVisible
        val title = text
        val subtitle = text4

        threadController.addTicker(object : GlRunnable {
            override fun run() {
                if (disposed) {
                    return
                }
                arrowIcon.isVisible = visible
                button.setPrimaryText(title)
                button.setSecondaryText(subtitle)
                updateColors()
                button.invalidate()
                header.invalidate()
            }
        })
    }

    /**
     * Sets disposed first so that any deferred refresh or queued ticker becomes a no-op.
     */
    fun dispose() {
        this.disposed = true
        this.button.onMotion.removeListener(this.motionListener)
        this.myApp.stageHolder.sceneRoot.componentHost.stageSignal.removeListener(this.colorListener)
        RsSystemContext.geti().mainThreadDispatcher.postAfterFrame {
            Host.geti().model.locationManager.onChange.removeListener(
                locationListener
            )
        }
    }

    /**
     * Starts the skin highlight that exitInitialSearch stops on the next accepted tap.
     */
    fun enterInitialSearch() {
        Analytics2.instance.trackEvent("enter_initial_search", null)
        this.inInitialSearch = true
        (this.button.getDefaultSkin() as AlphaSkin).startHighlight()
        this.scheduleLocationUpdate()
    }

    /**
     * Ignores all motion while the button isn't interactive. Down presses, move follows the hit
     * test, and up goes to handleRelease.
     */
    fun onMotion(event: RsMotionEvent) {
        if (!this.button.isInteractive()) {
            return
        }
        if (event.isDown) {
            this.pressButton()
            return
        } else if (event.isMove) {
            this.updatePressed()
            return
        } else if (event.isUp) {
            this.handleRelease(event)
            return
        }
    }

    /**
     * Matches "PPLX" exactly or any code starting with "ADM": "ADM2" matches, "XADM" does not, and
     * a null code never matches.
     */
    private fun isExcludedFeature(info: LocationInfo): kotlin.Boolean {
        val code = info.serverInfo.featureCode
        return code != null && (code == "PPLX" || code.indexOf("ADM") == 0)
    }
}
