/*
 * Defines a town man who carries a role number that changes his look and his reaction to taps.
 * Construction attaches a gentleman body, six laugh tap sounds and front sitting. randomise either
 * sets up the bear role or scales his height and, when no role is set yet, draws one from
 * temperature-weighted chances before the base randomisation runs.
 */
package yo.lib.gl.town.man

import app.core.DebugLog
import app.render.RsMotionEvent
import rs.lib.util.MathUtils
import rs.lib.util.StringUtils
import rs.lib.util.RandomUtils
import yo.lib.gl.town.cafe.ManCafeScript
import yo.lib.gl.town.creature.CreatureContext

open class Gentleman(creatureContext: CreatureContext) : Man(creatureContext) {
    companion object {
        private var ROLE_COUNT = 10
        @JvmField val CAPITALIST = 1
        @JvmField val BUBBA = 2
        @JvmField val SUMMER_COSTUME = 3
        @JvmField val SOLDIER = 4
        @JvmField val BIKER = 5
        @JvmField val TRAIN_ENGINEER = 6
        /**
         * Size of the weight array in randomiseRole, which covers indices 0 to 6, so roles 7 and
         * up are never drawn there.
         */
        private val DEFAULT_ROLE_COUNT = 7

        @JvmField val BEAR = 7
        @JvmField val MOROZ = 8
        @JvmField val CLAUS = 9
    }

    init {
        val armatureFactory = creatureContext.armatureFactoryCollection.getFactory("gentleman")
        body = GentlemanBody(this, armatureFactory)

        // Six names: "man_laugh-" followed by StringUtils.twoDigits of 1 to 6.
        tapSoundNames = Array(6, { i-> ("man_laugh-" + StringUtils.twoDigits(i + 1))})

        canSitFront = true
    }

    private fun randomiseRole(t:Float) {
        val chances = FloatArray(DEFAULT_ROLE_COUNT)
        // At 18.5 degrees mapRange gives 0.5, so capitalist weighs 0.25 and index 0 weighs 0.65;
        // those two always total 0.9.
        chances[CAPITALIST] = (if (requireSit) 0f else MathUtils.mapRange(t, 15f, 22f, 1f, 0f) * 0.5f)
        chances[0] = 0.9f - chances[CAPITALIST]
        chances[SOLDIER] = if (requireSit) 0f else 0.1f
        chances[BUBBA] = MathUtils.mapRange(t, 20f, 25f, 0f, 1f) * 0.1f
        chances[SUMMER_COSTUME] = MathUtils.mapRange(t, 20f, 25f, 0f, 1f) * 0.1f
        chances[BIKER] = 0.05f
        chances[TRAIN_ENGINEER] = 0.05f
        role = RandomUtils.randomWeightedIndex(chances)
    }

    override fun doTap(e: RsMotionEvent) {
        if(role == BEAR) {
            makeTapSound()
            // Each tap doubles the bear's speed and calls updateXSpeed so the new speed applies,
            // skipping the base tap handling.
            speed *= 2f
            updateXSpeed()
            return
        }
        super.doTap(e)
    }

    override fun doToast() {
        if(script !is ManCafeScript) {
            DebugLog.logSevere("Man.doToast(), myScript is not ManCafeScript, skipped")
            return
        }
        val cafeScript = script as ManCafeScript
        cafeScript.requestToast ()
    }

    override fun randomise() {
        if(role == BEAR) {
            randomHeight = false
            profileProjection = true
            canHoldUmbrella = false
            this.tapSoundNames = arrayOf("kalinka")
            super.randomise()
            return
        }

        if (randomHeight) {
            identityScale = (identityScale * (1 + 0.1f * Math.random())).toFloat()
        }

        var t = weather.temperature.value;
        if(t.isNaN()) {
            DebugLog.logSevere("Gentleman temperature is NaN")
        }

        // A role that is already non-zero is kept, and a NaN temperature is still passed on here.
        if(role == 0) {
            randomiseRole(t)
        }

        super.randomise()

    }
}
