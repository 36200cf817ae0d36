/*
 * Creates town figures by kind name through ClassicCreatureFactory and sets each one's vector
 * scale to 0.35 of the street life scale. createForType maps a type code to a creation recipe,
 * falls back to createAnyone for codes that have none, and stamps the code on the result. Recipes
 * pick gentleman, woman, boy or girl with coin flips, then adjust age, role or the backpack flag.
 */
package yo.lib.gl.town.man

import rs.lib.util.RandomUtils

import yo.lib.gl.town.creature.CreatureContext

class ClassicManFactory(private var myCreatureContext: CreatureContext) {

    private fun createAdult(): Man {
        return createMan(
            if (Math.random() < 0.5f) "gentleman" else "woman"
        )
    }

    private fun createBear(): Man {
        val man = createMan("gentleman")
        man.role = Gentleman.BEAR
        return man
    }

    private fun createForSit(): Man {
        return createMan(
            if (Math.random() < 0.5f) "gentleman" else "woman"
        )
    }

    private fun createKid(): Man {
        val man = createMan(
            if (Math.random() < 0.5f) "boy" else "girl"
        )
        val age = RandomUtils.randomIntInRange(8, 16)
        man.age = age.toFloat()
        return man
    }

    private fun createNoKids(): Man {
        // 70 percent of calls return an adult and the rest a young man or woman; this recipe never
        // yields a kid.
        return if (Math.random().toFloat() < 0.7f) {
            createAdult()
        } else {
            createYoungMan()
        }
    }

    private fun createSchoolmate(): Man {
        val man = createKid()
        man.manBody.backpack = true
        return man
    }

    private fun createYoungMan(): Man {
        val type = if (Math.random() < 0.5f) "boy" else "girl"
        val man = createMan(type)
        if (type == "girl") {
            man.age = RandomUtils.randomIntInRange(16, 18).toFloat()
        } else if (type == "boy") {
            man.age = RandomUtils.randomIntInRange(16, 20).toFloat()
        }
        return man
    }

    /**
     * Splits one draw: below 0.7 gives an adult, 0.7 up to 0.9 a young man or woman, and the rest
     * a kid, that is 70, 20 and 10 percent.
     */
    fun createAnyone(): Man {
        val value = Math.random().toFloat()
        if (value < 0.7) return createAdult()
        return if (value < 0.9) createYoungMan() else createKid()
    }

    /**
     * ANYONE, UNDEF and any unlisted code have no branch and fall through to createAnyone;
     * man.type still stores the requested code.
     */
    fun createForType(type: Int): Man {
        var man: Man? = null
        when (type) {
            NO_KIDS -> man = createNoKids()
            ADULT -> man = createAdult()
            SCHOOLMATE -> man = createSchoolmate()
            BEAR -> man = createBear()
            FOR_SIT -> man = createForSit()
        }
        if (man == null) {
            man = createAnyone()
        }
        man.type = type
        return man
    }

    fun createMan(name: String): Man {
        val man = ClassicCreatureFactory.create(myCreatureContext, name) as Man
        // Example: a street life vector scale of 2 gives a vectorScale of 0.7.
        man.vectorScale = (myCreatureContext.streetLife.vectorScale * 0.35f).toFloat()
        return man
    }

    fun dispose() {}

    companion object {

        const val UNDEF = -1
        const val ANYONE = 1
        const val NO_KIDS = 3
        const val ADULT = 2
        const val SCHOOLMATE = 4
        const val BEAR = 5
        const val FOR_SIT = 6

        @JvmStatic
        fun isOfType(man: Man, type: Int): Boolean {
            if (type == Companion.FOR_SIT) {
                return man is Gentleman || man is Woman
            }

            if (type == Companion.ADULT) {
                return man is Gentleman || man is Woman
            }

            return false
        }
    }
}
