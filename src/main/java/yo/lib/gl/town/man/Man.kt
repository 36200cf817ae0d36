/*
 * Represents a person in the town scene who walks roads, reacts to taps, can grow to double size
 * and holds an umbrella depending on the weather. Taps increment a counter that tick() clears
 * after 10 seconds without a tap; the third tap toggles a request to be big. validateBig combines
 * that request with an outside threat flag to set big, and tick() then eases the scale up or down.
 * selectStreetLocation and addToRoad place the man on a road or at fixed coordinates, and disposal
 * or removal takes him off the road again. Weather changes and setOutside both go through
 * updateUmbrella, which passes the result to the body.
 */
package yo.lib.gl.town.man

import kotlin.math.max
import kotlin.math.min

import app.core.DebugLog
import app.events.ValueEvent
import app.render.RsMotionEvent

import rs.lib.core.Debug2
import rs.lib.util.RandomUtils

import yo.lib.gl.stage.model.YoStageModelDelta
import yo.lib.gl.town.creature.Creature
import yo.lib.gl.town.creature.CreatureContext
import yo.lib.gl.town.street.Avenue
import yo.lib.gl.town.street.GateLocation
import yo.lib.gl.town.street.Street
import yo.lib.gl.town.street.StreetLocation
import yo.lib.model.weather.model.MomentWeather

open class Man(creatureContext: CreatureContext) : Creature(creatureContext) {
    /**
     * Current placement, set by selectStreetLocation; doDispose clears it, but doRemoved leaves it
     * in place.
     */
    @JvmField
    var streetLocation: StreetLocation? = null
    @JvmField
    var age: Float = Float.NaN
    @JvmField
    var role: Int = 0
    @JvmField
    var type: Int = 1
    private var isOutside = true
    @JvmField
    var canSitFront = false
    @JvmField
    var requireSit = false
    @JvmField
    var canHoldUmbrella = true
    @JvmField
    var canBeBig = true
    @JvmField
    var randomHeight = true
    /**
     * Milliseconds left before the tap counter resets; -1 means no countdown is running.
     */
    private var tapCounterResetMs = -1f
    private var tapCounter = 0
    var heartsController: ManHeartsController? = null

    var isUmbrellaSelected: Boolean = false
        private set

    private var isBigRequest = false
    private var isBigThreat = false
    /**
     * True only while isBigRequest is set and isBigThreat is not; validateBig recomputes it
     * whenever either flag changes.
     */
    var big: Boolean = false
        private set
    /**
     * Runs from 0 to 1 and scales the man from identityScale up to twice identityScale; at 0.001
     * per millisecond a full transition takes about one second.
     */
    private var bigPhase = 0f
    private val bigPhaseSpeed = .001f
    var previousMan: Man? = null

    /**
     * Follows the previousMan chain comparing by identity, and gives up with a severe log past
     * depth 20, so a cyclic chain cannot recurse without end.
     */
    fun findInPreviousMen(child: Man, level: Int): Boolean {
        if (level > 20) {
            DebugLog.logSevere("findInPreviousMen(), stack overflow")
            return false
        }
        val previousMan = previousMan ?: return false
        if (previousMan === child) return true
        return previousMan.findInPreviousMen(child, level + 1)
    }

    init {
        name = "man-" + ourManNameCounter++
        autoDisposeOnExit = true
    }

    override fun doAdded() {
        super.doAdded()
        // Sets the umbrella state as soon as the man is added, before any stage model change
        // arrives.
        reflectWeather()
    }

    override fun doArmatureChange() {
        updateLight()
    }

    override fun doDispose() {
        if (heartsController != null) {
            heartsController!!.dispose()
        }
        if (streetLocation != null) {
            val avenue = streetLocation!!.road
            avenue?.remove(this)
            streetLocation = null
        }
        super.doDispose()
    }

    override fun doRemoved() {
        // Takes the man off his road but keeps streetLocation, unlike doDispose.
        if (streetLocation != null) {
            val avenue = streetLocation!!.road
            avenue?.remove(this)
        }
        super.doRemoved()
    }

    override fun getWeather(): MomentWeather {
        // Falls back to myTestWeather and throws only when both weather sources are null.
        return super.getWeather() ?: return myTestWeather ?: throw IllegalStateException("Required value was null.")
    }

    val manBody: ManBody
        get() = myBody as ManBody

