/*
 * WomanBody extends ManBody to dress a female figure: randomise rolls hair, hat, clothing, bag,
 * shoes, hand posture and colours, weighting most odds by the weather's felt temperature, and
 * keeps the results in private flags, indices and colours. buildArmature calls the base builder,
 * then reads those fields to attach display objects to named bones for the head, body, hands and
 * legs. The armature therefore shows the values randomise last stored, or the field defaults if it
 * has not run. The shared tempHsl buffer is reused for each colour adjustment in randomise.
 */
package yo.lib.gl.town.man

import dragonBones.Armature
import dragonBones.ArmatureFactory
import dragonBones.Bone

import app.core.random.WeightedRandomiser
import app.core.color.HslConverter as ColorModelConverter

import rs.lib.mp.display.DisplayObjectContainer
import rs.lib.util.MathUtils
import rs.lib.util.RandomUtils

open class WomanBody(private val woman: Woman, armatureFactory: ArmatureFactory) : ManBody(woman, armatureFactory) {
    companion object {
        /**
         * Each post-increment hands out the next index, so SHORT..HAIR3 get 0..4 and HAIR_COUNT
         * ends at 5, which sizes pHair.
         */
        private var HAIR_COUNT = 0
        private val SHORT = HAIR_COUNT++
        private val LONG = HAIR_COUNT++
        private val HAIR1 = HAIR_COUNT++
        private val HAIR2 = HAIR_COUNT++
        private val HAIR3 = HAIR_COUNT++
        private val HAIR_INDEX_TO_ID = hashMapOf(
                SHORT to "hairShort",
                LONG to "hairLong",
                HAIR1 to "hair1",
                HAIR2 to "hair2",
                HAIR3 to "hair3"
        )

        /**
         * Starting at 1 leaves index 0 as "no hat": HAT=1, CAP=2, BERET=3, and HAT_COUNT ends at
         * 4, which randomiseHat uses to pick 1..3.
         */
        private var HAT_COUNT = 1
        private val HAT = HAT_COUNT++
        private val CAP = HAT_COUNT++
        private val BERET = HAT_COUNT++
        private var SHOE_COUNT = 0
        /**
         * Shoes start at 0, so BOOT=0 and SHOE=1 and there is no "none" slot.
         */
        private val BOOT = SHOE_COUNT++
        private val SHOE = SHOE_COUNT++
        private var NECK_GARMENT_COUNT = 1
        /**
         * Index 0 means no neck garment: COLLAR=1, SCARF=2, count 3. Skirts and bags below use the
         * same 0-is-none layout.
         */
        private val COLLAR = NECK_GARMENT_COUNT++
        private val SCARF = NECK_GARMENT_COUNT++
        private var SKIRT_COUNT = 1
        private val SKIRT = SKIRT_COUNT++
        private val MINI_SKIRT = SKIRT_COUNT++
        private var BAG_COUNT = 1
        val HAND_BAG = BAG_COUNT++
        val BIG_BAG = BAG_COUNT++
        const val HAND_BABY_CARRIAGE = 2
        const val SIT_FRONT_POSTURE_COUNT = 9
    }

    private var hairIndex: Int = SHORT
    private val pHair = FloatArray(HAIR_COUNT)
    private val pShoe = FloatArray(SHOE_COUNT)
    private var shoeIndex: Int = SHOE
    private val pNeckGarments = FloatArray(NECK_GARMENT_COUNT)
    private var collar: Boolean = false
    private var scarf: Boolean = false
    private var strap: Boolean = false
    private var coat: Boolean = false
    private var jacket: Boolean = false
    private var jacketColor: Int = 0xffffff
    private var blouse: Boolean = false
    private var blouseColor: Int = 0xffffff
    private var strapColor: Int = 0xffffff
    private var skirt: Int = 0
    private val pSkirt = FloatArray(SKIRT_COUNT)
    private var skirtColor: Int = 0x303030
    private var sleeves: Boolean = false
    private var gloves: Boolean = false
    private var glovesColor: Int = 0xffffff
    private var bag: Int = 0
    /**
     * Index 0 (no bag) gets weight 0.8, and each bag type gets 0.1.
     */
    var bagRandomiser = WeightedRandomiser(arrayOf(0.8f to 0, 0.1f to HAND_BAG, 0.1f to BIG_BAG))
    private var bagColor: Int = 0xffffff

