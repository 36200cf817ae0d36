/*
 * Runs one train at a time on a track sub-part. A ticker countdown in nextTrainDelay launches a
 * train when it drops below zero. The state listener dispatches passengers on state 3, and on
 * state 2 it clears currentTrain and starts the next countdown. doCreatePreloadTask must run
 * before doAfterAttach, because doAfterAttach builds the TrainFactory from the preload task's
 * sprite tree and armature factories. Public methods spawn, park, start or place trains by hand,
 * and several of them dispose the current train first.
 */
package app.landscape.windmill

import rs.lib.gl.actor.ActorEvent
import rs.lib.core.Debug2 as Debug
import rs.lib.core.ErrorLogger
import rs.lib.core.Log2
import rs.lib.mp.event.Event
import rs.lib.mp.event.Listener
import rs.lib.mp.task.Task2 as Task
import rs.lib.util.RandomUtils
import yo.lib.gl.stage.landscape.LandscapePart
import yo.lib.gl.town.train.PassengerTrain
import yo.lib.gl.town.train.Train
import yo.lib.gl.town.vehicle.VehicleStateChangeEvent
import kotlin.math.min

class TrainPart : LandscapePart() {
    /**
     * Assigned in doCreatePreloadTask; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var trainCollectionPreloadTask:TrainPreloadTask
    var currentTrain: Train? = null
    /**
     * Trains are added to this part's contentContainer rather than to TrainPart itself.
     */
    private val trackPart = LandscapePart("track", "tunnelFront")
    /**
     * -1 means no launch is pending; any other value is the milliseconds left.
     */
    var nextTrainDelay: Long = -1

    private lateinit var trainFactory: TrainFactory
    /**
     * Counts only timer launches; it raises the upper bound of the default delay in
     * scheduleNextTrain.
     */
    private var spawnCount: Long = 0

    /**
     * Subtracts the tick's delta and resets the value to -1 when it goes below zero, so each
     * countdown fires once. If a train still exists, the event is logged and nothing is launched
     * or rescheduled until that train reports state 2.
     */
    private val tickListener = Listener<Event> {
        val dt = stageModel.ticker.deltaMs
        if (nextTrainDelay != -1L) {
            nextTrainDelay -= dt
            if (nextTrainDelay < 0) {
                nextTrainDelay = -1
                if (currentTrain != null) {
                    ErrorLogger.logException(IllegalStateException("currentTrain is not null"))
                    return@Listener
                }
                val direction = if (Math.random() < 0.5) 1 else 2
                // spawn well beyond the visible edge
                val x = if (direction == 1) landscape.land.width + 1500 * vectorScale else -1500 * vectorScale
                launchTrain(direction, x)
                spawnCount++
            }
        }
    }

    private val vehicleStateListener = object : Listener<ActorEvent> {
        override fun onEvent(e: ActorEvent?) {
            // checkNotNull throws on a null event, and the cast throws for any event that is not a
            // VehicleStateChangeEvent.
            checkNotNull(e)
            e as VehicleStateChangeEvent
            val train = e.actor as Train
            Log2.log("train state change, state=" + train.state)
            when (e.state) {
                3 -> {
                    dispatchPassengers(train)
                }
                2 -> {
                    // currentTrain is cleared before rescheduling so that the tick guard lets the
                    // next launch through.
                    currentTrain = null
                    scheduleNextTrain()
                }
            }
        }
    }

    init {
        add(trackPart)
    }

    override fun doAfterAttach() {
        val landscape = landscape as StationLandscape
        val streetLife = landscape.streetLife
        val menController = streetLife.menController
        // Needs the attached StationLandscape's streetLife and the finished preload task.
        trainFactory = TrainFactory(
            view,
            trainCollectionPreloadTask.getSpriteTree(),
            trainCollectionPreloadTask.getArmatureFactoryCollection(),
            menController.factory,
            streetLife.menController.densityController
        )
        stageModel.ticker.onTick.add(tickListener)
        // There is a 20% chance a train appears at once at an unscaled x between -200 and 1200.
        // Otherwise the first delay is gaussian·20000 ms, so 0.5 gives 10000 ms, and a negative
        // result fires on the first tick.
        if (Math.random() < 0.20) {
            launchTrain(if (Math.random() < 0.5) 1 else 2, RandomUtils.randomLerp(-200f, 1200f))
        } else {
            scheduleNextTrain((RandomUtils.randomGaussian() * 20 * 1000).toLong())
        }
    }

    override fun doCreatePreloadTask(): Task {
        trainCollectionPreloadTask = TrainPreloadTask(landscape)
        return trainCollectionPreloadTask
    }

    override fun doDetach() {
        // Removing the tick listener stops the countdown; the current train is disposed and
        // cleared.
        stageModel.ticker.onTick.remove(tickListener)
        val train = currentTrain
        train?.dispose()
        currentTrain = null
    }

    override fun doSpecialEvent(name: String?): Boolean {
        if (name == "q") {
            runDebugSpawn()
            return true
        }
        return false
    }

    private fun runDebugSpawn() {
        placeWoodTrain()
    }

    // the shorter this period, the more frequent trains become
    private fun scheduleNextTrain(delay: Long = -1) {
        // The default is a random delay from 5000 ms up to min(60, 30 + 5·spawnCount)·1000 ms.
        // spawnCount 0 gives an upper bound of 30000 ms, 4 gives 50000 ms, and 6 or more is capped
        // at 60000 ms.
        nextTrainDelay =
            if (delay == -1L) RandomUtils.INSTANCE.randomLongInRange(5000, min(60L, 30 + 5 * spawnCount) * 1000L, Float.NaN) else delay
    }