    /**
     * Each tap restarts the 10 s window. With no threat, taps 1 and 2 only play the tap sound. Tap
     * 3 resets the counter and turns the request on with the power-up sound instead of the tap
     * sound. While the request is on, the next tap turns it off and plays the tap sound.
     */
    override fun doTap(e: RsMotionEvent) {
        tapCounter++
        val tapped = tapCounter
        tapCounterResetMs = 10000f
        if (!canBeBig) {
            makeTapSound()
            return
        }
        // the third tap in a row toggles the big mode
        val isBigTap = tapped >= 3 && !isBigThreat
        if (isBigTap) {
            tapCounter = 0
        }
        if (!(isBigTap || isBigRequest)) {
            makeTapSound()
            return
        }
        bigAction()
        if (!isBigRequest) {
            makeTapSound()
        }
    }

    override fun onStageModelChange(e: ValueEvent) {
        if (isDisposed) return
        // A disposed stage raises a detailed error only when Debug2 is enabled; otherwise the
        // event is ignored.
        if (landscapeView.yostage.isDisposed) {
            if (Debug2.enabled) {
                var m = "problem, name=$name, this=$this, landscape=" + landscapeView.landscape
                val parent = this.parent
                m += ", parent=$parent"
                if (parent != null) {
                    m += ", parent.name=" + parent.name
                }
                m += ", getLandscape().isDisposed()=" + landscapeView.landscape.isDisposed + ", yostage=" + landscapeView.yostage
                m += ", yostage.isDisposed()=" + landscapeView.yostage.isDisposed
                throw RuntimeException(m)
            }
            return
        }
        val delta = e.value as YoStageModelDelta
        // The umbrella is re-evaluated only for deltas that can affect the weather; the base
        // handling runs in every case.
        if (delta.all || delta.weather) {
            reflectWeather()
        }
        super.onStageModelChange(e)
    }

    override fun tick(timeMs: Long) {
        if (isDisposed) return
        if (landscapeView.isDisposed) {
            if (Debug2.enabled) {
                var m = "Man.tick(), Landscape is disposed, myLandscape=" + landscapeView.landscape + ", man.name=" + name
                m += ", parent=$parent"
                if (parent != null) {
                    m += ", parent.name=" + parent!!.name
                }
                throw RuntimeException(m)
            }
            return
        }
        val f = timeMs.toFloat()
        // The body advances in seconds, while the big phase and the tap countdown use
        // milliseconds.
        myBody.advanceTime(f / 1000)
        if (big) {
            // Skips setScale once fully grown, so the scale is not reapplied on every tick.
            if (bigPhase != 1f) {
                bigPhase += bigPhaseSpeed * f
                if (bigPhase > 1f) {
                    bigPhase = 1f
                }
                // Example: a bigPhase of 0.5 gives 1.5 × identityScale.
                val scale = identityScale * (1 + bigPhase * 1)
                setScale(scale)
            }
        } else if (bigPhase != 0f) {
            bigPhase -= bigPhaseSpeed * f
            if (bigPhase < 0) {
                bigPhase = 0f
            }
            val scale = identityScale * (1 + bigPhase * 1)
            setScale(scale)
        }
        if (tapCounterResetMs != -1f) {
            tapCounterResetMs -= f
            if (tapCounterResetMs < 0) {
                tapCounterResetMs = -1f
                tapCounter = 0
            }
        }
        heartsController?.tick(timeMs)
        super.tick(timeMs)
    }

    /**
     * Passing the same location is a no-op. A disposed man with a previous location returns
     * without changing anything. A GateLocation is handed to its own selected() and skips
     * street-life registration. NaN coordinates and a direction of 0 leave the current values
     * unchanged.
     */
    fun selectStreetLocation(location: StreetLocation?) {
        val last = streetLocation
        if (last === location) return
        if (last != null) {
            if (isDisposed) return
            if (streetLocation != null) {
                val road = streetLocation!!.road
                road?.remove(this)
            }
        }
        if (location != null) {
            if (location is GateLocation) {
                location.selected(this)
            } else {
                if (location.road != null) {
                    addToRoad(location)
                } else {
                    if (!location.z.isNaN()) {
                        worldZ = location.z
                    }
                    if (!location.x.isNaN()) {
                        screenX = location.x
                    }
                    if (!location.y.isNaN()) {
                        screenY = location.y
                    }
                    if (location.direction != 0) {
                        direction = location.direction
                    }
                }
                // Registers with street life only once, so repeated selections do not add the
                // actor twice.
                if (!streetLife.isChild(this)) {
                    streetLife.addActor(this)
                }
            }
        }
        streetLocation = location
    }

