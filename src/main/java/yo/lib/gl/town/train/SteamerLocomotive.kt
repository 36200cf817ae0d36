/*
 * Draws, animates and voices a steam locomotive in a landscape scene. The constructor finds named
 * child containers, places the engine armature, engineer and headlight, and starts the engine
 * sound loop. doStageAdded then builds the smoke and steam emitters. Because steam is created only
 * there, doPlayChange, doStageModelChange, doUpdateLight and tick need the stage-added step to
 * have run first. Each tick ties sound rate, pan and volume, armature speed and wheel spin to the
 * train's velocity and position, decays boost steam, and plays a pending horn. doUpdateLight tints
 * every part with one shared depth-based color transform.
 */
package yo.lib.gl.town.train

import dragonBones.Armature

import kotlin.math.max
import kotlin.math.min

import app.core.Orientation
import app.core.Range
import app.render.TextureRegion as Texture
import app.audio.PooledSound

import rs.lib.mp.color.ColorMath
import rs.lib.mp.event.Listener
import rs.lib.mp.display.DisplayObject
import rs.lib.mp.display.DisplayObjectContainer
import rs.lib.mp.display.Rectangle
import rs.lib.util.MathUtils

import yo.lib.gl.effects.smoke.TrainSmoke
import yo.lib.gl.stage.landscape.LandscapeView
import yo.lib.gl.stage.model.YoStageModelDelta
import yo.lib.gl.town.man.Man

class SteamerLocomotive : Locomotive {
    /**
     * Main container of the locomotive.
     */
    private val locoContainer: DisplayObjectContainer
    private val body: DisplayObjectContainer
    private val colorDob: DisplayObjectContainer
    private val tender: DisplayObjectContainer
    private val tenderColor: DisplayObjectContainer
    private val top: DisplayObjectContainer
    private val wheel3: DisplayObjectContainer
    private var wheel3RotatedPart: DisplayObjectContainer
    /**
     * Filled in doUpdateLight and assigned to every tinted part, so all parts share one transform
     * object.
     */
    private val lightCt = ColorMath.createIdentity()
    private val headlight: DisplayObject
    private var engineArmature: Armature
    internal lateinit var smoke: TrainSmoke
    private lateinit var steam: TrainSmoke
    /**
     * NaN means no horn is pending; otherwise the horn sounds once when the train passes this x.
     */
    private var soundHornX: Float = Float.NaN
    /**
     * Runs from 1 (fresh burst) down; tick lowers it by 0.001 per elapsed millisecond while boost
     * steam fades.
     */
    private var steamLevel: Float = 1f
    private val maxEngineVolume = 0.3f
    private var engineSoundLoop: PooledSound

    /**
     * True starts steam generation at full level and plays the steam sound. False only resets the
     * level, and generation is then wound down by tick.
     */
    private val onBoostSteamChange =
        Listener<Boolean> { event ->
            if (event != null) {
                val releasing = event
                if (releasing) {
                    steam.generating = releasing
                    setSteamLevel(1f)
                    train.startSound("train/train_steam")
                } else {
                    setSteamLevel(1f)
                }
            }
        }