    init {
        sitFrontPostureCount = SIT_FRONT_POSTURE_COUNT
    }

    /**
     * Layers are attached to the CoatBody bone in this fixed order. Collar and scarf take the coat
     * colour, and buttons appear only with a coat or jacket.
     */
    private fun addBody(armature: Armature) {
        val bone = armature.findBone("CoatBody")
        if (collar) {
            bone.addWithLight("collar", coatColor)
        }
        if (scarf) {
            bone.addWithLight("scarf", coatColor)
        }
        if (jacket) {
            bone.addWithLight("jacket", jacketColor)
        }
        if (coat) {
            bone.addWithLight("coat", coatColor)
        }
        if (blouse) {
            bone.addWithLight("blouse", blouseColor)
        }
        if (skirt == SKIRT) {
            bone.addWithLight("skirt", skirtColor)
        }

        if (skirt == MINI_SKIRT) {
            bone.addWithLight("miniSkirt", skirtColor)
        }

        if (strap) {
            bone.addWithLight("strap", strapColor)
        }

        if (coat || jacket) {
            bone.addDob("buttons")
        }
    }

    private fun addFace(bone: Bone) {
        bone.addWithLight("face", skinTone)
        bone.addWithLight("skin", skinTone)

        // eyebrows
        bone.addWithColor("brow", hairColor)

        if (glasses == GLASSES) {
            bone.addDob("glasses")
        } else if (glasses == SUN_GLASSES) {
            bone.addDob("sunglasses")
        }

        if (medMask) {
            bone.addDob("medMask")
        }
    }

    /**
     * A hairIndex with no entry in the map adds nothing.
     */
    private fun addHair(bone: Bone) {
        HAIR_INDEX_TO_ID[hairIndex]?.let { id ->
            bone.addDob(id).color = hairColor
        }
    }

    /**
     * Handles three bone layouts: a Hand bone with a shoulder/forearm child, a plain Hand bone, or
     * separate Shoulder and Forearm bones. The garment colour is the jacket colour when there is a
     * jacket, else the coat colour.
     */
    private fun addHand(armature: Armature, side: String) {
        var garmentColor = coatColor
        if (jacket) {
            garmentColor = jacketColor
        }
        var shoulderBone: Bone? = null
        var forearmBone: Bone? = null
        var bone = armature.findBone("Hand$side")
        if (bone != null) {
            // && binds tighter than ||, so the bone is hidden either when it is the primary hand
            // in a non-motion posture, or when it is the right hand while pushing a baby carriage.
            if (primaryHandBehavior != HAND_MOTION && primaryHandSide == side || primaryHandBehavior == HAND_BABY_CARRIAGE && side == "Right") {
                bone.isVisible = false
                return
            }

            if (bag == HAND_BAG) {
                bone.addWithLight("handBag", bagColor)
            }

            if (bag == BIG_BAG) {
                bone.addWithLight("bigBag", bagColor)
            }
        } else {
            // hand slot doesn't exists. Use shoulder and forearm
            bone = armature.findBone("Shoulder$side")
            if (bone != null) {
                forearmBone = armature.findBone("Forearm$side")
                shoulderBone = bone
            }
        }
        // Neither a Hand nor a Shoulder bone exists for this side, so nothing is drawn.
        if (bone == null) return
        if (shoulderBone != null) {
            if (sleeves) {
                shoulderBone.addWithLight("sleeve", garmentColor)
            } else {
                shoulderBone.addWithLight("skin", skinTone)
            }
            // Throws IllegalStateException if a Shoulder bone exists without a matching Forearm
            // bone.
            checkNotNull(forearmBone)
            if (sleeves) {
                forearmBone.addWithLight("sleeve", garmentColor)
            }
            if (gloves) {
                forearmBone.addWithLight("glove", glovesColor)
            }
            // Skin shows unless the arm has both gloves and sleeves.
            if (!gloves || !sleeves) {
                forearmBone.addWithLight("skin", skinTone)
            }
            return
        }
        // The shallow adds create container objects, and each layer is then added into its
        // container instead of directly onto the bone.
        if (bone.getFbChildByName("shoulder") != null) {
            val shoulderDo = bone.addShallowDob("shoulder") as DisplayObjectContainer
            val forearmDo = bone.addShallowDob("forearm") as DisplayObjectContainer
            if (sleeves) {
                bone.addWithLight(shoulderDo, "sleeve", garmentColor)
            } else {
                bone.addWithLight(shoulderDo, "skin", skinTone)
            }
            if (sleeves) {
                bone.addWithLight(forearmDo, "sleeve", garmentColor)
            }
            if (gloves) {
                bone.addWithLight(forearmDo, "glove", glovesColor)
            }
            if (!sleeves || !gloves) {
                bone.addWithLight(forearmDo, "skin", skinTone)
            }
        } else {
            if (sleeves) {
                bone.addWithLight("sleeve", garmentColor)
            }
            if (gloves) {
                bone.addWithLight("glove", glovesColor)
            }
            if (!gloves || !sleeves) {
                bone.addWithLight("skin", skinTone)
            }
        }
    }

