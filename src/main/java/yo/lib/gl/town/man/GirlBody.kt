/*
 * Dresses a girl's armature in randomly chosen hair, hat, clothes and shoes. randomise draws every
 * flag, index and colour from the feels-like temperature and the colour pickers. buildArmature
 * builds the base armature, then reads that state to attach coloured pieces to the head, body,
 * hand and leg bones, so a new look needs randomise first. Some fields, such as zipper, collar and
 * socks, are reassigned only under some conditions and otherwise keep earlier values.
 */
package yo.lib.gl.town.man

import dragonBones.Armature
import dragonBones.ArmatureFactory
import dragonBones.Bone
import app.core.color.ColorPicker
import app.core.color.HslConverter
import rs.lib.mp.display.DisplayObject
import rs.lib.mp.display.DisplayObjectContainer
import rs.lib.util.MathUtils
import rs.lib.util.RandomUtils

open class GirlBody(private val girl: Girl, armatureFactory: ArmatureFactory) : ManBody(girl, armatureFactory) {
    companion object {
        private val STOCKING_COLORS = intArrayOf(0x525252, 0xb0b0b0, 0xeedecb)
        val BOOT_COLORS = intArrayOf(0x19788e, 0x0a4185, 0x964b8d, 0x4f7c4c, 0x9a2423, 0xd5bc91, 0x57390e)
        val BACKPACK_COLORS = intArrayOf( 0x964b8d, 0x4f7c4c, 0x9a2423, 0xd5bc91, 0x7aa4be, 0x2c5e7c, 0xffeb67, 0x601520, 0xd38a56)

        /**
         * Hair styles are the indices 0 to 4 below, and randomise truncates HAIR_COUNT times a
         * random number, so each style is equally likely.
         */
        private var HAIR_COUNT = 5
        private const val SHORT = 0
        private const val LONG = 1
        private const val CARE = 2
        private const val PIG_TAILS = 3
        private const val PONY_TAIL = 4

        /**
         * Hat index 0 means no hat, and any non-zero index makes addHair hide every hair style
         * except the bangs.
         */
        private var HAT_COUNT = 5
        private const val POMPOM = 1
        private const val CUP = 2
        private const val BEANIE = 3
        private const val FUR_HAT = 4

        private var SHOE_COUNT = 2
        private const val BOOT = 0
        private const val SHOE = 1



    }
    private var backpackColor = 0

    private var coat = false
    private var collar = false
    private var gloves = false
    private var hairBangs = false
    private var hairBangsRight = false
    private var jacket = false
    private var pants = false
    private var pelvis = false
    private var shirt = false
    private var sleeves = false
    private var socks = false
    private var zipper = false

    private var hairIndex = SHORT

    private val pHat = FloatArray(HAT_COUNT)

    private var pompomColor = 0xffffff
    private var hatEdgeColor = 0xffffff
    private var jacketColor = 0xffffff
    private var zipperColor = 0xffffff
    private var pantsColor = 0xffffff
    private var glovesColor = 0xffffff
    private var legColor = 0xffffff
    private var socksColor = 0xffffff

    private val pShoe = FloatArray(SHOE_COUNT)
    private var shoeIndex = BOOT


    /**
     * Dresses the Body bone from the randomised flags. Collar, coat and shirt all take coatColor,
     * and the pelvis piece follows the shirt flag.
     */
    private fun addBody(armature: Armature) {
        val body = armature.findBone("Body")!!
        val container = body.display as DisplayObjectContainer

        if (collar) {
            body.addWithLight("collar", coatColor)
        }
        if (jacket) {
            body.addWithLight("jacket", jacketColor)
        }
        if (coat) {
            body.addWithLight("coat", coatColor)
        }
        if (shirt) {
            body.addWithLight("shirt", coatColor)
        }
        if (shirt) {
            body.addWithColor("pelvis", legColor)
        }
        if (zipper) {
            body.addWithColor("zipper", zipperColor)
        }
        if (backpack) {
            body.addWithLight("backpack", backpackColor)
        }
    }

