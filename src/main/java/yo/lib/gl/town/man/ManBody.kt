/*
 * Holds a town figure's looks on top of ArmatureBody: skin tone, colours, hat or helmet, glasses,
 * mask, umbrella style, sit posture and newspaper. buildArmature records the primary hand side and
 * mirrors every armature except Front, Back and SitFront. reflectUmbrellaState runs after each
 * armature change and after entering a sit posture. It swaps the umbrella-side hand for the
 * umbrella bone and creates the umbrella's body and handle on first use. The randomise methods
 * fill fields from chance, weather and stage settings, and -1 marks a skin tone or posture index
 * that has not been set.
 */
package yo.lib.gl.town.man

import dragonBones.Armature
import dragonBones.ArmatureFactory
import dragonBones.Bone

import rs.lib.mp.color.ColorMath
import rs.lib.mp.display.DisplayObject
import rs.lib.mp.display.DisplayObjectContainer
import rs.lib.util.RandomUtils

import app.core.DebugLog
import app.core.color.HslColor

import yo.lib.gl.town.creature.ArmatureBody

open class ManBody(
        protected val man: Man,
        armatureFactory: ArmatureFactory
) : ArmatureBody(man, armatureFactory) {

    /**
     * Each id takes the counter's value before the increment, so declaration order fixes the ids:
     * HAND_MOTION is 0 and HAND_DOWN is 1, leaving HAND_BEHAVIOR_COUNT at 2. Likewise GLASSES is 0
     * and SUN_GLASSES is 1.
     */
    companion object {
        const val BIKE_ARMATURE = "Bike"
        const val SIT_ARMATURE = "Sit"
        @JvmField
        protected var HAND_BEHAVIOR_COUNT = 0
        @JvmField
        val HAND_MOTION = HAND_BEHAVIOR_COUNT++
        @JvmField
        val HAND_DOWN = HAND_BEHAVIOR_COUNT++
        var GLASSES_COUNT = 0
        val GLASSES = GLASSES_COUNT++
        val SUN_GLASSES = GLASSES_COUNT++
    }

    @JvmField
    var backpack: Boolean = false
    @JvmField
    protected var hasHelmet: Boolean = false
    @JvmField
    var helmetGlass: Boolean = false
    @JvmField
    var helmetVisor: Boolean = false
    private var invisibleMan: Boolean = false
    @JvmField
    protected var medMask: Boolean = false
    @JvmField
    var newspaper: Boolean = false

    @JvmField
    protected var primaryHandSide: String? = null

    /**
     * Upper bound passed to randomIntInRange when randomiseSitPosture picks a frame by chance.
     */
    @JvmField
    var sitFrontPostureCount: Int = 0
    var v: FloatArray = ColorMath.createIdentity()
    /**
     * Scratch colour for the bodies' colour work.
     */
    protected val tempHsl = HslColor()

    /**
     * -1 means not chosen yet, and randomiseSkin only fills it in that case, so a preset tone
     * survives randomise.
     */
    @JvmField
    var skinTone = -1
    @JvmField
    var skinColor = 0xFFFFFF
    @JvmField
    var hairColor = 0xFFFFFF
    @JvmField
    var hatIndex = -1

    @JvmField
    var hatColor = -1
    @JvmField
    var coatColor = 0xFFFFFF
    @JvmField
    var shirtColor = 0xFFFFFF
    @JvmField
    var shoeColor = 0xFFFFFF

    @JvmField
    var umbrellaBackground = 0xFFFFFF
    @JvmField
    var umbrellaForeground = 0xFFFFFF
    @JvmField
    var umbrellaStyle = "plain"

    @JvmField
    var primaryHandBehavior = -1
    /**
     * -1 lets randomiseSitPosture pick a random frame, and any other value pins it.
     */
    @JvmField
    var sitFrontPostureIndex = -1
    /**
     * -1 means no newspaper frame, so newspaper stays false even when it is allowed.
     */
    @JvmField
    var sitFrontPostureNewspaperIndex = -1
    /**
     * Holds GLASSES or SUN_GLASSES, or stays -1 when randomiseGlasses picks neither.
     */
    @JvmField
    protected var glasses = -1

    open fun randomise() {
        invisibleMan = Math.random() < 0.005 // 5 in 1000 men are invisible :)
        randomiseSkin()
    }

    protected fun randomiseSkin() {
        if (skinTone != -1) return

        val tones = ManColor.SKIN_TONES
        skinTone = RandomUtils.pickFromIntArray(tones)
    }

    /**
     * The primary hand side comes from the armature name alone, Right for Front and Left for all
     * others. Negating scaleX flips the display horizontally, e.g. for Profile.
     */
    override fun buildArmature(name: String): Armature {
        val armature = armatureFactory.buildArmature(name)
        if (armature == null) DebugLog.logSevere("armature missing, name=$name")
        primaryHandSide = getPrimaryHandSide(armature)
        if (name != "Front" && name != "Back" && name != "SitFront") {
            val dob = armature.getDisplay() as DisplayObjectContainer
            dob.scaleX = dob.scaleX * -1
        }
        return armature
    }

    /**
     * The umbrella shows only when one is selected and the man can hold it, and the hand on the
     * umbrella side is hidden so the HandUmbrella bone takes its place. If a SitFront armature has
     * no such hand, the right forearm and shoulder are hidden instead. A nested Umbrella bone,
     * when present, becomes the target. Both "body" checks below return early once content exists,
     * so repeated calls on each armature change do not add duplicates.
     */
    fun reflectUmbrellaState() {
        if (myArmature == null)return
        val canUmbrella = man.isUmbrellaSelected && man.canHoldUmbrella
        var isSitFront = false
        if (myArmature?.name == "SitFront") isSitFront = true

            val handName = getUmbrellaSideHandName(myArmature)
            val hand = myArmature.findBone(handName)
        if (hand != null)hand.setVisible(!canUmbrella)
        else if (isSitFront) {
            val forearm = myArmature.findBone("ForearmRight")
            forearm.setVisible(!canUmbrella)
            val shoulder = myArmature.findBone("ShoulderRight")
            shoulder.setVisible(!canUmbrella)
        }

        var umbrella = myArmature.findBone("HandUmbrella")
        if (umbrella == null) return
        umbrella.setVisible(canUmbrella)
        val umbrellaChild = myArmature.findBone("Umbrella")
        if (umbrellaChild != null) {
            umbrella = umbrellaChild
            umbrella.setVisible(canUmbrella)
        }
        // body stays null when the bone has no "umbrella" child, and the second check below, on
        // the bone's own display, covers that case.
        var body : DisplayObjectContainer? = null
        if (umbrella.getFbChildByName("umbrella") != null) {
            var umb = umbrella.getDisplay() as DisplayObjectContainer
            body = umb.getChildByName("umbrella") as DisplayObjectContainer?
            if (body == null) {
                body = umbrella.addShallowDob("umbrella") as DisplayObjectContainer
            }
        }
        if (body?.getChildByName("body") != null) return
        if ((umbrella.getDisplay() as DisplayObjectContainer).getChildByName("body") != null) return
            doCreateUmbrellaContent(umbrella, body)
    }

    /**
     * Open so subclasses can add other parts. This version adds the body and handle to the given
     * container and then tints the body.
     */
    protected open fun doCreateUmbrellaContent(bone: Bone, umbrellaContainer: DisplayObjectContainer?) {
    val bodyDob = bone.addDob(umbrellaContainer, "body")
    val body = bodyDob as DisplayObjectContainer
    bone.addDob(umbrellaContainer, "handle")
    updateUmbrellaBody(body)
}

    /**
     * Only the "plain" style shows the "plain" child and tints it with umbrellaBackground. Any
     * other style just hides it.
     */
    private fun updateUmbrellaBody(body: DisplayObjectContainer) {
        val isPlain = umbrellaStyle == "plain"
        var plain = body.getChildByName("plain") as DisplayObject
        plain.isVisible = isPlain
        if (isPlain) {
            ColorMath.setTint(plain.requestColorTransform(), umbrellaBackground)
            plain.applyColorTransform()
        }
    }

    /**
     * A newspaper frame wins when allowed and set, then a fixed sitFrontPostureIndex, then a
     * random frame. For example, allowed with newspaper index 3 shows frame "3" and the Newspaper
     * bone. Disallowed with index -1 and count 4 picks from randomIntInRange(0, 4). The Newspaper
     * bone is toggled after enterSitPosture has selected SitFront.
     */
    fun randomiseSitPosture(newspaperAllowed: Boolean = false) {
        newspaper = newspaperAllowed && sitFrontPostureNewspaperIndex != -1
        val postureIndex = if (newspaper) sitFrontPostureNewspaperIndex else if (sitFrontPostureIndex == -1) RandomUtils.randomIntInRange(0, sitFrontPostureCount) else sitFrontPostureIndex
        enterSitPosture(postureIndex)
        myArmature.findBone("Newspaper")?.setVisible(newspaper)
    }

    /**
     * The posture index is used as the animation label and gotoAndStop holds that frame. The
     * umbrella state is then reapplied for the sit armature.
     */
    private fun enterSitPosture(index: Int) {
        selectArmature("SitFront")
        var sitFront = currentArmature
        sitFront.getAnimation().gotoAndStop("$index")
        reflectUmbrellaState()
    }

    protected open fun getPrimaryHandName(armature: Armature): String {
        return "Hand" + getPrimaryHandSide(armature)
    }

    /**
     * For Profile the umbrella takes the primary hand, HandLeft, since only Front is right-handed.
     * Elsewhere it takes the other hand: HandLeft on Front, HandRight on Back or SitFront.
     */
    protected open fun getUmbrellaSideHandName(armature: Armature): String {
        return if (armature?.name == "Profile") {
            getPrimaryHandName(armature)
        }
        else {
            val side = getPrimaryHandSide(myArmature)
            "Hand" + if (side == "Left") "Right" else "Left"
        }
    }

    protected fun getPrimaryHandSide(armature: Armature): String {
        return if (armature.name == "Front") "Right" else "Left"
    }

    /**
     * Fails loudly when no armature is set, then re-syncs the umbrella with the new skeleton.
     */
    override protected fun doAfterArmatureChange() {
        myArmature ?: throw RuntimeException("Armature is null")
        reflectUmbrellaState()
    }

    /**
     * Builds the helmet as a container on the head bone: a lit shell coloured by hatColor, plus
     * optional visor and glass layers per the two flags.
     */
    protected fun addHelmet(head: Bone) {
        val helmetDob = head.addShallowDob("helmet")
        val helmet = helmetDob as DisplayObjectContainer
        head.addWithLight(helmet, "color", hatColor)
        if (helmetVisor) head.addDob(helmet, "visor")
        if (helmetGlass) head.addDob(helmet, "glass")
    }

    fun hasHelmet(): Boolean {
        return hasHelmet
    }

    fun selectHelmet() {
        hatIndex = 0
        hasHelmet = true
    }

    /**
     * Ordinary glasses come first with a 20% chance. Otherwise the sunglasses chance follows the
     * clouds: clear 0.3, fair 0.2, partlyCloudy 0.1 and anything else 0.05. Under a clear sky that
     * gives 0.8 × 0.3 = 0.24 overall. A failed roll leaves glasses unchanged.
     */
    protected fun randomiseGlasses() {
        if (Math.random() < 0.2) {
            glasses = GLASSES
            return
        }
        val sky = man.getWeather().sky
        var sunnyChance = 0.05f
        sunnyChance = if (sky.clouds.getValue() == ("clear")) 0.3f else sunnyChance
        sunnyChance = if (sky.clouds.getValue() == ("fair")) 0.2f else sunnyChance
        sunnyChance = if (sky.clouds.getValue() == ("partlyCloudy")) 0.1f else sunnyChance
        if (Math.random() < sunnyChance)
            glasses = SUN_GLASSES
    }

    /**
     * medMaskPercent is compared directly with Math.random, so it acts as a probability from 0 to
     * 1, and no mask is given unless haveFun() holds.
     */
    protected fun randomiseMedMask() {
        val stageModel = man.landscapeView.stageModel
        medMask = stageModel.haveFun() && Math.random() < stageModel.medMaskPercent
    }
}
