/*
 * Dresses a boy figure for the street scene. randomise draws hair, hat, hood, coat, sleeves,
 * gloves, scarf, pants and shoes, with odds that follow the weather's feels-like temperature, and
 * stores each choice and color in fields. buildArmature later builds the base armature through the
 * superclass, reads those fields, and attaches parts to the Head, Body, Hand and Leg bones.
 * randomise is expected to run before buildArmature, because the add methods only read state;
 * otherwise the field defaults are drawn. Companion counters assign consecutive indices that size
 * the weight arrays.
 */
package yo.lib.gl.town.man

import dragonBones.Armature
import dragonBones.ArmatureFactory
import dragonBones.Bone

import app.core.color.HslConverter as ColorModelConverter
import app.core.color.ColorUtils

import rs.lib.mp.display.DisplayObject
import rs.lib.mp.display.DisplayObjectContainer
import rs.lib.util.MathUtils
import rs.lib.util.RandomUtils

open class BoyBody(boy: Boy, armatureFactory: ArmatureFactory) : ManBody(boy, armatureFactory) {
    private val head = 1
    private var hairIndex = SHORT
    /**
     * Weight per hat index, where slot 0 means no hat; every randomiseHat call refills it before
     * randomWeightedIndex picks from it.
     */
    private val pHat = FloatArray(HAT_COUNT)
    private var hatEdgeColor = 0xffffff
    /**
     * Set only when an ushanka is drawn, to the hat color with its HSL lightness lowered by 0.1.
     */
    private var cupColor = 0xffffff
    private val body = 1
    private var scarfColor = 0xffffff

    /**
     * Weights indexed by the SHIRT, SHIRT_LONG, JACKET_SHORT and JACKET_LONG constants, refilled
     * on each randomise.
     */
    private val pCoat = FloatArray(COAT_COUNT)
    private var backpackColor = 0
    private var glovesColor = 0xffffff
    private var pantsColor = 0xffffff
    /**
     * Weights indexed by BOOT and SHOE; BOOT is always 1 and SHOE grows with temperature.
     */
    private val pShoe = FloatArray(SHOE_COUNT)
    private var shoeIndex = BOOT

    private var scarf = false
    private var collar = false
    /**
     * Index into the coat constants, as chosen from pCoat; addBody and the sleeve rule both branch
     * on it.
     */
    private var coatIndex = 0
    private var sleeves = false
    private var shortSleeves = false
    private var gloves = false
    private var pants = false
    /**
     * hoodOn clears the hat index; hoodOff is drawn only when no hood is on and the hat is not an
     * ushanka.
     */
    private var hoodOn = false
    private var hoodOff = false
    private var hatEdge = false

    /**
     * Adds body layers in a fixed sequence: collar, scarf, the one coat matching coatIndex, a
     * pelvis piece, then the backpack, each passed with its color to addWithLight.
     */
    private fun addBody(armature: Armature) {
        val bodyBone = armature.findBone("Body")
        if (collar) {
            bodyBone.addWithLight("collar", coatColor)
        }
        addScarf(armature)
        if (coatIndex == JACKET_LONG) {
            bodyBone.addWithLight("jacketLong", coatColor)
        }
        if (coatIndex == JACKET_SHORT) {
            bodyBone.addWithLight("jacketShort", coatColor)
        }
        if (coatIndex == SHIRT) {
            bodyBone.addWithLight("shirt", coatColor)
        }
        if (coatIndex == SHIRT_LONG) {
            bodyBone.addWithLight("shirtLong", coatColor)
        }
        // Shirts and the short jacket get a pelvis piece in pants color; a long jacket gets none.
        if (coatIndex == SHIRT || coatIndex == SHIRT_LONG || coatIndex == JACKET_SHORT) bodyBone.addWithLight("pelvis", pantsColor)
        if (backpack) {
            bodyBone.addWithLight("backpack", backpackColor)
        }
    }

    private fun addFace(headBone: Bone) {
        headBone.addWithLight("skin", skinTone)
        headBone.addWithLight("face", skinTone)
    }

