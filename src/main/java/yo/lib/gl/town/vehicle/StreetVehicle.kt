/*
 * Places a vehicle sprite on a street lane, chosen at random or given, and moves it along screen X
 * until it passes the border ahead, where exited is called. setStreetLocation attaches the vehicle
 * to the lane, the street and street life, picks depth, direction and start X, then recolours it
 * through doUpdateLight. Each frame, tickSpeed eases vx toward a target speed, and tickMotion
 * advances the position, turns the wheels and keeps the ground light mask aligned. Headlight parts
 * exist only after addHeadlight, and doDispose detaches the mask, lane and engine sound before the
 * base cleanup runs.
 */
package yo.lib.gl.town.vehicle

import app.core.DebugLog
import app.core.Range
import app.audio.PooledSound
import app.core.Orientation.rotateOrientation
import kotlin.math.abs
import rs.lib.gl.display.DisplayUtil
import rs.lib.mp.color.ColorMath
import rs.lib.mp.display.DisplayObject
import rs.lib.mp.display.Point2
import rs.lib.util.RandomUtils
import yo.lib.gl.town.car.CarStreet
import yo.lib.gl.town.street.StreetLane
import yo.lib.gl.town.street.StreetLife
import yo.lib.gl.town.street.StreetLocation

/**
 * Vehicle constrained to move on the fixed path.
 */
open class StreetVehicle : Vehicle {
    /**
     * Refreshed from the light model on each doUpdateLight and decides whether the headlight and
     * ground light show.
     */
    @JvmField
    protected var isDark = false
    @JvmField
    val streetLife: StreetLife
    @JvmField
    var lane: StreetLane? = null
    private var headLightMc: DisplayObject? = null
    private var groundLightPoint: Point2? = null
    private var groundLightMask: DisplayObject? = null

    /**
     * Scratch point reused by layoutGroundLight, so it allocates no point per call.
     */
    private var tempPoint = Point2()
    private var engineSoundLoop: PooledSound? = null
    private var body: DisplayObject? = null
    private var front: DisplayObject? = null
    private var back: DisplayObject? = null
    private var colorLayer1: DisplayObject? = null
    private var colorLayer2: DisplayObject? = null
    /**
     * Unscaled content width, measured in the constructor or replaced by setVectorIdentityWidth;
     * boundsWidth multiplies it by abs(scaleX).
     */
    private var identityWidth = Float.NaN
    private val symbolScale: Float
    /**
     * Tint colours for colorLayer and colorLayer2, combined with the light transform in
     * doUpdateLight.
     */
    @JvmField
    var color1: Int = -1
    @JvmField
    var color2: Int = -1

    @JvmField
    var honkSoundNames: Array<String>? = null
    @JvmField
    var tapSoundNames: Array<String>? = null


    val speedRange: Range

    @JvmField
    protected var preferredAcceleration = Float.NaN
    /**
     * Scratch transform rebuilt from a tint and the light transform for each colour layer.
     */
    @JvmField
    protected var v = ColorMath.createIdentity()
    @JvmField
    protected var light = ColorMath.createIdentity()
    // colortransform used for air perspective
    @JvmField
    protected var airLight = ColorMath.createIdentity()

    /**
     * The name gets a running instance number as a suffix. Speeds, acceleration and sound fade
     * distance are multiplied by vectorScale, so with vectorScale 2 the default speed range
     * becomes 0.16 to 0.30.
     */
    constructor (streetLife: StreetLife, symbolName: String, symbolScale: Float = 1f) : super(streetLife.view, streetLife.actorsSpriteTree.buildDobForKey(symbolName) as DisplayObject, symbolScale) {
        this.streetLife = streetLife
        this.symbolScale = symbolScale
        name = (content as DisplayObject).name + "-" + ourInstanceCounter
        ourInstanceCounter++
        identityWidth = DisplayUtil.getObjectWidth(content)
        vx = 0f
        setProjector(streetLife.projector)
        setZOrderUpdateEnabled(true)
        val lv = landscapeView
        val scale2 = lv.vectorScale
        speedRange = Range(Companion.DEFAULT_SPEED_RANGE.start * scale2, Companion.DEFAULT_SPEED_RANGE.end * scale2)
        preferredAcceleration = Companion.DEFAULT_ACCELERATION * scale2
        soundFadeDistance = 500 * scale2
        // Optional named children; any missing one stays null and is skipped when lighting.
        body = container.getChildByName("body")
        front = container.getChildByName("front")
        back = container.getChildByName("back")
        colorLayer1 = container.getChildByName("colorLayer")
        colorLayer2 = container.getChildByName("colorLayer2")
        readWheels(container)
    }

    /**
     * Maps the headlight position plus the groundLightPoint offset from this vehicle's space into
     * the mask parent's space, and returns without change unless the headlight, offset and mask
     * all exist.
     */
    private fun layoutGroundLight() {
        val head = headLightMc ?: return
        val glp = groundLightPoint ?: return
        val mask = groundLightMask ?: return
        val p = tempPoint
        p.x = head.x + glp.x
        p.y = head.y + glp.y
        var p2 = localToGlobal(p, p)
        // checkNotNull throws IllegalStateException if the mask has no parent.
        p2 = checkNotNull(mask.parent).globalToLocal(p2, p2)
        mask.x = p2.x
        mask.y = p2.y
    }