    constructor(
        train: Train,
        landscapeView: LandscapeView,
        locoContainer: DisplayObjectContainer,
        engineArmature: Armature,
        engineer: Man,
        headlight: DisplayObject
    ) :
            super(train, landscapeView, locoContainer) {

        this.locoContainer = locoContainer
        body = locoContainer.getChildByName("locomotive_body") as DisplayObjectContainer
        colorDob = locoContainer.getChildByName("lokomotiv_color") as DisplayObjectContainer
        tender = locoContainer.getChildByName("tender_black") as DisplayObjectContainer
        tenderColor = locoContainer.getChildByName("tender_color") as DisplayObjectContainer
        top = locoContainer.getChildByName("top") as DisplayObjectContainer
        wheel3 = locoContainer.getChildByName("wheel3") as DisplayObjectContainer
        this.headlight = headlight

        engineSoundLoop = PooledSound(landscapeView.stageModel.soundManager, "train/steam_train_motion_loop.ogg")
        engineSoundLoop.setVolume(maxEngineVolume)

        this.engineArmature = engineArmature
        val armature = this.engineArmature
        armature.animation.gotoAndPlay("default")
        armature.animation.timeScale = 1f

        val vectorScale = landscapeView.vectorScale

        val display = engineArmature.display as DisplayObject
        display.x = -25.8f * vectorScale
        display.y = -157.35f * vectorScale

        // Inserting at size - 1 places the armature just below the current top child.
        locoContainer.addChildAt(display, locoContainer.children.size - 1)
        setWheelRadius(18.725f)
        attachX = 471f * vectorScale
        readWheels(locoContainer)

        wheel3RotatedPart = wheel3.getChildByName("rotatedPart") as DisplayObjectContainer

        engineer.autodispose = true
        locoContainer.addChildAt(engineer, 0)
        // Uniform position multiplier; at 1, the engineer sits at (272, -65) times vectorScale.
        val mans = 1f
        engineer.x = 272 * mans * vectorScale
        engineer.y = -65 * mans * vectorScale

        val lights = this.headlight
        lights.x = 30 * mans * vectorScale
        lights.y = -74 * mans * vectorScale
        lights.name = "head_light"
        // Gives the headlight an empty hit rectangle.
        lights.hitRect = Rectangle(0f, 0f, 0f, 0f)
        locoContainer.addChild(lights)
    }

    private fun addSmoke() {
        // An existing puff container of this name is reused, else a new one is made; either way it
        // is added to the train's parent.
        val parent = train.parent ?: throw IllegalStateException("Required value was null.")
        var container =
            parent.getChildByName("smokePuffContainer") as DisplayObjectContainer?
        if (container == null) {
            container = DisplayObjectContainer()
            container.name = "smokePuffContainer"
        }

        parent.addChild(container)
        val spriteTree = landscapeView.yostage.textureController.landscapeShareTask.spriteTree
        val puffs = spriteTree.buildTexturesForKey("Puff2") as Array<Texture>
        this.smoke = TrainSmoke(puffs, container)
        smoke.x = 47 * landscapeVectorScale
        smoke.y = -120 * landscapeVectorScale
        var s = 1 * landscapeVectorScale
        smoke.scaleX = s
        smoke.scaleY = s
        locoContainer.addChildAt(smoke, 0)
        smoke.temperature = this.temperature
        smoke.windSpeed = safeWindSpeed
        smoke.saturate()
        smoke.play = isPlay()
    }

    /**
     * Same container lookup as addSmoke, under its own name, with the emitter placed lower and
     * nearer the front.
     */
    private fun addSteam() {
        val parent = train.parent ?: throw IllegalStateException("Required value was null.")
        var container = parent.getChildByName("steamPuffContainer") as DisplayObjectContainer?
        if (container == null) {
            container = DisplayObjectContainer()
            container.name = "steamPuffContainer"
        }
        parent.addChild(container)

        val spriteTree = landscapeView.yostage.textureController.landscapeShareTask.spriteTree

        val puffs = spriteTree.buildTexturesForKey("Puff2") as Array<Texture>

        steam = TrainSmoke(puffs, container)
        steam.x = 61 * landscapeVectorScale
        steam.y = -23 * landscapeVectorScale
        var s = 1 * landscapeVectorScale
        steam.scaleX = s
        steam.scaleY = s

        // The emitter push opposes the train's direction sign: a sign of 1 gives -200, a sign of
        // -1 gives 200.
        steam.emitterDx = (-200 * Orientation.getSign(train.direction)).toFloat()
        steam.emitterDy = 0f

        // Applies the current steamLevel parameters before the emitter is shown.
        updateSteam()

        locoContainer.addChildAt(steam, 0)
        steam.temperature = this.temperature
        steam.windSpeed = safeWindSpeed
        steam.generating = false
        steam.play = isPlay()
        // If boost steam is already being released when added, the emitter is saturated and starts
        // generating at full top alpha right away.
        if (train.releasingBoostSteam) {
            steam.saturate()
            steam.generating = true
            steam.topAlpha = 1f
        }
    }