    private fun addHair(headBone: Bone) {
        if (hairIndex == SHORT) {
            headBone.addWithColor("hairShort", hairColor)
        }
        if (hairIndex == HAIR2) {
            headBone.addWithColor("hair2", hairColor)
        }
        if (hairIndex == HAIR3) {
            headBone.addWithColor("hair3", hairColor)
        }
    }

    /**
     * Sleeve layers come before the skin part, and the skin part takes the glove color instead of
     * skin tone when gloves are on.
     */
    private fun addHand(armature: Armature, side: String) {
        val hand = armature.findBone("Hand" + side)
        if (sleeves) hand.addWithLight("sleeve", coatColor)
        if (shortSleeves) hand.addWithLight("shortSleeve", coatColor)
        hand.addWithColor("skin", if (gloves) glovesColor else skinTone)
    }

    private fun addHands(armature: Armature) {
        addHand(armature, "Left")
        addHand(armature, "Right")
        // The umbrella hand is dressed like the other two, so its sleeves and gloves match them.
        addHand(armature, "Umbrella")
    }

    /**
     * HATS and HAT_NAMES are parallel arrays, so entry i pairs an index constant with its part
     * name. Only the entry equal to hatIndex is added, and a hood layer in coat color may follow.
     */
    private fun addHat(headBone: Bone) {
        for (i in HATS.indices) {
            val index = HATS[i]
            val name = HAT_NAMES[i]
            if (hatIndex == index) {
                // The summer hat is added twice: once as a plain display object here and once
                // through addWithColor below.
                if (index == SUMMER_HAT) headBone.addDob(name)
                var color = hatColor
                if (hatIndex == USHANKA && index == CUP) {
                    color = cupColor
                }
                if (index == EDGE && hatEdge) {
                    color = hatEdgeColor
                }
                headBone.addWithColor(name, color)
            }
        }
        if (hoodOn) {
            headBone.addWithColor("hoodOn", coatColor)
        }
        if (hoodOff) {
            headBone.addWithColor("hoodOff", coatColor)
        }
    }

    private fun addHead(armature: Armature) {
        val head = armature.findBone("Head")
        // Head scale is the infant head scale for the man's age divided by the infant body scale
        // for that age, applied equally to X and Y.
        head.origin.scaleY = AnthropoUtil.getInfantHeadScaleForAge(man.age) / AnthropoUtil.getInfantScaleForAge(man.age)
        head.origin.scaleX = head.origin.scaleY
        addFace(head)
        addHair(head)
        addHat(head)
    }

    /**
     * When a Thigh bone exists, the pants go on it. Otherwise a thigh part is added to the leg,
     * and a shallow "leg" container becomes the parent for the pants or skin and for the boot or
     * shoe.
     */
    private fun addLeg(armature: Armature, side: String) {
        val leg = armature.findBone("Leg" + side)
        var pelvis: DisplayObjectContainer? = null
        val thighBone = armature.findBone("Thigh" + side)
        if (thighBone != null) {
            thighBone.addWithLight(null, "pants", pantsColor)
        } else {
            leg.addDob("thigh").setColorLight(pantsColor)
            pelvis = leg.addShallowDob("leg") as DisplayObjectContainer
        }
        // Without pants the leg shows skin tone, while the thigh and pelvis parts still use
        // pantsColor.
        if (pants) {
            leg.addWithLight(pelvis, "pants", pantsColor)
        } else {
            leg.addWithLight(pelvis, "skin", skinTone)
        }
        if (shoeIndex == BOOT) {
            leg.addWithColor(pelvis, "boot", shoeColor)
        }
        if (shoeIndex == SHOE) {
            leg.addWithColor(pelvis, "shoe", shoeColor)
        }
    }

    private fun addLegs(armature: Armature) {
        addLeg(armature, "Left")
        addLeg(armature, "Right")
    }