    private fun tapSound() {
        val tapSoundNames = this.tapSoundNames
        if (tapSoundNames != null) {
            val name = RandomUtils.pickFromStringArray(tapSoundNames)
            honk(name)
        }
    }

    @Suppress("IfThenToElvis")
    protected fun addHeadlight(x: Float, y: Float) {
        val scale = this.landscapeView.vectorScale * symbolScale
        val head = this.streetLife.actorsSpriteTree.buildDobForKey("HeadLight") as DisplayObject
        head.x = scale * x
        head.y = scale * y
        head.name = "head_light"
        this.headLightMc = head
        addChild(head)
        val groundLight = this.streetLife.actorsSpriteTree.buildDobForKey("GroundHeadLightMask")
        if (groundLight != null) {
            groundLight.name = "ground_light_mask"
            groundLight.alpha = .5f
            addChild(groundLight)
        }
        this.groundLightMask = groundLight
    }

    /**
     * Mask, lane and engine sound are released and nulled first, so a repeated call skips them.
     */
    override fun doDispose() {
        groundLightMask?.let {
            it.parent?.removeChild(it)
            groundLightMask = null
        }
        lane?.let {
            it.street.remove(this)
            lane = null
        }
        engineSoundLoop?.let {
            it.release()
            engineSoundLoop = null
        }
        super.doDispose()
    }

    override fun doTapSound() {
        tapSound()
    }

    /**
     * 1) Darkens vehicle color to match land.
     * 2) Adjusts brightness to atmosphere.
     */
    override fun doUpdateLight() {
        val stageModel = this.landscapeView.stageModel
        val lightModel = stageModel.light
        isDark = lightModel.isDarkForHuman;
        // space is worldZ in meters; light is the transform for that distance and airLight the one
        // asked for with the "light" key, used on lamps and the rear light.
        val space = worldZ / this.landscapeView.pixelsPerMeter
        stageModel.findColorTransform(light, space)
        stageModel.findColorTransform(airLight, space, "light")
        body?.let {
                it.colorTransform = light
            }
        front?.let { it.colorTransform = light }
        back?.let {it.colorTransform = light }
        wheel1?.let {it.colorTransform = light }
        wheel2?.let {it.colorTransform = light }
        colorLayer1?.let {
            // Multiplying the tint by light darkens coloured panels together with the body.
            ColorMath.setTint(v, color1)
            ColorMath.multiplyInPlace(v, light)
            it.colorTransform = v
        }
        colorLayer2?.let {
            ColorMath.setTint(v, color2)
            ColorMath.multiplyInPlace(v, light)
            it.colorTransform = v
        }
        headLightMc?.let {
            // The headlight shows only in the dark and then uses airLight.
            it.isVisible = isDark
            it.colorTransform = if (isDark) airLight else light
        }
        container.getChildByName("rear_light")?.let {
            it.colorTransform = airLight
        }
        container.getChildByName("shadow")?.let {
            it.colorTransform = light
        }
        groundLightMask?.let {
            it.isVisible = isDark
            it.colorTransform = airLight
        }
    }

    override fun isPlay(): Boolean {
        return super.isPlay()
    }

    val boundsWidth: Float
        get() = identityWidth * abs(scaleX)

    open fun randomise() {
        // Keeps a preferredVx that is already set; only a NaN value is drawn from speedRange.
        if (preferredVx.isNaN()) {
            preferredVx = RandomUtils.randomFloat(speedRange)
        }
    }

    fun randomiseLane(): StreetLane {
        val streetLife = this.streetLife
        // Picks a random entry of carStreetIndices and throws if that list is empty or the road is
        // not a CarStreet; a street with two lanes gets either lane with probability 0.5, any
        // other gets lane 0.
        val roadIndex: Int = streetLife.carStreetIndices[(Math.random() * streetLife.carStreetIndices.size).toInt()]
        val road = streetLife.roads[roadIndex]
        val street = road as CarStreet
        val laneIndex = if (street.lanes.size == 2) {
            if (Math.random() < .5) 0 else 1
        } else {
            0
        }
        return street.lanes[laneIndex]
    }

    @JvmOverloads
    fun randomiseLocation(setWorldZ: Boolean, lane: StreetLane? = null) {
        val location = StreetLocation()
        location.lane = lane ?: randomiseLane()
        // Anchor 1 makes setStreetLocation snap to a border; otherwise x is uniform between
        // leftBorderX and rightBorderX.
        if (setWorldZ) location.anchor = 1 else location.x = (leftBorderX + (rightBorderX - leftBorderX) * Math.random()).toFloat()
        setStreetLocation(location)
    }