    private fun addToRoad(location: StreetLocation) {
        if (isDisposed) return
        if (!location.z.isNaN()) {
            worldZ = location.z
        }
        var x = location.x
        if (x.isNaN()) {
            // On an Avenue a missing x is derived from worldZ, which may just have been updated
            // from location.z.
            if (location.road is Avenue) {
                val avenue = location.road as Avenue?
                x = avenue!!.getXForZ(worldZ, location.direction)
            }
        }
        if (!x.isNaN()) {
            screenX = x
        }
        if (location.direction != 0) {
            direction = location.direction
        }
        if (location.road != null) {
            location.road!!.add(this)
        }
        // On a Street the man is drawn in profile. Anchor 1 puts him half his width left of x1,
        // and anchor 2 half his width right of x2. On an Avenue, direction 4 selects the front
        // view and any other direction the back view.
        if (location.road is Street) {
            myBody.selectArmature("Profile")
            val street = location.road as Street?
            when (location.anchor) {
                1 -> screenX = street!!.x1 - width / 2
                2 -> screenX = street!!.x2 + width / 2
            }
        } else if (location.road is Avenue) {
            myBody.selectArmature(if (location.direction == 4) "Front" else "Back")
        }
    }

    private fun reflectWeather() {
        updateUmbrella()
    }

    fun requestToast() {
        doToast()
    }

    protected open fun doToast() {
        // override to show toast
    }

    private fun bigAction() {
        if (!isBigRequest) {
            makeMarioSound("mario_powerup")
        }
        isBigRequest = !isBigRequest
        validateBig()
    }

    private fun makeMarioSound(name: String) {
        val sp = landscapeView.yostage.soundPool
        val e = sp.load("yolib/$name")
        // Maps screenX over the view width to a pan of -1..1; a quarter of the width gives -0.5.
        var pan = screenX / landscapeView.width * 2 - 1
        var v = .4f
        if (!streetLife.identityVolumeZ.isNaN()) {
            // Volume falls with the square of the distance: a worldZ twice identityVolumeZ cuts
            // 0.4 to 0.1. Both values are clamped afterwards.
            v *= streetLife.identityVolumeZ * streetLife.identityVolumeZ / (worldZ * worldZ)
        }
        pan = min(1f, max(-1f, pan))
        v = min(1f, max(0f, v))
        e.pan = pan
        e.volume = v
        e.play()
    }

    /**
     * A threat cancels big at once and also stops the third tap from toggling the request in
     * doTap.
     */
    fun setBigThreat(value: Boolean) {
        if (isBigThreat == value) return
        isBigThreat = value
        validateBig()
    }

    fun setOutside(isOutside: Boolean) {
        if (this.isOutside == isOutside) return
        this.isOutside = isOutside
        updateUmbrella()
    }

    private fun validateBig() {
        big = isBigRequest && isBigThreat == false
    }

    private fun selectUmbrella(value: Boolean) {
        // Refreshes the body only when the value actually changes.
        if (isUmbrellaSelected == value) return
        isUmbrellaSelected = value
        manBody.reflectUmbrellaState()
    }

    open fun randomise() {
        animationXSpeed =(12 + 1) / vectorScale
        animationZSpeed =30f / vectorScale
        val d = 1E3f
        // Picks a random value between 20 and 27 and applies the scaling: 20 gives 20 / 1000 /
        // 0.35 ≈ 0.0571 × vectorScale.
        val speed = RandomUtils.randomLerp(20f, 27f) / d / .35f * vectorScale
        preferredSpeed = speed
        this.speed = speed
        manBody.randomise()
    }

    private fun updateUmbrella() {
        val precip = getWeather().sky.precipitation
        val isRainOrHail = precip.isRain || precip.isHail
        // The man holds an umbrella for rain or hail, or when a subclass asks for the umbrella
        // hand, and only while outside.
        selectUmbrella((isRainOrHail || doNeedUmbrellaHand()) && isOutside)
    }

    /**
     * Subclass hook that can force the umbrella on when no rain or hail is falling.
     */
    protected open fun doNeedUmbrellaHand(): Boolean {
        return false
    }

    companion object {
        protected var ourManNameCounter = 0
        const val SYMBOL_SCALE = .35f
    }
}