    /**
     * Handles two rigs. If the Body bone has a scarf child, the scarf part is added only when
     * scarf is true. Otherwise a separate Scarf bone, if present, is shown or hidden and its
     * display is tinted.
     */
    private fun addScarf(armature: Armature) {
        val body = armature.findBone("Body") as Bone
        if (body.getFbChildByName("scarf") != null) {
            if (scarf) {
                body.addWithLight("scarf", scarfColor)
            }
        } else {
            val scarf = armature.findBone("Scarf")
            if (scarf != null) {
                scarf.setVisible(this.scarf)
                if (this.scarf) {
                    val d = scarf.display as DisplayObject
                    d.setColorLight(scarfColor)
                }
            }
        }
    }

    /**
     * Draws every appearance field from the feels-like temperature, in a set order. The hat comes
     * first so hair can be forced short under a hat or hood. coatIndex comes before its color and
     * the sleeves. hatColor exists before the scarf, edge and glove colors that may copy it.
     */
    private fun randomiseAnyone() {
        randomiseSkin()
        hairColor = ColorUtils.randomColor(ChildColor.HAIR)
        // A skin tone equal to this exact value forces hair color 0.
        if (skinTone == 0x555555) {
            hairColor = 0
        }
        var temperature = man.weather.feelsLikeTemperature.safeValue
        randomiseHat()
        hairIndex = (Math.random() * HAIR_COUNT).toInt()
        if (hatIndex != 0 || hoodOn) {
            hairIndex = SHORT
        }

        // Scarf chance goes from 0.9 at 0 degrees to 0 at 8; with a linear map, 4 degrees gives
        // 0.45.
        var p = MathUtils.mapLinear(temperature.toFloat(), 0f, 8f, 0.9f, 0f).toDouble()
        scarf = (Math.random() < p)

        val pCoat = pCoat
        pCoat[JACKET_SHORT] = MathUtils.mapPiecewise(temperature.toFloat(), -10f, 0f, 15f, 20f, 0f, 1f)
        pCoat[JACKET_LONG] = MathUtils.mapLinear(temperature.toFloat(), 5f, 16f, 1f, 0f)

        var shirtFactor = MathUtils.mapLinear(temperature.toFloat(), 5f, 16f, 0f, 1f)
        pCoat[SHIRT] = 0.2f * shirtFactor
        pCoat[SHIRT_LONG] = shirtFactor
        // Example at 10 degrees: the long jacket weighs 1 - 5/11 ≈ 0.55 and the shirt factor is
        // 5/11 ≈ 0.45. SHIRT then gets about 0.09 and SHIRT_LONG about 0.45, alongside the
        // short-jacket weight from the piecewise map.
        coatIndex = RandomUtils.randomWeightedIndex(pCoat)
        var colors = ChildColor.COAT
        // Long jackets draw from their own palette; all other coats use the child coat palette.
        if (coatIndex == JACKET_LONG) {
            colors = LONG_COAT_COLORS
        }
        coatColor = ColorUtils.randomColor(colors)

        p = MathUtils.mapLinear(temperature.toFloat(), 10f, 30f, 0f, 1f).toDouble()
        // Pants are kept when the draw is at or above p. At 20 degrees p is 0.5; at 10 p is 0, so
        // pants are certain; at 30 p is 1, so none are drawn.
        pants = (Math.random() >= p)

        backpack = (Math.random() < 0.1)
        backpackColor = ColorUtils.randomColor(BACKPACK_COLORS)

        p = MathUtils.mapLinear(temperature.toFloat(), 15f, 25f, 1f, 0.2f).toDouble()
        // Either jacket forces sleeves, and short sleeves are drawn, at 0.7, only when full
        // sleeves are not. Collar and gloves are drawn only for sleeved outfits.
        sleeves = (coatIndex == JACKET_LONG || coatIndex == JACKET_SHORT || Math.random() < p)
        if (!sleeves) {
            shortSleeves = (Math.random() < 0.7)
        }

        if (sleeves) {
            p = MathUtils.mapLinear(temperature.toFloat(), 0f, 10f, 1f, 0f).toDouble()
            collar = (Math.random() < p)
        }

        gloves = false
        if (sleeves) {
            p = MathUtils.mapLinear(temperature.toFloat(), -5f, 15f, 1f, 0f).toDouble()
            gloves = (Math.random() < p)
        }

        // Bare legs take a coat color for the remaining pants-colored parts.
        colors = ChildColor.PANTS
        if (!pants) {
            colors = ChildColor.COAT
        }
        pantsColor = ColorUtils.randomColor(colors)

        // At 15 degrees SHOE and BOOT each weigh 1, an even split; at 5 degrees SHOE weighs only
        // 0.01.
        pShoe[SHOE] = MathUtils.mapLinear(temperature.toFloat(), 5f, 15f, 0.01f, 1f)
        pShoe[BOOT] = 1f
        shoeIndex = RandomUtils.randomWeightedIndex(pShoe)
        colors = BOOT_COLORS
        // The palette depends on temperature, not on shoeIndex, so above 10 degrees boots also
        // take sneaker colors.
        if (temperature > 10) {
            colors = ManColor.SNEAKERS
        }
        shoeColor = ColorUtils.randomColor(colors)


        // Half the time the scarf matches the hat; otherwise it takes a random sneaker color.
        scarfColor = if (Math.random() < 0.5) {
            ManColor.SNEAKERS[(Math.random() * ManColor.SNEAKERS.size).toInt()]
        } else {
            hatColor
        }

        // With probability 0.6 the edge is the hat color shifted 0.1 in lightness toward the
        // middle, so 0.7 becomes 0.6 and 0.3 becomes 0.4; otherwise it matches the coat.
        hatEdgeColor = if (Math.random().toFloat() < 0.6f) {
            val hsl = ColorModelConverter.colorToHsl(hatColor, tempHsl)
            hsl.lightness = if (hsl.lightness > 0.5f) hsl.lightness - 0.1f else hsl.lightness + 0.1f
            ColorModelConverter.hslToColor(hsl)
        } else {
            coatColor
        }

        if (gloves) {
            glovesColor = if (Math.random().toFloat() < 0.5f) hatColor else coatColor
        }

        umbrellaBackground = ColorUtils.randomColor(WomanColor.UMBRELLA)

    }