    override fun setPlay(value: Boolean) {
        super.setPlay(value)
        // The engine loop's enabled state follows value, while play is always requested.
        val sound = engineSoundLoop
        if (sound != null) {
            sound.setEnabled(value)
            sound.setPlayRequested(true)
        }
    }

    /**
     * Setup speed range, scaled by the landscape vector scale.
     */
    protected fun setSpeedRange(min: Float, max: Float) {
        val lv = landscapeView
        val scale = lv.vectorScale
        speedRange.setRange(min * scale, max * scale)
    }

    /**
     * Attach actor to street with location
     */
    fun setStreetLocation(loc: StreetLocation) {
        val lane = loc.lane
        val x = loc.x
        val anchor = loc.anchor
        var z = loc.z
        // The same lane returns early with nothing changed; a different lane first removes the
        // actor from streetLife so that addActor below does not meet it twice.
        if (this.lane === lane) return
        if (this.lane != null) streetLife.removeActor(this)
        this.lane = lane
        if (preferredVx.isNaN()) {
            preferredVx = RandomUtils.randomFloat(speedRange)
        }
        // randomly placed in Z direction of street
        val t = Math.random().toFloat()
        if (z.isNaN()) {
            z = lane.z1 + (lane.z2 - lane.z1) * t
        }
        worldZ = z
        var direction = lane.direction
        // Outside web and test builds, traffic side 1 rotates the lane direction.
        if (!DebugLog.isWebBuild && !DebugLog.isTestBuild && streetLife.countryTrafficSide == 1) {
            direction = rotateOrientation(direction)
        }
        this.setDirection(direction)
        var screenX = x
        // Anchor 1 with direction 2 starts at leftBorderX, every other anchor 1 or 2 case at
        // rightBorderX, and other anchors keep loc.x.
        if (anchor == 1 || anchor == 2) {
            // snap to a border
            screenX = if (anchor == 1 && direction == 2) leftBorderX else rightBorderX
        }
        screenX = doFindVacantX(screenX)
        setScreenX(screenX)
        layoutGroundLight()
        // Registration comes before doUpdateLight, so lighting runs on an attached vehicle.
        streetLife.addActor(this)
        lane.street.add(this)
        doUpdateLight()
    }

    // method should check if point is occupied
    protected open fun doFindVacantX(x: Float): Float {
        return x
    }

    /**
     * The point is created on first use and then reused, scaled like addHeadlight so the offset
     * matches the headlight.
     */
    protected fun setVectorGroundLightPoint(x: Float, y: Float) {
        val s = landscapeView.vectorScale * symbolScale
        if (groundLightPoint == null) {
            groundLightPoint = Point2()
        }
        val p = checkNotNull(groundLightPoint)
        p.x = s * x
        p.y = s * y
    }

    /**
     * Replaces the measured width with a vector-unit value scaled to screen size.
     */
    protected fun setVectorIdentityWidth(value: Float) {
        this.identityWidth = value * (landscapeView.vectorScale * symbolScale)
    }

    /**
     * dx is the distance for this tick; the wheels turn by dx times dxToAngleFactor, and exited is
     * called once x passes the border in the direction of travel.
     */
    protected fun tickMotion(dt: Float) {
        val x0 = screenX
        val dx = vx * dt
        val x = x0 + dx * directionSign
        setScreenX(x)

        val dr = dx * dxToAngleFactor
        val wheel1 = wheel1RotatedPart
        wheel1?.let {
                it.rotation += dr
        }
        val wheel2 = this.wheel2RotatedPart
        wheel2?.let {
                it.rotation += dr
        }
        layoutGroundLight()
        if (directionSign > 0 && x > rightBorderX || directionSign < 0 && x < leftBorderX) {
            exited()
        }
    }

    // 'vx' slowly changes from current to a new value
    protected fun tickSpeed(dt: Float, newVx: Float, acceleration: Float) {
        // NaN leaves vx unchanged. For example vx 0.1, newVx 0.15, acceleration 0.0001 and dt 16
        // give a of 0.0016; (0.15 - 0.1016) * 0.0016 is positive, so vx becomes 0.1016. Once a
        // step would reach or overshoot the target, vx snaps to newVx.
        if (!newVx.isNaN() && vx != newVx) {
            var a = if (vx < newVx) {
                +acceleration
            } else {
                -acceleration
            }
            a *= dt
            if ((newVx - (vx + a)) * a > 0) {
                vx += a
            } else {
                vx = newVx
            }
        }
    }

    protected fun honk(soundName: String? = null) {
        honk(soundName, 1f)
    }

    fun honk(soundName: String?, loudness: Float) {
        // An explicit name wins; otherwise a random honkSoundNames entry is used, and with neither
        // nothing plays.
        val name = soundName ?: honkSoundNames?.let { RandomUtils.pickFromStringArray(it) } ?: return
        startSound(name, loudness)
    }

    companion object {
        /**
         * Base values in vector units, multiplied by vectorScale in the constructor.
         */
        protected const val DEFAULT_ACCELERATION = .0001f
        private var ourInstanceCounter = 0
        protected val DEFAULT_SPEED_RANGE = Range(.08f, .15f)
    }
}
