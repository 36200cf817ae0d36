/*
 * Sets up the station house with three rooms, a door in the third, and two tappable static
 * objects. `doAddRooms` builds the rooms and door; `doInit` adds the objects. Tapping "cock"
 * spawns a train and tapping "scissors" spawns a passenger train, both through the
 * `StationLandscape` trains part.
 */
package app.landscape.windmill

import app.render.RsMotionEvent
import rs.lib.mp.display.Point2
import rs.lib.mp.display.Rectangle
import rs.lib.mp.event.Listener
import yo.lib.gl.stage.landscape.parts.StaticObjectPart
import yo.lib.gl.town.house.Door
import yo.lib.gl.town.house.SimpleHousePart

class StationHousePart(path: String, distance: Float) : SimpleHousePart(path, distance) {
    lateinit var door: Door

    override fun doAddRooms() {
        val roomFactory = myHouse.roomFactory
        roomFactory.livingEmpty("w1")
        roomFactory.livingClassic("w2")
        val room3 = roomFactory.livingEmpty("w3")
        // The door belongs to room "w3" and is added as that room's child at the end of this
        // method.
        door = Door(room3)
        door.openSoundName = "door_open-03"
        door.closeSoundName = "door_close-03"
        val x = 383 * vectorScale
        val y = 1154 * vectorScale
        // The enter point is (383, 1154) in vector units, multiplied by `vectorScale` to get
        // screen units.
        door.setEnterScreenPoint(Point2(x, y))
        door.enterRadius = 8
        door.controller.maxAngle = 90f
        door.controller.pivotAxis = 1
        room3.addChild(door)
    }

    override fun doInit() {
        super.doInit()
        var part = StaticObjectPart("cock", myDistance)
        part.interactive = true
        // Both hit rectangles are squares with sides of 100 * `vectorScale`, centred on the part's
        // origin by starting at -size/2.
        val size = 100 * vectorScale
        part.hitRect = Rectangle(-size/2, -size/2, size, size)
        part.onTap.add(cockTapListener)
        add(part)

        part = StaticObjectPart("scissors", myDistance)
        part.interactive = true
        part.hitRect = Rectangle(-size/2, -size/2, size, size)
        part.onTap.add(scissorsTapListener)
        add(part)
    }

    private fun tapCock() {
        // The cast throws `ClassCastException` if this part is placed in any other landscape.
        val landscape = landscape as StationLandscape
        landscape.trainsPart.spawnTrain()
    }

    private fun tapScissors() {
        val landscape = landscape as StationLandscape
        landscape.trainsPart.spawnPassengerTrain()
    }

    private val cockTapListener = object : Listener<RsMotionEvent> {
        override fun onEvent(e: RsMotionEvent?) {
            tapCock()
        }
    }
    private val scissorsTapListener = object : Listener<RsMotionEvent> {
        override fun onEvent(e: RsMotionEvent?) {
            tapScissors()
        }
    }
}