    /**
     * Falls back to 0 when the stage model has no wind value (NaN).
     */
    private val safeWindSpeed: Float
        private get() {
            val result = stageModel.windSpeed2d
            if (java.lang.Float.isNaN(result)) {
                return 0f
            }
            return result
        }

    private val temperature: Float
        private get() = stageModel.weather.temperature.value

    /**
     * Skips the parameter rebuild when the level is unchanged.
     */
    private fun setSteamLevel(value: Float) {
        if (steamLevel == value) return
        steamLevel = value
        updateSteam()
    }

    private fun startHornSound() {
        train.startSound("train/train_horn_01")
    }

    /**
     * Derives emitter parameters from steamLevel. At level 1 the base is 0.75, the offset works
     * out to 0.75, so start scale spans 0 to 1.5 and scaleSpeed is 0.4. At level 0 the span is 0
     * to 0.5 and scaleSpeed is 0.2.
     */
    private fun updateSteam() {
        steam.topAlpha = steamLevel
        var seconds = 0.5f
        steam.topAlphaPhaseMs = (seconds * 1000).toLong()
        seconds = 0.8f
        steam.fadeAlphaPhaseMs = (seconds * 1000).toLong()
        seconds = 10f
        var seconds2 = 48f
        steam.spawnIntervalRange = Range(seconds, seconds2)
        seconds = 0.5f * steamLevel + 0.25f
        seconds2 = 100f
        var offset = seconds / seconds2 * seconds2
        steam.startScaleRange = Range(
            seconds - offset,
            seconds + offset
        )
        steam.scaleSpeed = 0.2f * steamLevel + 0.2f
    }

    /**
     * The engine loop is released after the base teardown.
     */
    override fun doDispose() {
        super.doDispose()
        engineSoundLoop.release()
    }

    /**
     * Smoke is checked because it is lateinit; steam is assumed to exist already.
     */
    override fun doPlayChange(newState: Boolean) {
        if (this::smoke.isInitialized) smoke.play = newState
        steam.play = newState
    }

    /**
     * Emitters are built before the base handler runs.
     */
    override fun doStageAdded() {
        addSmoke()
        addSteam()
        super.doStageAdded()
    }

    /**
     * With a 20% chance, a horn is queued for the middle of the land. The boost listener added
     * here is removed in doStageRemoved.
     */
    override fun doStageAddedBeforeLight() {
        super.doStageAddedBeforeLight()
        val land = landscapeView.land ?: throw IllegalStateException("Required value was null.")
        if (Math.random() < 0.2) {
            soundHornX = land.width / 2f
        }
        train.onBoostSteamChange.add(onBoostSteamChange)
    }

    override fun doStageModelChange(delta: YoStageModelDelta) {
        if (this::smoke.isInitialized) smoke.temperature = temperature
        steam.temperature = temperature
        super.doStageModelChange(delta)
    }

    /**
     * Unsubscribes first, then disposes each emitter unless it is already disposed.
     */
    override fun doStageRemoved() {
        super.doStageRemoved()
        train.onBoostSteamChange.remove(onBoostSteamChange)
        if (this::smoke.isInitialized) {
            if (!smoke.isDisposed) smoke.dispose()
        }
        if (!steam.isDisposed) steam.dispose()
    }

    override fun doTapDown() {
        startHornSound()
    }

    override fun doTapUp() {
        // we do not use this event
    }