    private fun attachTrain(train: Train) {
        train.y = 1192 * vectorScale
        trackPart.contentContainer.addChild(train)
        currentTrain = train
        // On disposal the train drops both listeners, so a disposed train can no longer clear
        // currentTrain or schedule another train.
        train.onDisposed.add(object : Listener<ActorEvent> {
            override fun onEvent(event: ActorEvent?) {
                train.onDisposed.remove(this)
                train.onStateChange.remove(vehicleStateListener)
            }
        })
        train.onStateChange.add(vehicleStateListener)
        train.type
    }

    private fun dispatchPassengers(train: Train) {
        val landscape = this.landscape as StationLandscape
        val streetLife = landscape.streetLife
        // Only the "passenger" type is handled, and it relies on that type being a PassengerTrain
        // instance; streetLife is prepared before it is told the train has arrived.
        if (train.type == "passenger") {
            val passengerTrain = train as PassengerTrain
            streetLife.prepareForPassengerTrain()
            streetLife.onPassengerTrainArrived(passengerTrain)
        }
    }

    private fun launchTrain(direction: Int, x: Float, type: String? = null) {
        currentTrain?.dispose()
        val train: Train
        // A null type gives 40% passenger trains and 60% createRandomTrain.
        train = if (type == "passenger") {
            trainFactory.createPassengerTrain()
        } else if (type == "goods") {
            trainFactory.createRandomTrain()
        } else {
            if (Math.random() < 0.4) trainFactory.createPassengerTrain() else trainFactory.createRandomTrain()
        }

        train.direction = direction
        // Direction 1 targets -400 and direction 2 targets 1600, before scaling. Passenger trains
        // always stop there. Goods trains stop there 10% of the time at speed 200; otherwise they
        // run through at 300.
        val targetX = (if (direction == 1) -400 else (1200 + 400)).toFloat()
        if (train.type == "passenger") {
            train.preciseStopX = targetX * vectorScale
        }
        var speed = 200
        if (train.type == "goods") {
            if (Math.random() < 0.1) train.preciseStopX = targetX * vectorScale else speed = 300
        }
        // Converts units per second to per millisecond, for example 200 → 0.2·vectorScale per ms.
        train.vx = speed * vectorScale / 1000
        train.preferredVx = speed * vectorScale / 1000
        train.x = x
        attachTrain(train)
        train.start()
    }

    fun spawnPassengerTrain() {
        if (Debug.enabled) {
            currentTrain?.dispose()
            val direction = if (Math.random() < 0.5) 1 else 2
            launchTrain(direction, getSpawnEdgeX(direction), "passenger")
        }
    }

    /**
     * The train is placed at 500·vectorScale with zero speed and zero timeouts. It is not started,
     * so it stays put until something calls start.
     */
    fun parkPassengerTrain() {
        currentTrain?.dispose()
        val train = trainFactory.createPassengerTrain()
        train.direction = 2
        train.preciseStopX = (if (train.direction == 1) -400 else (1200 + 400)).toFloat() * vectorScale
        train.preferredVx = 1f * 400 * vectorScale / 1000
        train.vx = 0f
        train.stationStopTimeout = 0
        train.steamIgnitionTimeout = 0
        train.x = 500 * vectorScale
        attachTrain(train)
    }

    /**
     * Same setup as parkPassengerTrain, but placed at -800·vectorScale and started immediately.
     */
    fun startPassengerTrain() {
        currentTrain?.dispose()
        val train = trainFactory.createPassengerTrain()
        train.direction = 2
        train.preciseStopX = (if (train.direction == 1) -400 else (1200 + 400)).toFloat() * vectorScale
        train.preferredVx = 1f * 400 * vectorScale / 1000
        train.vx = 0f
        train.stationStopTimeout = 0
        train.steamIgnitionTimeout = 0
        train.x = -800 * vectorScale
        attachTrain(train)
        train.start()
    }

    fun placeWoodTrain() {
        currentTrain?.dispose()
        val train = trainFactory.createWoodTrain()
        train.preciseStopX = -160 * vectorScale
        train.preferredVx = 200 * vectorScale / 1000
        train.vx = 0f
        train.x = 450 * vectorScale

        // These values replace the stop point and x set above, so the train is attached at
        // 1500·vectorScale with no precise stop and is not started.
        train.preciseStopX = Float.NaN
        train.direction = 2
        val targetX = (if (train.direction == 1) -370 else 1500).toFloat() * vectorScale
        train.x = targetX
        attachTrain(train)
    }

    /**
     * In debug builds any existing train is replaced. Otherwise an existing train is only
     * restarted with a 4000 boost stream if it is stopped, and no second train is launched.
     */
    fun spawnTrain() {
        val direction = if (Math.random() < 0.5) 1 else 2
        val x = getSpawnEdgeX(direction)
        val existingTrain = currentTrain
        if (existingTrain != null) {
            if (Debug.enabled) {
                existingTrain.dispose()
                launchTrain(direction, x)
                return
            }
            if (existingTrain.isStopped) {
                existingTrain.start()
                existingTrain.releaseBoostStream(4000)
            }
            return
        }
        launchTrain(direction, x)
    }

    /**
     * Returns the bare land edge for the direction, without the 1500·vectorScale offset that the
     * timer launch uses.
     */
    private fun getSpawnEdgeX(direction: Int): Float {
        return if (direction == 1) landscape.land.width.toFloat() else 0f
    }
}