    /**
     * Draws hat, hood and edge from the feels-like temperature, then the hat colors. Slot 0 weighs
     * 0 near freezing and 2 at 10 degrees, so warm days favour no hat. Caps gain weight and cup
     * and beanie lose it as it warms, and the ushanka weighs 1 at -5 and 0 at 0.
     */
    private fun randomiseHat() {
        val temperature = man.weather.feelsLikeTemperature.safeValue

        val pHat = pHat
        // index 0 stands for no hat
        pHat[0] = MathUtils.mapLinear(temperature.toFloat(), 0.01f, 10f, 0f, 2f)
        pHat[PEAKED_CAP] = MathUtils.mapLinear(temperature.toFloat(), 0f, 10f, 0f, 1f)
        pHat[BASEBALL_CAP] = pHat[PEAKED_CAP]
        pHat[CUP] = MathUtils.mapLinear(temperature.toFloat(), 5f, 16f, 1f, 0f)
        pHat[BEANIE] = pHat[CUP]
        pHat[USHANKA] = MathUtils.mapLinear(temperature.toFloat(), -5f, 0f, 1f, 0f)

        val chosenHat = RandomUtils.randomWeightedIndex(pHat)
        hatIndex = chosenHat

        hoodOn = false
        if (temperature > -10) {
            // Hood chance is 0.2 times a factor that is 1 at 20 degrees and 0 at 30; at or below
            // -10 no hood is drawn.
            hoodOn = (Math.random() < 0.2 * MathUtils.mapLinear(temperature.toFloat(), 20f, 30f, 1f, 0f))
        }
        if (hoodOn) {
            hatIndex = 0
        }

        hoodOff = false
        if (!hoodOn && hatIndex != USHANKA) {
            hoodOff = (Math.random() < 0.2)
        }

        // Edge eligibility uses chosenHat, the pick made before a hood may clear hatIndex.
        val mayHaveEdge = (chosenHat == CUP) || (chosenHat == BEANIE)
        hatEdge = (mayHaveEdge && Math.random() < 0.5)

        randomiseHatColors()
    }

