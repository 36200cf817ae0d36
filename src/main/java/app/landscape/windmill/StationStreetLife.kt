/*
 * Sets up the station street scene and moves its people around train visits. doStart must run
 * after the preload task made by doCreatePreloadTask, since it takes the sprite tree and armature
 * factories from it. It then builds the fling projector, lanterns, four benches, flowers and three
 * wait areas, and finally registers the house and terminal doors. Before a passenger train comes,
 * the wait areas are emptied and about half the seated men are removed. On arrival, new passengers
 * start in the wait areas and head for a gate or a street end. The first bench is shown only while
 * garlands are not, and doStageModelChange keeps its registration in step.
 */
package app.landscape.windmill

import android.widget.Toast
import app.core.FlingPhysics
import app.core.Range
import app.core.SystemContext as RsSystemContext
import rs.lib.mp.task.Task2
import yo.lib.gl.stage.landscape.LandscapePoint
import yo.lib.gl.stage.landscape.parts.StaticObjectPart
import yo.lib.gl.stage.model.YoStageModelDelta
import yo.lib.gl.town.bench.BenchPart
import yo.lib.gl.town.bench.ManBenchScript
import yo.lib.gl.town.bench.StreetBenchPart
import yo.lib.gl.town.lantern.Lanterns
import yo.lib.gl.town.man.ManRouteScript
import yo.lib.gl.town.street.ClassicTownActorsPreloadTask
import yo.lib.gl.town.street.GhostsController
import yo.lib.gl.town.street.Intersection
import yo.lib.gl.town.street.MenController
import yo.lib.gl.town.street.MotorbikesController
import yo.lib.gl.town.street.Road
import yo.lib.gl.town.street.Street
import yo.lib.gl.town.street.StreetDoorLocation
import yo.lib.gl.town.street.StreetLife
import yo.lib.gl.town.street.StreetLocation
import yo.lib.gl.town.train.PassengerTrain
import yo.lib.gl.town.waitarea.WaitArea