    private fun addFace(headBone: Bone) {
        headBone.addWithLight("skin", skinTone)
        headBone.addWithLight("face", skinTone)
    }

    private fun addHair(armature: Armature, headBone: Bone) {
        val hasHat = hatIndex != 0
        // hair short
        if (!hasHat
            && (hairIndex == PONY_TAIL || hairIndex == PIG_TAILS || hairIndex == SHORT)
        ) {
            headBone.addWithColor("hairShort", hairColor)
        }

        if (!hasHat && hairIndex == CARE) {
            headBone.addWithColor("hair3", hairColor)
        }

        if (!hasHat && hairIndex == LONG) {
            headBone.addWithColor("hair4", hairColor)
        }

        // without a dedicated ponytail bone the ponytail hangs off the head
        var ponyParentBone: Bone? = armature.findBone("HeadPonytail")
        // Stays null when the armature has its own HeadPonytail bone, and the ponytail pieces then
        // go onto that bone with a null container.
        var ponyTailContainer: DisplayObjectContainer? = null
        if (ponyParentBone == null) {
            ponyParentBone = headBone
            ponyTailContainer = headBone.addShallowDob("ponyTail") as DisplayObjectContainer?
        }
        // The elastic takes hatColor, so the hair ties follow the hat palette even though no hat
        // is worn.
        if (!hasHat && hairIndex == PONY_TAIL) {
            ponyParentBone!!.addWithColor(ponyTailContainer, "elastic", hatColor)
            ponyParentBone.addWithColor(ponyTailContainer, "hair", hairColor)
        }

        if (!hasHat && hairIndex == PIG_TAILS) {
            var pigTailsDob = headBone.addDob("pigTails")
            val pigTails = pigTailsDob as DisplayObjectContainer
            var d = pigTails.getChildByName("elastic") as DisplayObject
            d.color = hatColor
            d = pigTails.getChildByName("hair") as DisplayObject
            d.color = hairColor
        }

        // Bangs are not checked against the hat and are left out only for pigtails; hairBangsRight
        // mirrors them with scaleX -1.
        if (hairBangs && (hairIndex == PONY_TAIL || hairIndex == SHORT || hairIndex == LONG || hairIndex == CARE)
        ) {
            val bangs = headBone.addWithColor("hairBangs", hairColor)
            if (bangs != null) {
                bangs.scaleX = if (hairBangsRight) -1f else 1f
            }
        }
    }

    private fun addHand(armature: Armature, suffix: String) {
        val handBone = armature.findBone("Hand$suffix")!!

        if (sleeves) {
            handBone.addWithLight("sleeve", coatColor)
        }
        // randomise sets gloves only when sleeves is true, so in practice the skin is drawn
        // exactly when there are no gloves.
        if (!gloves || !sleeves) {
            handBone.addWithLight("skin", skinTone)
        }
        if (gloves) {
            handBone.addWithLight("glove", glovesColor)
        }
    }

    private fun addHands(armature: Armature) {
        addHand(armature, "Left")
        addHand(armature, "Right")
        addHand(armature, "Umbrella")
    }

    /**
     * Only indices 1 to 4 draw a hat. It is a shallow beanie container holding the cup in
     * hatColor, plus a pompom, an edge or a white fur collar depending on the type; CUP stays a
     * bare cup.
     */
    private fun addHat(bone: Bone) {
        if (!(hatIndex == POMPOM || hatIndex == CUP || hatIndex == BEANIE || hatIndex == FUR_HAT)) {
            return
        }
        val cup = bone.addShallowDob("beanie") as DisplayObjectContainer
        bone.addWithColor(cup, "cup", hatColor)
        if (hatIndex == POMPOM) {
            bone.addWithColor(cup, "pompom", pompomColor)
        }
        if (hatIndex == BEANIE) {
            bone.addWithColor(cup, "edge", hatEdgeColor)
        }
        if (hatIndex == FUR_HAT) {
            bone.addWithColor(cup, "collar", 0xffffff)
        }
    }