    /**
     * An ushanka takes a color from its own palette plus a cupColor 0.1 darker. Every other case,
     * including no hat, uses HAT_COLORS.
     */
    private fun randomiseHatColors() {
        if (hatIndex == USHANKA) {
            hatColor = ColorUtils.randomColor(ManColor.USHANKA)
            val hsl = ColorModelConverter.colorToHsl(hatColor, tempHsl)
            hsl.lightness -= 0.1f
            cupColor = ColorModelConverter.hslToColor(hsl)
            return
        }
        hatColor = ColorUtils.randomColor(HAT_COLORS)
    }

    /**
     * Builds the base armature first, then dresses it from the fields set by randomise.
     */
    override fun buildArmature(name: String): Armature {
        val armature = super.buildArmature(name)
        addHead(armature)
        addBody(armature)
        addHands(armature)
        addLegs(armature)
        return armature
    }

    override fun randomise() {
        randomiseAnyone()
    }

    companion object {
        val LONG_COAT_COLORS = intArrayOf(0xd0d0d0, 0x505050, 0x505050, 0x818080, 0x705943, 0x725232, 0x364935, 0x363d70, 0x283459, 0x8e7a57, 0x83461b)
        val HAT_COLORS = intArrayOf(0xeeeeee, 0x505050, 0x818080, 0x705943, 0x4f874c, 0x6b8e47, 0x2f3e70, 0x4369a2, 0x920a10, 0xc4a56f, 0xe4d361, 0xd38a56)
        val BOOT_COLORS = intArrayOf(0x505050, 0x7b6e56, 0x57390e, 0x3b5188, 0x4f6c4e)
        val BACKPACK_COLORS = intArrayOf(0x505050, 0x505050, 0x505050, 0x505050, 0x505050, 0x505050, 0x3b5188, 0x3b5188, 0x4f6c4e, 0x4f6c4e, 0xd5bc91, 0x7aa4be, 0x601520, 0xd38a56)

        /**
         * Post-increment counters give each constant the current count, so SHORT, HAIR2 and HAIR3
         * are 0, 1 and 2, and HAIR_COUNT ends at 3.
         */
        private var HAIR_COUNT = 0
        private val SHORT = HAIR_COUNT++
        private val HAIR2 = HAIR_COUNT++
        private val HAIR3 = HAIR_COUNT++

        // index 0 stands for no hat
        private var HAT_COUNT = 1
        /**
         * Counting starts at 1 because slot 0 means no hat, giving BEANIE 1 through SUMMER_HAT 7
         * and HAT_COUNT 8.
         */
        private val BEANIE = HAT_COUNT++
        private val CUP = HAT_COUNT++
        private val PEAKED_CAP = HAT_COUNT++
        private val USHANKA = HAT_COUNT++
        private val BASEBALL_CAP = HAT_COUNT++
        private val EDGE = HAT_COUNT++
        private val SUMMER_HAT = HAT_COUNT++
        private val HATS = intArrayOf(CUP, BEANIE, PEAKED_CAP, BASEBALL_CAP, USHANKA, EDGE, SUMMER_HAT)
        private val HAT_NAMES = arrayOf("cup", "beanie", "peakedCap", "baseballCap", "ushanka", "edge", "summerHat")

        private var COAT_COUNT = 0
        /**
         * SHIRT is 0, SHIRT_LONG 1, JACKET_SHORT 2 and JACKET_LONG 3; COAT_COUNT ends at 4, the
         * size of pCoat.
         */
        private val SHIRT = COAT_COUNT++
        private val SHIRT_LONG = COAT_COUNT++
        private val JACKET_SHORT = COAT_COUNT++
        private val JACKET_LONG = COAT_COUNT++

        private var SHOE_COUNT = 0
        /**
         * BOOT is 0 and SHOE is 1, so pShoe has two slots.
         */
        private val BOOT = SHOE_COUNT++
        private val SHOE = SHOE_COUNT++
    }
}