class StationStreetLife(path: String) :
    StreetLife(path) {
    private lateinit var classicTownActorsPreloadTask: ClassicTownActorsPreloadTask
    /**
     * The only road; every roads[0] as Street cast in this class relies on it being a Street.
     */
    private val streetRoads = arrayOf<Road>(Street(0f, 1200f, 780f, 790f))
    /**
     * No intersections, so the map is built from the one street alone.
     */
    private val intersectionList = arrayOf<Intersection>()

    init {
        // The road is known from the start, so that the landscape can lay the houses along it.
        roads = streetRoads.asList()
    }

    /**
     * Each of the eight doors is registered both as a gate and as an entrance. The cast throws
     * ClassCastException if the landscape is not a StationLandscape.
     */
    private fun addDoorLocations() {
        val road = streets[0]
        val landscape = landscape
        val stationLandscape =
            landscape as StationLandscape
        val gates = arrayOf<StreetDoorLocation>(
            StreetDoorLocation(this, stationLandscape.houseLine.house1.door, "house1", road, null),
            StreetDoorLocation(this, stationLandscape.houseLine.house2.door, "house2", road, null),
            StreetDoorLocation(this, stationLandscape.houseLine.house3.door, "house3", road, null),
            StreetDoorLocation(this, stationLandscape.houseLine.terminal.door1, "terminal1", road, null),
            StreetDoorLocation(this, stationLandscape.houseLine.terminal.door2, "terminal2", road, null),
            StreetDoorLocation(this, stationLandscape.houseLine.terminal.door3, "terminal3", road, null),
            StreetDoorLocation(this, stationLandscape.houseLine.house4.door, "house4", road, null),
            StreetDoorLocation(this, stationLandscape.houseLine.house5.door, "house5", road, null)
        )

        for (doorLocation in gates) {
            addGateLocation(doorLocation)
            addEntranceLocation(doorLocation)
        }
    }

    private fun sendBoyWalking() {
        val menController = getMenController()
        val boy = menController.factory.createMan("boy")
        boy.randomise()
        val road = streets[0]
        val end0 = StreetLocation()
        end0.road = road
        // The boy walks between scaled x 340 and 820. end1 copies end0's z, so both ends sit at
        // the same street depth.
        end0.x = 340 * vectorScale
        end0.z = road.randomiseZ()
        val end1 = StreetLocation()
        end1.x = 820 * vectorScale
        end1.z = end0.z
        end1.road = road
        val route = getMenController().randomiseRoute(end0, end1)
        val routeScript = ManRouteScript(boy, route)
        boy.runScript(routeScript)
    }

    private fun triggerSeating() {
        seatGentlemanOnBench()
    }

    private fun triggerBoyWalk() {
        sendBoyWalking()
    }

    fun spawnTrainPassengers(train: PassengerTrain) {
        // The count truncates: a passengerDensity of 0.5 gives (12 * 0.5).toInt() = 6 men, and any
        // density below 1/12 gives none.
        val n = (12 * train.passengerDensity).toInt()
        for (i in 0 until n) {
            val man = menController.createRandomMan()
            val waitAreas: List<WaitArea> = this.waitAreas
            // Math.random() is below 1, so r.toInt() always indexes inside the list; an empty
            // waitAreas list would throw here.
            val r = Math.random() * waitAreas.size
            val wa = waitAreas[r.toInt()]
            val start = wa.randomizeEntranceLocation()
            var finish: StreetLocation? = null
            // In 30% of cases the passenger leaves by a street end. A start left of half the stage
            // width uses end 1, otherwise end 2. The other 70% go to a random gate. checkNotNull
            // throws IllegalStateException if stage is null.
            if (Math.random() < 0.3) {
                val st = roads[0] as Street
                val w = checkNotNull(stage).width.toFloat()
                val co = if (start.x < w / 2) 1 else 2
                finish = menController.randomiseStreetEntrance(st, co)
            } else {
                finish = randomiseGate()
            }
            val router = menController.router
            val route = router.buildRoute(start, finish)

            val routeScript = ManRouteScript(man, route)
            man.runScript(routeScript)
        }
    }

    /**
     * The people waiting on the platform board the train.
     */
    override fun prepareForPassengerTrain() {
        disposeAllMen()
    }

    override fun onPassengerTrainArrived(train: PassengerTrain) {
        spawnTrainPassengers(train)
    }

    fun getStreetRoads(): Array<Road> {
        return streetRoads
    }

    /**
     * Every wait area is emptied. Each occupied seat's man is disposed with a 0.5 chance, so on
     * average half the seated men stay.
     */
    fun disposeAllMen() {
        for (wa in waitAreas) {
            wa.disposeAllMen()
        }

        for (b in benches) {
            for (seat in b.seats) {
                if (seat.man != null && seat.occupied) {
                    val r = Math.random()
                    if (r < 0.5) {
                        seat.man.dispose()
                    }
                }
            }
        }
    }

    override fun doCreateGhostsController(): GhostsController {
        val gc = GhostsController(this)
        // The ghosts' path points, given as landscape x/z pairs.
        gc.vectorPoints = arrayOf(
            LandscapePoint.xz(414f, 1166f),
            LandscapePoint.xz(600f, 1018f),
            LandscapePoint.xz(600f, 1145f),
            LandscapePoint.xz(365f, 982f)
        )
        return gc
    }

    override fun doCreateMenController(): MenController {
        return StationMenController(this)
    }

    override fun doCreateMotorbikesController(): MotorbikesController? {
        // This street has no motorbikes.
        return null
    }

    override fun doCreatePreloadTask(): Task2 {
        val task = ClassicTownActorsPreloadTask(yostage)
        // Kept so doStart can read the loaded sprite tree and armature factories. If doStart runs
        // before this, the lateinit access throws UninitializedPropertyAccessException.
        classicTownActorsPreloadTask = task
        return task
    }

    /**
     * Returns true only when the name matched one of the two events and it ran; false leaves the
     * event unhandled.
     */
    override fun doSpecialEvent(name: String?): Boolean {
        if (name == "w") {
            triggerBoyWalk()
            return true
        }

        if (name == "e") {
            triggerSeating()
            return true
        }

        return false
    }

    /**
     * Set in doStart; doStageModelChange reads it, so it must not run before doStart.
     */
    private lateinit var bench1: StreetBenchPart

    override fun doStageModelChange(delta: YoStageModelDelta) {
        super.doStageModelChange(delta)
        val monitor = stageModel.newYearMonitor
        // Visibility is reapplied on every change. The bench is only added or removed when
        // haveBench disagrees with it, so addBench or removeBench never repeats for a state it
        // already has.
        val visible = !monitor.toShowGarlands()
        bench1.visible = visible
        val hasFirstBench = haveBench(bench1)
        if (hasFirstBench == visible) return
        if (visible) {
            addBench(bench1)
        } else {
            removeBench(bench1)
        }
    }

    override fun doStart() {
        myActorsSpriteTree = classicTownActorsPreloadTask.getSpriteTree()
        this.myArmatureFactoryCollection = classicTownActorsPreloadTask.getArmatureFactoryCollection()
        this.roads = streetRoads.asList()
        this.intersections = intersectionList.asList()
        initMap(streetRoads, intersectionList)
        val physics = FlingPhysics()
        // The fling projector is fitted to these scaled points, with a start velocity of 760
        // scaled and friction off. Its rest position predicted for x 1165 sets where the four
        // lanterns end, in meters.
        physics.solveCoefficients(
            1163f * vectorScale,
            790f * vectorScale,
            1172f * vectorScale,
            (790 - 12).toFloat() * vectorScale
        )
        physics.setStartVelocity(760f * vectorScale)
        physics.setFrictionEnabled(false)
        projector = physics
        val landscape = landscape as StationLandscape
        val endX = physics.predictRestPosition(1165f * view.vectorScale)
        val lanterns = Lanterns(4, endX / view.getPixelsPerMeter(), landscape.windModel)
        add(lanterns)
        val road = roads[0] as Street
        // identityVolumeZ is the street's z2 edge.
        this.identityVolumeZ = road.z2
        // All benches and the flowers share this pseudo z; setPseudoZ is called again with the
        // same value for each bench.
        val pseudoZ = 791f * vectorScale
        val seatScreenY = 1150f * vectorScale
        run {
            // Unlike the other three, bench1 keeps its default goodWeatherOnly. It is only
            // registered while garlands are hidden, and it is kept in a field for
            // doStageModelChange.
            val bench = StreetBenchPart(this, road, "bench1", 170f, 2)
            bench.z = pseudoZ
            setPseudoZ(pseudoZ)
            bench.seatSaturateMaxChance = 0.5f
            bench.seatScreenY = seatScreenY
            bench.screenXRange = Range(320 * vectorScale, 340 * vectorScale)
            add(bench)
            val monitor = stageModel.newYearMonitor
            val visible = !monitor.toShowGarlands()
            bench.visible = visible
            if (visible) {
                addBench(bench)
            }
            bench1 = bench
        }
        run {
            val bench: BenchPart = StreetBenchPart(this, road, "bench2", 170f, 2)
            bench.goodWeatherOnly = false
            bench.z = pseudoZ
            setPseudoZ(pseudoZ)
            bench.seatSaturateMaxChance = 0.5f
            bench.seatScreenY = seatScreenY
            bench.screenXRange = Range(489 * vectorScale, 512 * vectorScale)
            add(bench)
            addBench(bench)
        }
        run {
            val bench: BenchPart = StreetBenchPart(this, road, "bench3", 170f, 2)
            bench.goodWeatherOnly = false
            bench.z = pseudoZ
            setPseudoZ(pseudoZ)
            bench.seatSaturateMaxChance = 0.5f
            bench.seatScreenY = seatScreenY
            bench.screenXRange = Range(592 * vectorScale, 612 * vectorScale)
            add(bench)
            addBench(bench)
        }
        run {
            val bench: BenchPart = StreetBenchPart(this, road, "bench4", 170f, 2)
            bench.goodWeatherOnly = false
            bench.z = pseudoZ
            setPseudoZ(pseudoZ)
            bench.seatSaturateMaxChance = 0.5f
            bench.seatScreenY = seatScreenY
            bench.screenXRange = Range(874 * vectorScale, 905 * vectorScale)
            add(bench)
            addBench(bench)
        }

        var part = StaticObjectPart("flowers", 170f)
        add(part)
        part.setPseudoZ(pseudoZ)

        // Three wait areas span the street's full depth from z1 to z2, at scaled x 110–365,
        // 450–640 and 800–1000.
        waitAreas.add(WaitArea(this, road, 110 * vectorScale, road.z1, 365 * vectorScale, road.z2))
        waitAreas.add(WaitArea(this, road, 450 * vectorScale, road.z1, 640 * vectorScale, road.z2))
        waitAreas.add(WaitArea(this, road, 800 * vectorScale, road.z1, 1000 * vectorScale, road.z2))
        // Runs last because it needs the street set up by initMap above.
        addDoorLocations()
    }

    fun seatGentlemanOnBench() {
        val menController = getMenController()
        val gentleman = menController.factory.createMan("gentleman")
        gentleman.randomise()
        // Takes the second registered street bench and casts it to StreetBenchPart.
        val bench = streetBenches[1] as StreetBenchPart
        // The gentleman is added as an actor before a seat is reserved, so he stays on stage even
        // when the bench is full.
        addActor(gentleman)
        val seat = bench.reserveSeat(gentleman)
        if (seat == null) {
            // The toast is posted through the main thread dispatcher, because Android toasts are
            // shown from the main thread.
            RsSystemContext.geti().mainThreadDispatcher.post {
                Toast.makeText(
                    RsSystemContext.geti().getContext(),
                    "Bench - no vacant seats",
                    Toast.LENGTH_SHORT
                ).show()
            }
            return
        }
        val script = ManBenchScript(bench, seat)
        script.startSitting = true
        // The script runs on the seat's man, the one the seat was just reserved for.
        seat.man.runScript(script)
    }
}