    private fun addHead(armature: Armature) {
        val headBone = armature.findBone("Head")!!
        // Both axes get the infant head scale divided by the infant body scale for the girl's age,
        // so the head scales evenly.
        headBone.origin!!.scaleY = AnthropoUtil.getInfantHeadScaleForAge(girl.age) / AnthropoUtil.getInfantScaleForAge(girl.age)
        headBone.origin!!.scaleX = headBone.origin!!.scaleY
        addFace(headBone)
        addHair(armature, headBone)
        addHat(headBone)
    }

    private fun addLeg(armature: Armature, suffix: String) {
        val legBone = armature.findBone("Leg$suffix")!!
        val thighBone = armature.findBone("Thigh$suffix")
        if (thighBone != null) {
            thighBone.addWithLight("thigh", legColor)
        } else {
            legBone.addWithLight("thigh", legColor)
        }
        legBone.addWithLight("leg", legColor)
        if (shoeIndex == BOOT) {
            legBone.addWithColor("boot", shoeColor)
        }
        if (shoeIndex == SHOE) {
            // With shoes the foot shows, in socksColor when socks is set and otherwise in
            // skinColor rather than legColor.
            val footColor = if (socks) socksColor else skinColor
            legBone.addWithColor("foot", footColor)
        }

        if (shoeIndex == SHOE) {
            legBone.addWithColor("shoe", shoeColor)
        }
    }

    private fun addLegs(armature: Armature) {
        addLeg(armature, "Left")
        addLeg(armature, "Right")
    }

    private fun randomiseHat() {
        val t = girl.weather.feelsLikeTemperature.safeValue
        // At a feels-like 5 degrees the weights are 0.3125 for no hat, 1 each for pompom, cup and
        // beanie, and 0 for the fur hat, so a hat is drawn about 91 percent of the time.
        pHat[0] = MathUtils.mapRange(t, 0f, 16f, 0f, 1f)
        pHat[POMPOM] = MathUtils.mapRange(t, 5f, 16f, 1f, 0f)
        pHat[CUP] = pHat[POMPOM]
        pHat[BEANIE] = pHat[POMPOM]
        pHat[FUR_HAT] = MathUtils.mapRange(t, -5f, 5f, 1f, 0f)
        hatIndex = RandomUtils.randomWeightedIndex(pHat)
    }

    private fun randomiseHatColor() {
        hatColor = ColorPicker.pick(ChildColor.COAT)
        val r = Math.random().toFloat()
        val c: Int
        // Pompom and hat edge share one colour. There is a 20 percent chance of white and 40
        // percent of the hat colour with its lightness moved 0.1 toward the middle (0.7 becomes
        // 0.6). The rest is 20 percent jacketColor and 20 percent coatColor, which randomise picks
        // before calling this.
        if (r < 0.2f) c = 0xffffff
        else if (r < 0.6f) {
            val hsl = HslConverter.toHsl(hatColor, tempHsl)
            hsl.lightness = if (hsl.lightness > 0.5f) hsl.lightness - 0.1f else hsl.lightness + 0.1f
            c = HslConverter.fromHsl(hsl)
        } else if (r < 0.8f) c = jacketColor
        else c = coatColor

        pompomColor = c
        hatEdgeColor = pompomColor
    }

    override fun buildArmature(name: String): Armature {
        val armature = super.buildArmature(name)

        addHead(armature)
        addBody(armature)
        addHands(armature)
        addLegs(armature)

        return armature
    }