    override fun doUpdateLight() {
        if (stage == null) return

        // World depth converted to meters for the stage model's color lookup.
        val zf = worldZ / landscapeView.pixelsPerMeter

        stageModel.findColorTransform(lightCt, zf)
        if (this::smoke.isInitialized) {
            val puffContainer = smoke.resolvePuffContainer()
            val puffCt = puffContainer.requestColorTransform()
            // Smoke puffs get a fixed base color multiplied by the light; steam puffs take the
            // light transform unchanged.
            ColorMath.setColorRgba(puffCt, 0x6E6D68)
            ColorMath.multiply(puffCt, lightCt, puffCt)
            puffContainer.applyColorTransform()
        }
        val container = steam.resolvePuffContainer()
        container.colorTransform = lightCt

        body.colorTransform = lightCt
        colorDob.colorTransform = lightCt
        tender.colorTransform = lightCt
        tenderColor.colorTransform = lightCt
        top.colorTransform = lightCt
        (engineArmature.display as DisplayObject).colorTransform = lightCt
        wheel1?.colorTransform = lightCt
        wheel2?.colorTransform = lightCt
        wheel3.colorTransform = lightCt
        val lm = stageModel.light
        // The headlight shows only when it is dark for humans, and then takes its own "light"
        // transform for the same depth.
        headlight.isVisible = lm.isDarkForHuman
        if (headlight.isVisible) {
            val ct = headlight.requestColorTransform()
            stageModel.findColorTransform(ct, zf, "light")
            headlight.applyColorTransform()
        }
    }

    /**
     * The engine loop is enabled and requested together with the play state.
     */
    override fun setPlay(value: Boolean) {
        super.setPlay(value)
        engineSoundLoop.setEnabled(value)
        engineSoundLoop.setPlayRequested(value)
    }

    public override fun isPlay(): Boolean {
        return super.isPlay()
    }

    override fun tick(elapsedMs: Long) {

        val vectorScale = landscapeView.vectorScale


        val land = landscapeView.land ?: throw IllegalStateException("Required value was null.")

        // Speed reference: velocities from 0 to r drive both the rate (0.95 to 1) and the volume
        // (0 to maxEngineVolume).
        val r = vectorScale * 0.2f
        engineSoundLoop.setRate(MathUtils.mapRange(train.vx, 0f, r, 0.95f, 1f))

        var pan = train.screenX
        val view = landscapeView
        // Maps screen position to stereo pan. screenX 0 gives -1, half the view width gives 0, the
        // full width gives 1; values off screen are clamped.
        pan = 2 * (pan / view.width) - 1
        engineSoundLoop.setPan(min(1f, max(-1f, pan)))

        var volume = MathUtils.mapRange(train.vx, 0f, r, 0f, maxEngineVolume)
        val x = train.x
        // Fades the volume to 0 over soundFadeDistance before the left land edge and past the
        // right edge.
        volume = MathUtils.mapRange(x, 0f - train.soundFadeDistance, 0f, 0f, volume)
        volume = MathUtils.mapRange(x, land.width.toFloat(), land.width + train.soundFadeDistance, volume, 0f)

        engineSoundLoop.setVolume(volume)

        // A velocity of 0.05 plays the engine animation at normal speed, and 0 freezes it.
        engineArmature.animation.timeScale = train.vx / 0.05f

        val dt = elapsedMs.toFloat()
        val dtSeconds = dt / 1000
        // The armature advances only while playing, although its time scale is set every tick.
        if (isPlay()) engineArmature.advanceTime(dtSeconds)

        // rotate wheels
        val dangle = -dt * train.vx * dxToAngleFactor
        if (wheel1RotatedPart != null) {
            wheel1RotatedPart!!.rotation += dangle
        }
        if (wheel2RotatedPart != null) {
            wheel2RotatedPart!!.rotation += dangle
        }
        wheel3RotatedPart.rotation += dangle

        // Winds down steam once boost release has ended. At 16 ms per tick the level drops 0.016
        // per tick. After about 1000 ms it falls below 0, resets to 1 and generation stops.
        if (steam.generating&&!train.releasingBoostSteam && !java.lang.Float.isNaN(
                steamLevel
            )
        ) {
            setSteamLevel(steamLevel - dt * 0.001f)
            steam.topAlpha = steamLevel
            if (steamLevel < 0) {
                setSteamLevel(1f)
                steam.generating = false
            }
        }

        if (!java.lang.Float.isNaN(soundHornX)) {
            // Positive once the train has moved past soundHornX in its direction of travel.
            // soundHornX is then cleared to NaN so the horn plays only once.
            val trainForward = (x - soundHornX) * (train.getDirectionSign())
            if (trainForward > 0) {
                soundHornX = Float.NaN
                startHornSound()
            }
        }

        // The base tick runs after all locomotive-specific updates.
        super.tick(elapsedMs)
    }
}
