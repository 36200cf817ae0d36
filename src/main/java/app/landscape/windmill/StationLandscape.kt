/*
 * Builds the station scene in `doInit`. It creates a wind model and a view with fixed scale and
 * parallax settings. It then adds the sky, the land with a season book, the street life with
 * houses and seasonal decorations, static scenery, trains, windmills and mountains, plus a sound
 * controller when sound is available. `doContentPlay` passes the play state on to the wind model
 * and the sound controller, and `doDispose` releases both. The screenshot and video setups clear
 * the street life and fill it with people at a debug density.
 */
package app.landscape.windmill

import app.core.Range
import yo.lib.gl.effects.newyearTree.NewyearTreePart
import yo.lib.gl.stage.landscape.LandPart
import yo.lib.gl.stage.landscape.Landscape
import yo.lib.gl.stage.landscape.LandscapePart
import yo.lib.gl.stage.landscape.LandscapeView
import yo.lib.gl.stage.landscape.parts.BirdsPart
import yo.lib.gl.stage.landscape.parts.SnowmanPart
import yo.lib.gl.stage.landscape.parts.SpriteTreeSeasonBook
import yo.lib.gl.stage.landscape.parts.StaticObjectPart
import yo.lib.gl.stage.landscape.parts.airplane.AirplanesPart
import yo.lib.gl.stage.landscape.parts.balloon.BalloonsPart
import yo.lib.gl.stage.sky.ClassicSkyPart
import yo.lib.gl.stage.util.DynamicWindModel
import yo.lib.gl.town.street.Street
import yo.lib.sound.station.StationSoundController

class StationLandscape : Landscape() {
    /**
     * These `lateinit` fields are only assigned in `doInit`, so reading them earlier throws.
     * `StationHousePart` reads `trainsPart` and `StationPumpkinPart` reads `streetLife`.
     */
    lateinit var streetLife: StationStreetLife
    lateinit var houseLine: StreetHousesPart
    lateinit var trainsPart: TrainPart
    lateinit var windModel: DynamicWindModel
    /**
     * Stays null when the stage model has no sound manager.
     */
    private var soundController: StationSoundController? = null

    override fun doContentPlay(play: Boolean) {
        super.doContentPlay(play)
        // `windModel` is `lateinit`, so this call requires `doInit` to have run.
        windModel.play = play
        soundController?.setPlay(play)
    }

    override fun doDispose() {
        windModel.dispose()
        // Clearing the field after disposing keeps a second dispose call from disposing the
        // controller again.
        soundController?.let { it.dispose(); soundController = null }
        super.doDispose()
    }