    /**
     * HandDown and HandBabyCarriage are shown only for their matching posture. Left, Right and
     * Umbrella always go through addHand, which returns quietly when the armature lacks those
     * bones.
     */
    private fun addHands(armature: Armature) {
        var bone = armature.findBone("HandDown")
        if (bone != null) {
            bone.isVisible = primaryHandBehavior == HAND_DOWN
            if (bone.isVisible) {
                addHand(armature, "Down")
            }
        }

        bone = armature.findBone("HandBabyCarriage")
        bone?.let {
            it.isVisible = primaryHandBehavior == HAND_BABY_CARRIAGE
            if (it.isVisible) {
                addHand(armature, "BabyCarriage")
            }
        }

        addHand(armature, "Left")
        addHand(armature, "Right")
        addHand(armature, "Umbrella")

    }

    /**
     * hatIndex 0 adds nothing. The hat's back piece is optional in the armature, hence the null
     * check.
     */
    private fun addHat(bone: Bone) {
        if (hatIndex == HAT) {
            bone.addDob("hat").color = hatColor
            var d = bone.addDob("hatBack")
            if (d != null) {
                d.color = hatColor
            }
        } else if (hatIndex == CAP) {
            bone.addDob("cap").color = hatColor
        } else if (hatIndex == BERET) {
            bone.addDob("beret").color = hatColor
        }
    }

    private fun addHead(armature: Armature) {
        val bone = armature.findBone("Head")
        addFace(bone)
        addHair(bone)
        addHat(bone)
        if (hasHelmet) {
            addHelmet(bone)
        }
    }

    private fun addLeg(armature: Armature, side: String) {
        val bone = armature.findBone("Leg$side")
        bone.addWithLight("skin", skinTone)

        if (shoeIndex == BOOT) {
            bone.addWithLight("boot", shoeColor)
        }

        if (shoeIndex == SHOE) {
            bone.addWithLight("shoe", shoeColor)
        }
    }

    private fun addLegs(armature: Armature) {
        addThigh(armature, "Left")

        addThigh(armature, "Right")

        addLeg(armature, "Left")

        addLeg(armature, "Right")
    }

    private fun addThigh(armature: Armature, side: String) {
        val bone = armature.findBone("Thigh$side")
        bone.addWithLight("skin", skinTone)
    }

    /**
     * frequency is the chance of no hat. At 5 degrees it is (5+2)/12*0.2 ≈ 0.117, and at 20 it is
     * 0.2+0.5*0.6 = 0.5. Otherwise the index is 1 + floor(random*3), giving HAT, CAP or BERET.
     */
    private fun randomiseHat() {
        var safeValue = woman.weather.feelsLikeTemperature.safeValue
        val frequency: Float = if (safeValue < 15) MathUtils.mapRange(safeValue.toFloat(), -2f, 10f, 0f, 0.2f) else MathUtils.mapRange(
            safeValue.toFloat(), 15f, 25f, 0.2f, 0.8f)

        hatIndex = if (Math.random() < frequency) {
            0
        } else {
            1 + (Math.random() * (HAT_COUNT - 1)).toInt()
        }

        // -1 marks a hat colour that has not been chosen yet, so an existing colour is kept.
        if (hatColor == -1) {
            hatColor = RandomUtils.pickFromIntArray(WomanColor.DRESS)
        }
    }