    override fun randomise() {
        randomiseSkin()

        hairBangs = Math.random() < 0.5
        hairBangsRight = Math.random() < 0.5

        hairColor = ColorPicker.pick(ChildColor.HAIR)
        // A skinTone of 0x555555 forces hairColor to 0; past age 7 a 10 percent chance then
        // replaces the hair colour with one of two fixed colours.
        if (skinTone == 0x555555) {
            hairColor = 0
        }

        if (girl.age > 7 && Math.random() < 0.1) {
            hairColor = RandomUtils.pickFromIntArray(intArrayOf(0xffb3b3, 0x4fcafe))
        }

        val t = girl.weather.feelsLikeTemperature.safeValue
        randomiseHat()

        hairIndex = (HAIR_COUNT * Math.random()).toInt()
        var p = MathUtils.mapPiecewise(t, 0f, 15f, 15f, 30f, 0f, 0.1f)
        pants = Math.random() < p
        pantsColor = ColorPicker.pick(ChildColor.PANTS)
        // Coat and pants exclude each other. Shirt and pelvis follow pants, and a jacket is
        // possible only without a coat, that is with pants.
        coat = !pants
        coatColor = ColorPicker.pick(ChildColor.COAT)

        shirt = pants
        jacket = Math.random() < 0.5 && !coat
        jacketColor = ColorPicker.pick(ChildColor.COAT)

        // zipper is reassigned only when a jacket is drawn; otherwise it keeps its value from an
        // earlier call.
        if (jacket) {
            zipper = Math.random() < 0.5
        }
        pelvis = pants
        backpack = Math.random() < 0.1
        backpackColor = ColorPicker.pick(BACKPACK_COLORS)

        // The sleeve chance falls from 1 at 15 degrees to 0.2 at 25, e.g. 0.6 at 20. Collar and
        // gloves are drawn only with sleeves, and at 5 degrees each has a chance of 0.5.
        sleeves = Math.random() < MathUtils.mapRange(t, 15f, 25f, 1f, 0.2f)
        if (sleeves) {
            collar = Math.random() < MathUtils.mapRange(t, 0f, 10f, 1f, 0f)
        }
        gloves = false
        if (sleeves) {
            gloves = Math.random() < MathUtils.mapRange(t, -5f, 15f, 1f, 0f)
            if (gloves) {
                // colorfull gloves
                val r = Math.random().toFloat()
                // Glove colour is 20 percent near-white, 30 percent hatColor as it stands before
                // randomiseHatColor runs below, 20 percent coatColor and 30 percent jacketColor.
                glovesColor = if (r < 0.2f) 0xeeeeee else if (r < 0.5f)
                        hatColor else if (r < 0.7f)
                    coatColor
                else jacketColor
            }
        }
        skinColor = ColorPicker.variate(ManColor.DEFAULT_SKIN_COLOR, skinTone)

        var packStocking: Boolean

        if (pants) {
            legColor = pantsColor
            packStocking = false
        } else {
            // Bare legs get stockings with a chance falling from 0.8 at 5 degrees to 0.1 at 20,
            // e.g. 0.45 at 12.5; otherwise legColor is a variant of the skin colour.
            packStocking = Math.random() < MathUtils.mapRange(t, 5f, 20f, 0.8f, 0.1f)
            legColor = if (packStocking)
                ColorPicker.pick(STOCKING_COLORS)
            else
                ColorPicker.variate(ManColor.DEFAULT_SKIN_COLOR, skinTone)
        }

        // At 10 degrees shoe weighs 0.505 and boot 0.7, so shoes come up about 42 percent of the
        // time; shoeColor comes from BOOT_COLORS either way.
        pShoe[SHOE] = MathUtils.mapRange(t, 5f, 15f, 0.01f, 1f)
        pShoe[BOOT] = MathUtils.mapRange(t, 5f, 20f, 1f, 0.1f)
        shoeIndex = RandomUtils.randomWeightedIndex(pShoe)
        shoeColor = ColorPicker.pick(BOOT_COLORS)
        // Socks are drawn only for shoes on bare legs without stockings; in other cases socks
        // keeps its earlier value.
        if (shoeIndex == SHOE && !pants && !packStocking) {
            socks = (Math.random() < 0.3)
            socksColor = ColorPicker.pick(ChildColor.SOCKS)
        }
        randomiseHatColor()
        umbrellaBackground = ColorPicker.pick(WomanColor.UMBRELLA)
    }
}
