/*
 * Picks a man's outfit at random and then draws it on a skeletal armature. randomise() reads the
 * felt temperature and sets the outfit fields: first skin and hair, then the role's clothing, then
 * any choices still left at -1. buildArmature() reads those fields and attaches tinted display
 * objects to the armature's bones. Because drawing reads whatever the fields hold, randomise has
 * to run before buildArmature for the choices to appear. The bear, Moroz and Claus roles skip this
 * randomisation and are drawn with whole-armature skins instead.
 */
package yo.lib.gl.town.man

import dragonBones.Armature
import dragonBones.ArmatureFactory
import dragonBones.Bone

import app.core.random.WeightedRandomiser
import app.core.color.ColorPicker

import rs.lib.mp.display.DisplayObject
import rs.lib.mp.display.DisplayObjectContainer
import rs.lib.mp.display.Point2
import rs.lib.util.MathUtils
import rs.lib.util.RandomUtils

class GentlemanBody(
	private val gentleman: Gentleman,
	armatureFactory: ArmatureFactory
) : ManBody(
	gentleman,
	armatureFactory
) {
	/**
	 * Index into the hair set, where HAIR is 0 and BALD is 1. Only HAIR draws the "hair" display.
	 */
	private var hairIndex = HAIR
	private var baldHair = false
	private var haveBeard = false
	private var haveMoustache = false
	/**
	 * Scratch weight array, refilled by every hat randomiser. randomiseHair also reuses it,
	 * filling slots 0 and 1 with the hair weights.
	 */
	private val pHat = FloatArray(HAT_COUNT)
	/**
	 * TSHIRT through WINTER_JACKET. The default 0 is TSHIRT.
	 */
	private var coatIndex = 0
	private val pCoat = FloatArray(COAT_COUNT)
	private var scarf = false
	private var scarfColor = 0xffffff
	private var pants = false
	private var bowTie = false
	private var bowTieColor = 0x555555
	private var tie = false
	private var buttons = false
	private var bodyChest = false
	private var shirtChest = false
	private var pelvis = false
	/**
	 * -1 means not yet chosen and is filled in by randomiseAfter. 0 means bare arms; otherwise the
	 * value is SLEEVE_LONG or SLEEVE_SHORT.
	 */
	private var sleeves = -1
	/**
	 * -1 means not yet chosen, 0 means no gloves and 1 means gloves. Only the value 1 changes
	 * skinColor in addHand.
	 */
	private var gloves = -1
	private var glovesColor = 0xffffff
	private var stripedTShirt = false
	private var stripeColor = 0xffffff
	/**
	 * -1 means not yet chosen and 0 means nothing in hand. Otherwise the value is DIPLOMAT,
	 * PORTFEL or VIOLIN.
	 */
	var handItem = -1
	private val handItemColor = 0xffffff
	private var pantsColor = 0xffffff
	/**
	 * -1 means not yet chosen. addLeg draws a sock only when the value is 1.
	 */
	private var socks = -1
	private var socksColor = 0xffffff
	private var shoeIndex = BOOT
	private val pShoe = FloatArray(SHOE_COUNT)
	private var shirtCollar = false
	/**
	 * No item carries weight 0.80, against 0.14 spread over the three items.
	 */
	var handItemRandomiser: WeightedRandomiser<Int> = WeightedRandomiser(
		arrayOf(
			Pair(0.80f, 0),
			Pair(0.1f, DIPLOMAT),
			Pair(0.02f, PORTFEL),
			Pair(0.02f, VIOLIN)
		)
	)
	/**
	 * Felt temperature captured at the start of randomise. Every temperature-driven probability in
	 * this class reads it.
	 */
	private var myTemperature = 0f

	init {
		sitFrontPostureCount = SIT_FRONT_POSTURE_COUNT
		// The same value as SIT_FRONT_POSTURE_NEWSPAPER_INDEX.
		sitFrontPostureNewspaperIndex = 5
	}

	/**
	 * Dresses the bear. With 25% chance it picks a hat: the ushanka is always a candidate, and the
	 * cap and summer hat join it above 15°. At 20° the pick is therefore among three hats.
	 */
	private fun addBear(armature: Armature) {
		val hats = ArrayList<Int>()
		hats.add(USHANKA)
		if (myTemperature > 15) {
			hats.add(CAP)
			hats.add(SUMMER_HAT)
		}

		// Setting hatIndex away from -1 also means randomiseHat below skips its own weighted pick
		// and only chooses a colour.
		hatIndex = 0
		if (Math.random() < 0.25) {
			hatIndex = RandomUtils.pickFromArray(hats.toTypedArray())
		}

		randomiseHat()

		// The three bones are required here, because a missing bone throws on the !!.
		hideExtraBones(armature)

		addSkin(armature, BEAR_SKIN)

		val head = armature.findBone("Head")!!
		val hatDob = addHat(head)

		// addHat returns null when no hat index matched, so scaling and shifting are skipped.
		if (hatDob != null) {
			val scale = if (hatIndex == USHANKA) 1.3f else 1.5f
			hatDob.scaleX = scale
			hatDob.scaleY = scale
			// The fixed shift is multiplied by vectorScale, so the offset grows and shrinks with
			// the figure's scale.
			hatDob.x += BEAR_HAT_SHIFT.x * gentleman.vectorScale
			hatDob.y += BEAR_HAT_SHIFT.y * gentleman.vectorScale
		}
	}

	/**
	 * Adds torso layers to the Body bone in a fixed call order. SHIRT_LONG gets both "tshirt" and
	 * "shirtLong". Stripes are drawn only over TSHIRT or SHIRT_LONG.
	 */
	private fun addBody(armature: Armature) {
		val bodyBone = armature.findBone("Body")!!
		val container = bodyBone.getDisplay() as DisplayObjectContainer
		if (coatIndex == COAT) bodyBone.addWithLight("coat", coatColor)
		if (coatIndex == WINTER_JACKET) bodyBone.addWithLight(
			"winterJacket",
			coatColor
		)
		if (coatIndex == JACKET) bodyBone.addWithLight("jacket", coatColor)
		if (coatIndex == TSHIRT || coatIndex == SHIRT_LONG) bodyBone.addWithLight(
			"tshirt",
			coatColor
		)
		if ((coatIndex == TSHIRT || coatIndex == SHIRT_LONG) && stripedTShirt) bodyBone.addWithLight(
			"tShirtStripes",
			stripeColor
		)
		if (coatIndex == SHIRT_LONG) bodyBone.addWithLight("shirtLong", coatColor)
		if (shirtCollar) bodyBone.addWithLight("shirtCollar", coatColor)
		if (shirtChest) bodyBone.addWithColor("shirtChest", shirtColor)
		if (bodyChest) bodyBone.addWithLight("bodyChest", skinTone)
		if (tie) bodyBone.addDob("tie")
		if (bowTie) bodyBone.addWithColor("bowTie", bowTieColor)
		// addScarf chooses between the Head and Body bones itself, depending on the armature.
		if (scarf) addScarf(armature)
		if (buttons) bodyBone.addDob("buttons")
		// The pelvis layer is added only outside SitFront, for TSHIRT, SHIRT_LONG or JACKET.
		// SitFront is handled by addPelvisFront from buildArmature.
		var isShowingPelvis = false
		if (armature.name != "SitFront") {
			if (coatIndex == TSHIRT ||
				coatIndex == SHIRT_LONG ||
				coatIndex == JACKET
			) {
				isShowingPelvis = true
			}
		}
		if (isShowingPelvis) bodyBone.addWithLight("pelvis", pantsColor)
	}

	/**
	 * Fixed skin and hair colours are set before addFace, so the brows, beard and moustache all
	 * use them. Unlike addMoroz, this also hides the extra hand and umbrella bones.
	 */
	private fun addClaus(armature: Armature) {
		skinTone = 0xffffff
		hairColor = 0xeeeeee
		hideExtraBones(armature)
		addSkin(armature, CLAUS_SKIN)
		val head = armature.findBone("Head")!!
		addFace(head)
		head.addWithColor("beard", hairColor)
		head.addWithColor("moustache", hairColor)
	}

	/**
	 * Draws at most one of glasses or sunglasses, according to the inherited glasses value.
	 */
	private fun addFace(headBone: Bone) {
		headBone.addWithLight("skin", skinTone)
		headBone.addWithColor("brow", hairColor)
		if (glasses == GLASSES) {
			headBone.addDob("glasses")
		} else if (glasses == SUN_GLASSES) {
			headBone.addDob("sunglasses")
		}

		if (medMask) {
			headBone.addDob("medMask")
		}
	}

	/**
	 * randomiseHair sets baldHair only when BALD is picked, so "hair" and "baldHair" do not both
	 * come from that path.
	 */
	private fun addHair(headBone: Bone) {
		if (hairIndex == HAIR) headBone.addWithColor("hair", hairColor)
		if (baldHair) headBone.addWithColor("baldHair", hairColor)
		if (haveBeard) headBone.addWithColor("beard", hairColor)
		if (haveMoustache) headBone.addWithColor("moustache", hairColor)
	}

	/**
	 * Handles three bone layouts: a Hand<name> bone, separate Shoulder<name> and Forearm<name>
	 * bones, or neither, in which case it returns with nothing drawn. When the primary hand
	 * behaviour is not HAND_MOTION, the hand on primaryHandSide is hidden and left empty.
	 */
	private fun addHand(armature: Armature, handName: String) {
		var handBone = armature.findBone("Hand$handName")
		var sleeveBone: Bone? = null
		var forearmBone: Bone? = null
		if (handBone != null) {
			if (primaryHandBehavior != HAND_MOTION) {
				if (handName == primaryHandSide) {
					handBone.setVisible(false)
					return
				}
			}

			if (handItem == DIPLOMAT) handBone.addWithLight("diplomat", handItemColor)
			if (handItem == PORTFEL) handBone.addWithLight("portfel", handItemColor)
			if (handItem == VIOLIN) handBone.addWithLight("violin", handItemColor)
		} else {
			val shoulderBone = armature.findBone("Shoulder$handName")
			if (shoulderBone != null) {
				sleeveBone = shoulderBone
				forearmBone = armature.findBone("Forearm$handName")
			} else {
				return
			}
		}

		// With gloves equal to 1, skinColor takes the glove colour. The separate-bone branch below
		// uses skinColor.
		skinColor = skinTone
		if (gloves == 1) skinColor = glovesColor

		if (sleeveBone != null) {
			// separate shoulder and forearm bones
			if (sleeves == SLEEVE_LONG) sleeveBone.addWithLight("sleeve", coatColor)
			if (sleeves == SLEEVE_SHORT) sleeveBone.addWithLight("shortSleeve", coatColor)
			// Shoulder skin is drawn for bare or short sleeves. Long sleeves cover it, but the
			// forearm skin below is drawn in every case.
			if (sleeves == 0 || sleeves == SLEEVE_SHORT) sleeveBone.addWithLight("skin", skinColor)

			if (sleeves == SLEEVE_LONG && forearmBone != null) forearmBone.addWithLight(
				"sleeve",
				coatColor
			)
			if (forearmBone != null) forearmBone.addWithLight("skin", skinColor)
		} else if (handBone!!.getFbChildByName("shoulder") != null) {
			// shoulder and forearm parts inside the hand bone
			val shoulderDob = handBone.addShallowDob("shoulder") as DisplayObjectContainer
			// The sleeve and skin layers go into these two sub-containers instead of the hand
			// bone's own display.
			val forearmDob = handBone.addShallowDob("forearm") as DisplayObjectContainer

			if (sleeves == SLEEVE_LONG) {
				handBone.addWithLight(shoulderDob, "sleeve", coatColor)
			} else if (sleeves == SLEEVE_SHORT) {
				handBone.addWithLight(shoulderDob, "shortSleeve", coatColor);
			}

			handBone.addWithLight(shoulderDob, "skin", skinTone);

			if (sleeves == SLEEVE_LONG) {
				handBone.addWithLight(forearmDob, "sleeve", coatColor);
			}

			handBone.addWithLight(forearmDob, "skin", skinTone);

		} else {
			// single hand display
			if (sleeves == SLEEVE_LONG) {
				handBone.addWithLight("sleeve", coatColor)
			} else if (sleeves == SLEEVE_SHORT) {
				handBone.addWithLight("shortSleeve", coatColor)
			}
			handBone.addWithLight("skin", skinTone)
		}
	}

	/**
	 * HandDown is shown and dressed only when the primary hand behaviour is HAND_DOWN. The other
	 * three hands go through addHand, which returns quietly when their bones are missing.
	 */
	private fun addHands(armature: Armature) {
		var handBone = armature.findBone("HandDown")
		if (handBone != null) {
			handBone.setVisible(primaryHandBehavior == HAND_DOWN)
			if (handBone.isVisible()) addHand(armature, "Down")
		}

		addHand(armature, "Left")
		addHand(armature, "Right")
		addHand(armature, "Umbrella")
	}

	/**
	 * Index 0 ("no") is skipped, so hatIndex 0 adds nothing. For example, hatIndex 4 adds
	 * "ushanka" tinted with hatColor. The summer hat is added untinted. A helmet is tried only
	 * when no hat matched, and null is returned in that case too.
	 */
	private fun addHat(headBone: Bone): DisplayObject? {
		val n = HAT_NAMES.size
		for (i in 1 until n) {
			val hatName = HAT_NAMES[i]
			if (hatIndex == i) {
				return if (i == SUMMER_HAT) {
					headBone.addDob(hatName)
				} else {
					headBone.addWithColor(hatName, hatColor)
				}
			}
		}
		if (hasHelmet) {
			addHelmet(headBone)
		}
		return null
	}

	/**
	 * Face, hair and hat are added in that order. The hat's returned display is not used here.
	 */
	private fun addHead(armature: Armature) {
		val headBone = armature.findBone("Head")!!
		addFace(headBone)
		addHair(headBone)
		addHat(headBone)
	}

	/**
	 * When a Thigh bone exists, pants go on it. Otherwise a "thigh" display on the leg bone is
	 * tinted with the pants colour, and a "leg" sub-container holds the remaining layers.
	 */
	private fun addLeg(armature: Armature, legName: String) {
		val legBone = armature.findBone("Leg$legName")
		val thighBone: Bone? = armature.findBone("Thigh$legName")
		var legHolder: DisplayObjectContainer? = null
		if (thighBone != null) {
			thighBone.addWithLight(null, "pants", pantsColor)
		} else {
			legBone.addDob("thigh").setColorLight(pantsColor)
			legHolder = legBone.addShallowDob("leg") as DisplayObjectContainer
		}

		if (pants) {
			legBone.addWithLight(legHolder, "pants", pantsColor)
		}
		// Skin shows with SHOE or SHOE2, or when there are no pants. BOOT with pants adds no skin
		// and no shoe layer here.
		if (shoeIndex == SHOE || shoeIndex == SHOE2 || !pants) {
			legBone.addWithLight(legHolder, "skin", skinTone)
		}
		if (socks == 1) {
			legBone.addWithColor(legHolder, "sock", socksColor)
		}
		if (shoeIndex == SHOE) {
			legBone.addWithColor(legHolder, "shoe", shoeColor)
		}

		if (shoeIndex == SHOE2) {
			legBone.addWithColor(legHolder, "shoe2", shoeColor)
		}
	}

	private fun addLegs(armature: Armature) {
		addLeg(armature, "Left")
		addLeg(armature, "Right")
	}

	/**
	 * Same as addClaus except that the extra bones stay visible.
	 */
	private fun addMoroz(armature: Armature) {
		skinTone = 0xffffff
		hairColor = 0xeeeeee
		addSkin(armature, MOROZ_SKIN)
		val head = armature.findBone("Head")!!
		addFace(head)
		head.addWithColor("beard", hairColor)
		head.addWithColor("moustache", hairColor)
	}

	/**
	 * Used only for SitFront. The front pelvis is visible and tinted only for TSHIRT, a narrower
	 * set than the pelvis rule in addBody.
	 */
	private fun addPelvisFront(armature: Armature) {
		val bone = armature.findBone("PelvisFront")!!
		val container = bone.display as DisplayObject
		val isVisible = this.coatIndex == TSHIRT
		bone.isVisible = isVisible
		if (isVisible) {
			container.setColorLight(pantsColor)
		}
	}

	/**
	 * Front, Back and SitFront put the scarf on Head; any other armature name puts it on Body.
	 */
	private fun addScarf(armature: Armature) {
		val armatureName = armature.name
		val headBone =
			armature.findBone(if (armatureName == "Front" || armatureName == "Back" || armatureName == "SitFront") {
				"Head"
			} else {
				"Body"
			})!!
		headBone.addWithLight("scarf", scarfColor)
	}

	/**
	 * Adds the named skin display to every bone of the armature.
	 */
	private fun addSkin(armature: Armature, skinName: String) {
		val bones = armature.getBones()
		val n = bones.size
		for (i in 0 until n) {
			bones[i].addDob(skinName)
		}
	}

	/**
	 * Returns false for six hats. This is checked only for jackets in randomiseAnyone: with one of
	 * these hats a jacket wearer gets neither tie nor bow tie, and so gets a shirt collar.
	 */
	private fun canWearHatWithTie(): Boolean {
		return hatIndex != CAP &&
			hatIndex != CUP &&
			hatIndex != BASEBALL_CAP &&
			hatIndex != PANAMA &&
			hatIndex != MILITARY_HAT &&
			hatIndex != PEAKED_HAT
	}

	/**
	 * Weight of a coat kind at the current temperature. COAT and WINTER_JACKET share one falling
	 * curve: at 10.5° the weight is 1 - (10.5-5)/(16-5) = 0.5. TSHIRT and JACKET rise with warmth,
	 * while SHIRT_LONG falls. Any other index returns 0.
	 */
	private fun getCoatP(coatIndex: Int): Float {
		var p = 0f
		p = MathUtils.mapRange(myTemperature, 5f, 16f, 1f, 0f)
		if (coatIndex == COAT) return p
		if (coatIndex == WINTER_JACKET) return p
		if (coatIndex == TSHIRT) return MathUtils.mapRange(myTemperature, 18f, 25f, 0f, 1f)
		if (coatIndex == SHIRT_LONG) return MathUtils.mapRange(myTemperature, 15f, 25f, 1f, 0f)
		if (coatIndex == JACKET) return MathUtils.mapRange(myTemperature, 8f, 15f, 0f, 1f)
		return 0f
	}

	/**
	 * The chance of no hat rises with temperature. At 15° it is 0.8 × 0.5 = 0.4.
	 */
	private fun getNoHatP(): Float {
		return 0.8f * MathUtils.mapRange(myTemperature, 0f, 30f, 0f, 1f)
	}

	private fun hideExtraBones(armature: Armature) {
		var bone = armature.findBone("HandDown")!!
		bone.isVisible = false
		bone = armature.findBone("HandUmbrella")!!
		bone.isVisible = false
		bone = armature.findBone("Umbrella")!!
		bone.isVisible = false
	}

	/**
	 * Fills only the fields still at -1, so a role randomiser may preset them. Sleeves are chosen
	 * before gloves, because gloves depend on sleeves. Socks come last, because they read the shoe
	 * and pants choices.
	 */
	private fun randomiseAfter() {
		randomiseGlasses()
		randomiseMedMask()
		if (handItem == -1) handItem = handItemRandomiser.pick()
		if (primaryHandBehavior == -1) {
			primaryHandBehavior = HAND_MOTION
			// Carrying any item switches the default behaviour from HAND_MOTION to HAND_DOWN.
			if (handItem != 0) {
				primaryHandBehavior = HAND_DOWN
			}
		}
		if (coatIndex == COAT) buttons = Math.random() < 0.5
		if (sleeves == -1) randomiseSleeves()
		if (gloves == -1) randomiseGloves()
		// A collar or tie implies the chest layer beneath it.
		if (shirtCollar) bodyChest = true
		if (tie || bowTie) shirtChest = true
		pelvis = coatIndex == TSHIRT || coatIndex == SHIRT_LONG || coatIndex == JACKET
		if (socks == -1) randomiseSocks()
	}

	/**
	 * Default outfit. COAT's weight stays 0 here, and the T-shirt weight is quadrupled, so
	 * T-shirts dominate wherever their curve is non-zero.
	 */
	private fun randomiseAnyone() {
		randomiseHat()
		pCoat.fill(0f, 0, pCoat.size)
		pCoat[WINTER_JACKET] = getCoatP(WINTER_JACKET)
		pCoat[SHIRT_LONG] = getCoatP(SHIRT_LONG)
		pCoat[JACKET] = getCoatP(JACKET)
		pCoat[TSHIRT] = 4 * getCoatP(TSHIRT)
		coatIndex = RandomUtils.randomWeightedIndex(pCoat)
		// T-shirts take colours from the child coat palette; other coats use the man palette.
		val clrType = if (coatIndex == TSHIRT) ChildColor.COAT else ManColor.COAT
		coatColor = ColorPicker.pickColor(clrType)
		if (coatIndex == COAT) {
			tie = true
		} else if (coatIndex == JACKET) {
			if (canWearHatWithTie()) {
				// A tie has a 50% chance. Without one, a bow tie has a 90% chance and its colour
				// is picked either way.
				tie = 0.5 < Math.random()
				if (!tie) {
					bowTie = 0.1 < Math.random()
					bowTieColor = ColorPicker.pickColor(ManColor.BOW_TIE)
				}
			}

			if (!tie && !bowTie) shirtCollar = true
		} else if (coatIndex == TSHIRT) {
			shirtCollar = Math.random() < 0.5
			stripedTShirt = Math.random() < 0.1
			stripeColor = ColorPicker.pickColor(ChildColor.COAT)
		} else if (coatIndex == SHIRT_LONG) {
			shirtCollar = Math.random() < 0.5
		}

		// Scarf chance is half of scarfP. At 4° that is 0.5 × 0.5 = 0.25.
		val scarfP = MathUtils.mapRange(myTemperature, 0f, 8f, 1f, 0f)
		scarf = Math.random() < 0.5 * scarfP
		scarfColor =
			if (Math.random() < 0.5) ColorPicker.pickColor(ManColor.SCARF) else hatColor
		// Only T-shirt wearers can go without pants. Without pants, the leg colour comes from the
		// child coat palette.
		pants = true
		if (coatIndex == TSHIRT) pants = randomisePants()
		pantsColor = if (pants) ColorPicker.pickColor(ManColor.PANTS) else ColorPicker.pickColor(
			ChildColor.COAT
		)
		// Boot weight is fixed at 1. Shoe weight goes from 0.01 at 5° to 1 at 15°; SHOE2 stays 0,
		// as only the biker and the train engineer wear it.
		pShoe[SHOE] = MathUtils.mapRange(myTemperature, 5f, 15f, 0.01f, 1f)
		pShoe[BOOT] = 1f
		shoeIndex = RandomUtils.randomWeightedIndex(pShoe)
		// Above 10° the shoe colour comes from the sneaker palette; otherwise it comes from the
		// business-shoe palette.
		shoeColor = ColorPicker.pickColor(if (myTemperature > 10) ManColor.SNEAKERS else ManColor.BUSINESS_SHOES)
	}

	/**
	 * Skin is randomised before hair, because randomiseHair reads skinTone.
	 */
	private fun randomiseBefore() {
		randomiseSkin()
		randomiseHair()
		randomiseUmbrella()
	}

	/**
	 * Slot 0, meaning no hat, gains weight as it warms. The cap is fixed at 1 and the military hat
	 * at 0.5. Only a long shirt or a T-shirt can be chosen.
	 */
	private fun randomiseBiker() {
		pHat.fill(0f, 0, pHat.size)
		pHat[0] = MathUtils.mapRange(myTemperature, 5f, 25f, 0f, 1f)
		pHat[CUP] = 1f
		pHat[MILITARY_HAT] = 0.5f
		hatIndex = RandomUtils.randomWeightedIndex(pHat)
		if (hatColor == -1) {
			hatColor = 0x303030
		}
		pCoat.fill(0f, 0, pCoat.size)
		pCoat[SHIRT_LONG] = getCoatP(SHIRT_LONG)
		pCoat[TSHIRT] = getCoatP(TSHIRT)
		coatIndex = RandomUtils.randomWeightedIndex(pCoat)
		coatColor = 0x303030
		pants = randomisePants()
		pantsColor = 0x303030
		shoeIndex = SHOE2
		shoeColor = ColorPicker.pickColor(ManColor.BUSINESS_SHOES)
	}

	/**
	 * Fixed look: a striped T-shirt with a collar, no pants and sneakers. There is a 90% chance of
	 * the summer hat and otherwise no hat.
	 */
	private fun randomiseBubba() {
		hatIndex = if (Math.random() < 0.1) 0 else SUMMER_HAT
		coatIndex = TSHIRT
		coatColor = ColorPicker.pickColor(ManColor.BUBBA_TSHIRT)
		shirtCollar = true
		stripedTShirt = true
		stripeColor = ColorPicker.pickColor(ManColor.BUBBA_STRIPES)
		pants = false
		pantsColor = 0xeeeeee
		shoeIndex = SHOE
		shoeColor = ColorPicker.pickColor(ManColor.SNEAKERS)
	}

	/**
	 * Only COAT has a non-zero coat weight. A tie has a 50% chance, otherwise a bow tie has a 90%
	 * chance, and shirtChest follows either.
	 */
	private fun randomiseCapitalist() {
		pHat.fill(0f, 0, pHat.size)
		pHat[HAT] = MathUtils.mapRange(myTemperature, 5f, 25f, 1f, 0f)
		pHat[CYLINDER] = MathUtils.mapRange(myTemperature, 5f, 25f, 1f, 0f)
		pHat[CAP] = MathUtils.mapRange(myTemperature, -5f, 10f, 0f, 1f)
		hatIndex = RandomUtils.randomWeightedIndex(pHat)
		if (hatColor == -1) {
			hatColor = ColorPicker.pickColor(ManColor.BUSINESS_HAT)
		}
		pCoat.fill(0f, 0, pCoat.size)
		pCoat[COAT] = getCoatP(COAT)
		coatIndex = RandomUtils.randomWeightedIndex(pCoat)
		coatColor = ColorPicker.pickColor(ManColor.COAT)
		if (coatIndex == TSHIRT) {
			shirtCollar = Math.random() < 0.5
			if (!shirtCollar) tie = 0.5 < Math.random()
		}
		if (Math.random() < 0.5) {
			tie = true
		} else {
			bowTie = 0.1 < Math.random()
		}
		shirtChest = tie || bowTie
		pants = true
		pantsColor = ColorPicker.pickColor(ManColor.PANTS)
		shoeIndex = SHOE
		shoeColor = ColorPicker.pickColor(ManColor.BUSINESS_SHOES)
	}

	/**
	 * No gloves with bare arms. Otherwise the glove chance falls from 1 at -5° to 0 at 15°, so at
	 * 5° it is 0.5. Glove colour copies the hat or the coat, 50/50.
	 */
	private fun randomiseGloves() {
		gloves = 0
		if (sleeves != 0) {
			gloves =
				if (Math.random() < MathUtils.mapRange(myTemperature, -5f, 15f, 1f, 0f)) 1 else 0
		}
		if (gloves != 0) {
			glovesColor = if (Math.random() < 0.5) hatColor else coatColor
		}
	}

	/**
	 * Weights 0.9 for HAIR and 0.1 for BALD. Half of bald men get the "baldHair" display. Beard
	 * and moustache each have a 10% chance, independently.
	 */
	private fun randomiseHair() {
		val colorType = ManColor.HAIR
		hairColor = RandomUtils.pickFromIntArray(colorType)
		if (skinTone == 0x555555) {
			hairColor = 0
		}
		pHat.fill(0f, 0, pHat.size)
		pHat[HAIR] = 0.9f
		pHat[BALD] = 0.1f
		hairIndex = RandomUtils.randomWeightedIndex(pHat)
		if (hairIndex == BALD) {
			baldHair = Math.random() < 0.5
		}
		haveBeard = Math.random() < 0.1
		haveMoustache = Math.random() < 0.1
		// This later pick sets the final hair colour. The skinTone check after it forces black
		// again.
		hairColor = ColorPicker.pickColor(ManColor.HAIR)
		if (skinTone == 0x555555) {
			hairColor = 0
		}
	}

	/**
	 * Picks an index only when hatIndex is -1, but always re-picks hatColor from the palette
	 * matching the hat. At 17.5°, the baseball cap, panama and peaked hat each weigh 0.5, the same
	 * as the military hat. The no-hat chance then overrides the pick with probability 0.8 ×
	 * 17.5/30 ≈ 0.47.
	 */
	private fun randomiseHat() {
		if (hatIndex == -1) {
			pHat.fill(0f, 0, pHat.size)
			if (gentleman.role == 0) {
				pHat[MILITARY_HAT] = 0.5f
				pHat[HAT] = MathUtils.mapRange(myTemperature, 5f, 16f, 1f, 0f)
				pHat[CAP] = MathUtils.mapRange(myTemperature, -5f, 10f, 0f, 1f)
				val p = MathUtils.mapRange(myTemperature, 10f, 25f, 0f, 1f)
				pHat[BASEBALL_CAP] = p
				pHat[PANAMA] = p
				pHat[PEAKED_HAT] = p
				pHat[SUMMER_HAT] = MathUtils.mapRange(myTemperature, 20f, 25f, 0f, 1f)
				pHat[CUP] = MathUtils.mapRange(myTemperature, 5f, 16f, 1f, 0f)
				pHat[USHANKA] = MathUtils.mapRange(myTemperature, -5f, 0f, 1f, 0f)
			}
			hatIndex = RandomUtils.randomWeightedIndex(pHat)
			if (Math.random() < getNoHatP()) {
				hatIndex = 0
			}
		}
		var colorType: IntArray
		if (hatIndex == HAT || hatIndex == CYLINDER || hatIndex == CAP) {
			colorType = ManColor.BUSINESS_HAT
		} else if (hatIndex == MILITARY_HAT) {
			colorType = ManColor.BUSINESS_HAT
			if (Math.random() < 0.2) colorType = ManColor.MILITARY
		} else if (hatIndex == BASEBALL_CAP) {
			colorType = ManColor.BASEBALL_CAP
		} else if (hatIndex == USHANKA || hatIndex == CUP) {
			colorType = ManColor.USHANKA
		} else {
			colorType = ManColor.BASEBALL_CAP
		}
		hatColor = ColorPicker.pickColor(colorType)
	}

	/**
	 * The pants chance falls from 1 at 10° to 0 at 30°. At 20° it is 0.5.
	 */
	private fun randomisePants(): Boolean {
		return Math.random() < MathUtils.mapRange(myTemperature, 10f, 30f, 1f, 0f)
	}

	private fun randomiseSleeves() {
		sleeves = SLEEVE_LONG
		if (coatIndex == TSHIRT) {
			// T-shirt arms are bare with 20% chance and short-sleeved otherwise.
			sleeves = if (Math.random() < 0.2) 0 else SLEEVE_SHORT
		}
	}

	private fun randomiseSocks() {
		// && binds tighter than ||, so the condition is SHOE, or SHOE2 without pants. In any other
		// case socks stays -1 and addLeg draws none.
		if (shoeIndex == SHOE || shoeIndex == SHOE2 && !pants) {
			socks = if (Math.random() < 0.3) 1 else 0
			socksColor = ColorPicker.pickColor(ManColor.SOCKS)
		}
	}

	/**
	 * One military colour is shared by coat, pants and, when hatColor is not -1, the hat. The coat
	 * weights match randomiseAnyone's, but COAT replaces JACKET and WINTER_JACKET.
	 */
	private fun randomiseSoldier() {
		val clr = ColorPicker.pickColor(ManColor.MILITARY)
		hatIndex = if (Math.random() < 0.1) 0 else MILITARY_HAT
		if (hatColor != -1) hatColor = clr
		pCoat.fill(0f, 0, pCoat.size)
		pCoat[COAT] = getCoatP(COAT)
		pCoat[SHIRT_LONG] = getCoatP(SHIRT_LONG)
		pCoat[TSHIRT] = 4 * getCoatP(TSHIRT)
		coatIndex = RandomUtils.randomWeightedIndex(pCoat)
		coatColor = clr
		if (coatIndex == TSHIRT) {
			shirtCollar = Math.random() < 0.5
			if (!shirtCollar) tie = 0.5 < Math.random()
		}
		pants = true
		pantsColor = clr
		shoeIndex = SHOE
		shoeColor = ColorPicker.pickColor(ManColor.BUSINESS_SHOES)
	}

	/**
	 * Hat, panama, cap and summer hat weigh equally, subject to the no-hat chance. A bow tie
	 * appears with 20% chance, otherwise a shirt collar. One colour covers jacket, pants and
	 * shoes.
	 */
	private fun randomiseSummerCostume() {
		val clr = ColorPicker.pickColor(ManColor.SUMMER_COSTUME)
		pHat.fill(0f, 0, pHat.size)
		pHat[HAT] = 1f
		pHat[PANAMA] = 1f
		pHat[CAP] = 1f
		pHat[SUMMER_HAT] = 1f
		val i = RandomUtils.randomWeightedIndex(pHat)
		hatIndex = if (Math.random() < getNoHatP()) 0 else i
		if (hatColor != -1) hatColor = clr
		coatIndex = JACKET
		coatColor = clr
		bowTie = 0.8 < Math.random()
		bowTieColor = ColorPicker.pickColor(ManColor.BOW_TIE)
		if (!bowTie) shirtCollar = true
		pants = true
		pantsColor = clr
		shoeIndex = SHOE
		shoeColor = clr
	}

	/**
	 * Always a military hat and SHOE2, with dark fixed colours. The coat choice and pants chance
	 * follow the temperature curves.
	 */
	private fun randomiseTrainEngineer() {
		hatIndex = MILITARY_HAT
		if (hatColor == -1) {
			hatColor = 0x303030
		}
		pCoat.fill(0f, 0, pCoat.size)
		pCoat[SHIRT_LONG] = getCoatP(SHIRT_LONG)
		pCoat[TSHIRT] = getCoatP(TSHIRT)
		coatIndex = RandomUtils.randomWeightedIndex(pCoat)
		coatColor = 0x303030
		pants = randomisePants()
		pantsColor = 0x303030
		shoeIndex = SHOE2
		shoeColor = 0x303030
	}

	private fun randomiseUmbrella() {
		umbrellaBackground = ColorPicker.pickColor(ManColor.UMBRELLA)
	}

	/**
	 * Removes any bear, Moroz or Claus skin children from container displays, so a regular outfit
	 * is drawn without them. Bones whose display is not a container are skipped.
	 */
	private fun removeSkins(armature: Armature) {
		var container: DisplayObjectContainer
		var dob: DisplayObject?
		var bone: Bone
		val bones = armature.getBones()
		val n = bones.size
		for (i in 0 until n) {
			bone = bones[i]
			if (bone.getDisplay() is DisplayObjectContainer) {
				container = bone.getDisplay() as DisplayObjectContainer
				var len = SKINS.size
				for (k in 0 until len) {
					dob = container.getChildByName(SKINS[k])
					if (dob != null) {
						val parent = dob.parent
						if (parent != null) {
							parent.removeChild(dob)
						}
					}
				}
			}
		}
	}

	/**
	 * The three skinned roles take their own drawing paths. Every other role has skins stripped,
	 * then gets head, body, the SitFront pelvis, hands and legs, in that order.
	 */
	override fun buildArmature(name: String): Armature {
		val armature = super.buildArmature(name)
		val role = gentleman.role
		if (role == Gentleman.BEAR) {
			addBear(armature)
		} else if (role == Gentleman.MOROZ) {
			addMoroz(armature)
		} else if (role == Gentleman.CLAUS) {
			addClaus(armature)
		} else {
			removeSkins(armature)
			addHead(armature)
			addBody(armature)
			if (armature.name == "SitFront") {
				addPelvisFront(armature)
			}
			addHands(armature)
			addLegs(armature)
		}
		return armature
	}

	/**
	 * For Moroz, the umbrella content is the "moroz" display, replacing the base content.
	 */
	override fun doCreateUmbrellaContent(bone: Bone, container: DisplayObjectContainer?) {
		val isSnowflake = gentleman.role == Gentleman.MOROZ
		if (isSnowflake) {
			bone.addDob(container, "moroz")
		}
		if (!isSnowflake) {
			super.doCreateUmbrellaContent(bone, container)
		}
	}

	override fun getPrimaryHandName(armature: Armature): String {
		return if (primaryHandBehavior == HAND_DOWN) "HandDown" else "Hand" + getPrimaryHandSide(
			armature
		)
	}

	/**
	 * Profile and Front use the primary hand. Other armatures use the hand opposite the primary
	 * side, with the side read from myArmature.
	 */
	override fun getUmbrellaSideHandName(armature: Armature): String {
		return if (armature.name == "Profile" || armature.name == "Front") {
			getPrimaryHandName(armature)
		} else {
			"Hand" + if (getPrimaryHandSide(myArmature) == "Left") "Right" else "Left"
		}
	}

	override fun randomise() {
		// The temperature is captured before the early return, so addBear's hat pick can read it
		// for the bear role.
		myTemperature = gentleman.weather.feelsLikeTemperature.safeValue
		val role = gentleman.role
		if (role == Gentleman.BEAR || role == Gentleman.MOROZ || role == Gentleman.CLAUS) return

		randomiseBefore()

		if (gentleman.role == Gentleman.CAPITALIST) {
			randomiseCapitalist()
		} else if (gentleman.role == Gentleman.SOLDIER) {
			randomiseSoldier()
		} else if (gentleman.role == Gentleman.BUBBA) {
			randomiseBubba()
		} else if (gentleman.role == Gentleman.SUMMER_COSTUME) {
			randomiseSummerCostume()
		} else if (gentleman.role == Gentleman.BIKER) {
			randomiseBiker()
		} else if (gentleman.role == Gentleman.TRAIN_ENGINEER) {
			randomiseTrainEngineer()
		} else {
			randomiseAnyone()
		}

		randomiseAfter()
	}


	/**
	 * Each counter hands out sequential indices and ends equal to its array size.
	 */
	companion object {
		const val BEAR_SKIN = "bear"

		const val MOROZ_SKIN = "moroz"

		const val CLAUS_SKIN = "claus"

		const val SIT_FRONT_POSTURE_COUNT = 9
		const val SIT_FRONT_POSTURE_NEWSPAPER_INDEX = 5
		private val SKINS = arrayOf(BEAR_SKIN, MOROZ_SKIN, CLAUS_SKIN)
		/**
		 * Scaled by vectorScale before it is applied in addBear.
		 */
		private val BEAR_HAT_SHIFT = Point2(-5.25f, -3.5874999f)

		private var HAIR_COUNT = 0
		private val HAIR = HAIR_COUNT++
		private val BALD = HAIR_COUNT++

		// hat index 0 means no hat
		private var HAT_COUNT = 1
		/**
		 * HAT_COUNT starts at 1, so CUP is 1 and SUMMER_HAT is 10, leaving 0 as no hat. This lines
		 * up with HAT_NAMES, whose entry 0 is "no", and HAT_COUNT ends at 11.
		 */
		private val CUP = HAT_COUNT++
		private val CAP = HAT_COUNT++
		private val HAT = HAT_COUNT++
		private val USHANKA = HAT_COUNT++
		private val BASEBALL_CAP = HAT_COUNT++
		private val CYLINDER = HAT_COUNT++
		private val PANAMA = HAT_COUNT++
		private val MILITARY_HAT = HAT_COUNT++
		private val PEAKED_HAT = HAT_COUNT++
		val SUMMER_HAT = HAT_COUNT++
		private val HAT_NAMES = arrayOf(
			"no",
			"cup",
			"cap",
			"hat",
			"ushanka",
			"baseballHat",
			"cylinder",
			"panama",
			"militaryHat",
			"peakedHat",
			"summerHat"
		)

		private var COAT_COUNT = 0
		/**
		 * TSHIRT is 0 up to WINTER_JACKET at 4, so COAT_COUNT ends at 5 to size pCoat.
		 */
		private val TSHIRT = COAT_COUNT++
		private val SHIRT_LONG = COAT_COUNT++
		private val JACKET = COAT_COUNT++
		private val COAT = COAT_COUNT++
		private val WINTER_JACKET = COAT_COUNT++

		var SLEEVE_LONG = 1

		var SLEEVE_SHORT = 2

		private var HAND_ITEM_COUNT = 1
		/**
		 * The counter starts at 1, so 0 stays "no item", as in handItemRandomiser.
		 */
		val DIPLOMAT = HAND_ITEM_COUNT++
		val PORTFEL = HAND_ITEM_COUNT++
		val VIOLIN = HAND_ITEM_COUNT++

		private var SHOE_COUNT = 0
		/**
		 * BOOT is 0, SHOE is 1 and SHOE2 is 2, so SHOE_COUNT ends at 3 to size pShoe.
		 */
		private val BOOT = SHOE_COUNT++
		private val SHOE = SHOE_COUNT++
		private val SHOE2 = SHOE_COUNT++
	}
}