    /**
     * The base armature must exist before the parts are attached to its bones.
     */
    override fun buildArmature(name: String): Armature {
        val armature = super.buildArmature(name)
        addHead(armature)
        addBody(armature)
        addHands(armature)
        addLegs(armature)
        return armature
    }

    override fun getPrimaryHandName(armature: Armature): String {
        if (primaryHandBehavior == HAND_DOWN) {
            return "HandDown"
        }
        return if (primaryHandBehavior == HAND_BABY_CARRIAGE) {
            "HandBabyCarriage"
        } else {
            "Hand" + getPrimaryHandSide(armature)
        }
    }

    override fun randomise() {
        super.randomise()
        val safeValue = woman.weather.feelsLikeTemperature.safeValue
        randomiseHat()
        hairColor = RandomUtils.pickFromIntArray(ManColor.HAIR)
        // Skin tone 0x555555 always gets hair colour 0.
        if (skinTone == 0x555555) {
            hairColor = 0
        }

        // Index 0 is SHORT, so its 0 weight is overwritten two lines below. All five styles end
        // with weight 0.5, about one in five each.
        pHair[0] = 0f
        pHair[LONG] = 0.5f
        pHair[SHORT] = 0.5f
        pHair[HAIR1] = 0.5f
        pHair[HAIR2] = 0.5f
        pHair[HAIR3] = 0.5f
        hairIndex = RandomUtils.randomWeightedIndex(pHair)

        randomiseGlasses()
        randomiseMedMask()

		// At 10 degrees the coat chance is 0.5, and at 20 degrees or above 0.3 is added to the
		// mapped value.
		var coatFrequency: Float = MathUtils.mapRange(safeValue.toFloat(), 0f, 20f, 1f, 0f)
		coatFrequency += if (safeValue < 20) 0f else 0.3f
		coat = Math.random() < coatFrequency

        coatColor = RandomUtils.pickFromIntArray(WomanColor.DRESS)
		// A jacket appears half the time, and always when there is no coat below 20 degrees.
		jacket = Math.random() < 0.5 || !coat && safeValue < 20
        jacketColor = RandomUtils.pickFromIntArray(WomanColor.DRESS)
        // The strap needs a coat without a jacket. Its colour is the coat colour with saturation
        // scaled by 0.85.
        strap = coat && !jacket && Math.random() < 0.5

        if (strap) {
            ColorModelConverter.colorToHsl(coatColor, this.tempHsl)
            tempHsl.setSaturation(tempHsl.getSaturation() * 0.85f)
            strapColor = ColorModelConverter.toRgb(this.tempHsl)
        }

        // blouse and blouseColor change only when there is neither coat nor jacket.
        if (!coat && !jacket) {
            blouse = true
            blouseColor = RandomUtils.pickFromIntArray(WomanColor.DRESS)
        }

        // A skirt is rolled only without a coat: weight 0.8 for the long skirt, 0.2 for the mini,
        // and 0 for none, so one is always chosen.
        skirt = 0
        if (!coat) {
            pSkirt[0] = 0f
            pSkirt[SKIRT] = 0.8f
            pSkirt[MINI_SKIRT] = 0.2f
            skirt = RandomUtils.randomWeightedIndex(pSkirt)
            skirtColor = RandomUtils.pickFromIntArray(WomanColor.SKIRT)
        }
        // Sleeves need a coat or jacket. Their chance falls from 1 at 15 degrees to 0.2 at 25.
        sleeves = (coat || jacket) && Math.random() < MathUtils.mapRange(safeValue.toFloat(), 15f, 25f, 1f, 0.2f)
        // At 0 degrees with sleeves, the weights are collar 1, scarf 0.5 and none 0.5, so a collar
        // half the time. Without sleeves, only scarf or none remain.
        pNeckGarments[COLLAR] = MathUtils.mapRange(safeValue.toFloat(), 0f, 10f, 1f, 0f)
        if (!sleeves) {
            pNeckGarments[COLLAR] = 0f
        }

        pNeckGarments[SCARF] = MathUtils.mapRange(safeValue.toFloat(), -10f, 10f, 1f, 0f)
        pNeckGarments[0] = MathUtils.mapRange(safeValue.toFloat(), -10f, 10f, 0f, 1f)

        val neckGarment = RandomUtils.randomWeightedIndex(pNeckGarments)
        collar = neckGarment == COLLAR
		scarf = neckGarment == SCARF
		gloves = Math.random() < MathUtils.mapRange(safeValue.toFloat(), -5f, 15f, 1f, 0.2f)
        if (gloves) {
			// d below 0.2 gives dark gloves (20%), up to 0.5 the hat colour, up to 0.7 the coat
			// colour, and the rest the jacket colour.
			var d = Math.random().toFloat().toDouble()
            glovesColor = if (d < 0.2) {
                0x222222
            } else if (d < 0.5) {
                hatColor
            } else if (d < 0.7) {
                coatColor
            } else {
                jacketColor
            }
        }

		bag = bagRandomiser.pick()
        // -1 means the posture has not been set. A big bag always means the hand is down, and
        // other bags do so 20% of the time.
        if (primaryHandBehavior == -1) {
            primaryHandBehavior = HAND_MOTION
            if (bag == BIG_BAG || bag != 0 && Math.random() < 0.2) {
                primaryHandBehavior = HAND_DOWN
            }
        }

        // At 10 degrees, shoe weight is 0.505 and boot weight is 1-0.9*(5/15) = 0.7, so boots are
        // slightly more likely.
        pShoe[SHOE] = MathUtils.mapRange(safeValue.toFloat(), 5f, 15f, 0.01f, 1f)
        pShoe[BOOT] = MathUtils.mapRange(safeValue.toFloat(), 5f, 20f, 1f, 0.1f)
        shoeIndex = RandomUtils.randomWeightedIndex(pShoe)
        if (shoeIndex == BOOT) {
            shoeColor = RandomUtils.pickFromIntArray(WomanColor.BOOT)
        } else {
			var shoeFrequency = Math.random().toFloat()
            // Colour bands: under 0.1 gives 0, then hat, gloves, or coat colour. The result is
            // then capped at saturation 0.4 and lightness 0.5 to mute it.
            shoeColor = if (shoeFrequency < 0.1) 0 else if (shoeFrequency < 0.4) {
                hatColor
            } else if (shoeFrequency < 0.7) {
                glovesColor
            } else {
                coatColor
            }

            val shoeHsl = ColorModelConverter.colorToHsl(shoeColor, this.tempHsl)
            shoeHsl.setSaturation(shoeHsl.getSaturation().coerceAtMost(0.4f))
            shoeHsl.setLightness(shoeHsl.getLightness().coerceAtMost(0.5f))
            shoeColor = ColorModelConverter.toRgb(shoeHsl)
        }

        // A bag takes the hat or shoe colour with equal odds.
        if (bag != 0) {
            bagColor = if (Math.random() < 0.5) {
                hatColor
            } else {
                shoeColor
            }
        }
        umbrellaBackground = RandomUtils.pickFromIntArray(WomanColor.UMBRELLA)
        // The foreground is the background colour pushed to saturation of at least 0.9 and
        // lightness of at most 0.25, which gives a darker, vivid variant.
        val umbrellaHsl = ColorModelConverter.colorToHsl(umbrellaBackground, this.tempHsl)
        umbrellaHsl.setSaturation(umbrellaHsl.getSaturation().coerceAtLeast(0.9f))
        umbrellaHsl.setLightness(umbrellaHsl.getLightness().coerceAtMost(0.25f))
        umbrellaForeground = ColorModelConverter.toRgb(umbrellaHsl)
        umbrellaStyle = "plain"
    }
}