    override fun doInit() {
        val windModel = DynamicWindModel()
        windModel.setStageModel(stageModel)
        // The wind model starts in the landscape's current play state rather than waiting for the
        // next `doContentPlay`.
        windModel.play = isPlay
        this.windModel = windModel

        val view = LandscapeView(this)
        view.setVectorScale(1.0666667f)
        view.setLandParallaxRadiusVector(30f, 10f)
        view.setParallaxFocalLength(1f)

        view.setParallaxDistanceToLand(700f)
        // With a vector scale of 1.0666667 this comes to about 7.718 pixels per meter.
        val pixelsPerMeter = view.vectorScale * 7.2352943f
        view.pixelsPerMeter = pixelsPerMeter
        this.view = view

        view.addSkyPart(ClassicSkyPart("sky"))

        val landPart = LandPart("land")
        view.addLandPart(landPart)
        val seasonBook = SpriteTreeSeasonBook("seasonBook")
        seasonBook.setServerResidenceForNativeLandscape(this, 0)
        landPart.add(seasonBook)

        val s = StationStreetLife("streetLife")
        streetLife = s
        // The house line is built on the first road of the street life, which is cast to `Street`.
        val street = s.roads[0] as Street
        houseLine = StreetHousesPart(s, street)
        s.add(houseLine)
        s.parallaxDistance = 700f
        seasonBook.add(s)

        val birdsPart = BirdsPart(300f, "birds", "streetLife")
        birdsPart.parallaxDistance = Float.POSITIVE_INFINITY
        birdsPart.birdType = "crow"
        seasonBook.add(birdsPart)
        birdsPart.setVectorHeight(150f)

        val airPlanesPart = AirplanesPart()
        airPlanesPart.yRange = Range(500f, 980f)
        airPlanesPart.distanceRange = Range(500f, 2500f)
        seasonBook.add(airPlanesPart)

        val out = BalloonsPart("balloons", "streetLife")
        out.zRange = Range(350f, 1200f)
        // The balloon ground level is 990 vector units, scaled to screen units.
        out.setGroundLevel(view.vectorScale * 990f)
        seasonBook.add(out)

        // `part` is typed as `LandscapePart` so the later static-object and windmill parts can be
        // stored in the same variable.
        var part: LandscapePart = NewyearTreePart(169f, "newyearTree", null)
        part.vectorX = 325f
        part.vectorY = 1155.1f
        s.add(part)

        val snowMan = SnowmanPart("snowman")
        snowMan.vectorX = 709f
        snowMan.vectorY = 1161.1f
        snowMan.distance = 169f
        snowMan.scale = view.vectorScale * .6f
        s.add(snowMan)

        var pumpkinPart = StationPumpkinPart()
        s.add(pumpkinPart)

        val quest = stageModel.eggHuntModel
        // The egg hunt part is added only if enabled when the landscape initialises; later changes
        // are not checked here.
        if (quest.isEnabled) {
            s.add(EggHuntPart())
        }

        var staticPart: StaticObjectPart = StaticObjectPart("tunnelFront", 10f)
        staticPart.parallaxDistance = 700f
        staticPart.snowAlways = true
        seasonBook.add(staticPart)

        part = StaticObjectPart("asphalt", 170f)
        part.parallaxDistance = 700f
        seasonBook.add(part)

        part = StaticObjectPart("rails", 10f)
        part.parallaxDistance = 700f
        seasonBook.add(part)

        staticPart = StaticObjectPart("tunnelBack", 10f)
        staticPart.parallaxDistance = 700f
        seasonBook.add(staticPart)

        trainsPart = TrainPart()
        trainsPart.parallaxDistance = 700f
        seasonBook.add(trainsPart)

        part = WindmillPart("windTurbineBig", 1500f)
        part.parallaxDistance = 1000f
        seasonBook.add(part)

        part = WindmillPart("windTurbineSmall", 2000f)
        part.parallaxDistance = 1000f
        seasonBook.add(part)

        staticPart = StaticObjectPart("riverValley", 1000f)
        staticPart.parallaxDistance = 2000f
        staticPart.snowInWinter = true
        seasonBook.add(staticPart)

        staticPart = StaticObjectPart("river", 2000f)
        staticPart.parallaxDistance = 2000f
        staticPart.snowInWinter = true
        seasonBook.add(staticPart)

        seasonBook.add(MountainsPart())

        // The controller is created only when a sound manager exists, which is why
        // `soundController` is nullable and accessed with `?.`.
        if(stageModel.soundManager != null) {
            val controller = StationSoundController(stageModel, windModel)
            controller.setPlay(isPlay)
            controller.start()
            soundController = controller
        }
    }

    override fun setupScreenshot(shotId: String) {
        // Both capture setups set the density to 1 and saturate the crowd, but only screenshots
        // also park a passenger train.
        val landscapePart = streetLife
        landscapePart.clear()
        landscapePart.menController.densityController.debugDensity = 1f
        landscapePart.menController.saturate()
        trainsPart.parkPassengerTrain()
    }

    override fun setupVideoCapture(videoId: String) {
        val landscapePart = streetLife
        landscapePart.clear()
        landscapePart.menController.densityController.debugDensity = 1f
        landscapePart.menController.saturate()
    }
}
