/*
 * A passenger-train carriage built from a display object. Its named child parts are looked up once
 * at construction. randomise tints the wall from the train's colour, shows or hides the doorways
 * by the carriage's position in the train, and seats random passengers, who are inserted beneath
 * the glass. doUpdateLight recolours the body, wheels and glass from the stage light at the
 * carriage's depth, and tick turns the wheels by the train's motion.
 */
package yo.lib.gl.town.train

import rs.lib.gl.sprite.SpriteTree
import rs.lib.mp.display.DisplayObject
import rs.lib.mp.display.DisplayObjectContainer
import rs.lib.mp.color.ColorMath
import yo.lib.gl.stage.landscape.LandscapeView

class Carriage(train: PassengerTrain, val spriteTree: SpriteTree, landscapeView: LandscapeView, dob: DisplayObject, private val passengerFactory: PassengerFactory): Van(train, landscapeView, dob) {
    val body: DisplayObjectContainer
    private val leftDoorway: DisplayObject
    private val rightDoorway: DisplayObject
    val glass: DisplayObject
    private val backGlass: DisplayObject
    private val backWall: DisplayObject
    private val wall: DisplayObject
    private val top: DisplayObject
    private val label: DisplayObject
    private val lightCt: FloatArray = ColorMath.createIdentity()
    val airCt: FloatArray = ColorMath.createIdentity()
    /**
     * Scratch colour matrix that doUpdateLight rebuilds on every call before combining it with
     * airCt into the glass transform.
     */
    val v: FloatArray
    var first:Boolean = false
    /**
     * Set by the caller before randomise. They hide the outer doorway on the first and last
     * carriages.
     */
    var last:Boolean = false

    init {
        v = ColorMath.createIdentity()
        // Each lookup is cast to DisplayObject with as, so a missing named child makes
        // construction throw.
        body = container.getChildByName("body") as DisplayObjectContainer
        leftDoorway = body.getChildByName("leftDoorway") as DisplayObject
        rightDoorway = body.getChildByName("rightDoorway") as DisplayObject
        glass = container.getChildByName("glass") as DisplayObject
        backGlass = container.getChildByName("backGlass") as DisplayObject
        backWall = container.getChildByName("backWall") as DisplayObject
        wall = body.getChildByName("wall") as DisplayObject
        top = body.getChildByName("top") as DisplayObject
        label = body.getChildByName("label") as DisplayObject
        val vectorScale = landscapeView.vectorScale
        attachX = 349.55f * vectorScale
        setWheelRadius(14.5f)
        top.setColorLight(0x888888)
        label.alpha = 0.8f
        readWheels(container)
    }

    /**
     * adds a random passenger to the carriage container, just below the glass
     */
    private fun addRandomPassenger(x: Float, y: Float, direction: Int) {
        val man = passengerFactory.randomisePassenger()
        man.autodispose = true
        // Inserting at the glass's current index puts the passenger just behind the glass in draw
        // order, so the glass tint covers the passenger.
        val i = container.getChildIndexByName("glass")
        if (i == -1) throw IllegalStateException("glass not found in the Carriage")
        man.x = x
        man.y = y
        man.direction = direction
        container.addChildAt(man, i)
    }

    /**
     * Fills up to 10 seats in five bays, 47 units apart, with each seat filled with probability
     * 0.9 × passengerDensity. For example, in bay i=2 the direction-2 seat sits at
     * x=(179.65…183.65)×vectorScale and the direction-1 seat at x=(204…208)×vectorScale. All
     * passengers sit at y=-48×vectorScale.
     */
    private fun randomisePassengers() {
        val c = 5
        val vs = landscapeView.vectorScale
        val train = train as PassengerTrain
        val pd = train.passengerDensity
        var i = 0
        val l = c
        while (i < l) {
            var v: Float
            if (Math.random() < 0.9f * pd) {
                v = ((85.65f + 47f * i + 4 * Math.random()) * vs).toFloat()
                addRandomPassenger(v, -48f * vs, 2)
            }
            if (Math.random() < 0.9f * pd) {
                v = ((114f + 47f * i - 4 * Math.random()) * vs).toFloat()
                addRandomPassenger(v, -48f * vs, 1)
            }
            i++
        }
    }

    override fun doTapDown() {
        // Train states 1 and 3 play applause and every other state plays the ouch sound.
        if (train.state != 1 && train.state != 3) {
            startSound("bus_ouch", 10f)
        } else startSound("bus_applause", 10f)
    }

    override fun doUpdateLight() {
        // Converts world depth to metres, and both colour lookups are taken at that depth.
        val z01 = worldZ / landscapeView.getPixelsPerMeter()
        stageModel.findColorTransform(lightCt, z01)
        stageModel.findColorTransform(airCt, z01, "light")
        body.colorTransform = lightCt
        wheel1?.colorTransform = lightCt
        wheel2?.colorTransform = lightCt
        backGlass.alpha = 0.5f
        backGlass.color = 0x555555
        backWall.color = 0x555555
        val glassCt = glass.requestColorTransform()
        val light = stageModel.light
        // In the dark the glass gets an added warm colour, and otherwise a multiply tint. Either
        // way v is combined with airCt into the glass's own transform, which is committed by
        // applyColorTransform.
        if (light.isDarkForHuman) {
            ColorMath.setAddColor(v, 0x8C7F41, 0.1f)
            ColorMath.multiply(v, airCt, glassCt)
        } else {
            ColorMath.setMultiplyColor(v, 0x73898C, 0.3f)
            ColorMath.multiply(v, airCt, glassCt)
        }
        glass.applyColorTransform()
    }

    fun randomise() {
        val wallCt = wall.requestColorTransform()
        val train = train as PassengerTrain
        ColorMath.setTint(wallCt, train.carriageColor, 0f)
        wall.applyColorTransform()
        // The left doorway is hidden on the first carriage and the right one on the last, and both
        // are hidden when the train has no doorways.
        leftDoorway.isVisible = !first && train.haveDoorways
        rightDoorway.isVisible = !last && train.haveDoorways
        val color = train.carriageColor
        randomisePassengers()
    }

    override fun tick(elapsed: Long) {
        // The wheels turn by -vx × elapsed converted through dxToAngleFactor. Wheels without a
        // rotated part are skipped.
        val dx = -(train.vx * elapsed)
        val da = dx * dxToAngleFactor
        val wheel1Part = wheel1RotatedPart
        wheel1Part?.let { it.rotation += da }
        val wheel2Part = wheel2RotatedPart
        wheel2Part?.let { it.rotation += da }
        super.tick(elapsed)
    }


}
