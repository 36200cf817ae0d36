/*
 * Gives scale factors for drawing a child of a given age from figures drawn at sixteen. Both
 * functions clamp the age to 0..16, read a value from a keyframe table and divide it by the
 * table's value at 16.
 */
package yo.lib.gl.town.man

import app.core.FloatInterpolator
import app.core.KeyFrame

/**
 * Proportions of growing children. The child figures are drawn at the size of a 16 year old, so
 * both scales are 1 from 16 on.
 */
object AnthropoUtil {
    // Body height in cm by age in years.
    private val heightInterpolator = FloatInterpolator(arrayOf(KeyFrame(0f, 50f), KeyFrame(1f, 75f), KeyFrame(2f, 87f), KeyFrame(4f, 103f), KeyFrame(6f, 116f), KeyFrame(8f, 128f), KeyFrame(10f, 139f), KeyFrame(12f, 150f), KeyFrame(14f, 162f), KeyFrame(16f, 170f)))

    // Head height in cm by age in years.
    private val headInterpolator = FloatInterpolator(arrayOf(KeyFrame(0f, 14f), KeyFrame(1f, 17f), KeyFrame(3f, 19f), KeyFrame(6f, 20.5f), KeyFrame(10f, 21.5f), KeyFrame(16f, 22.5f)))

    private const val IDENTITY_AGE = 16f

    /**
     * Body height at this age over the height at 16, e.g. about 0.75 at 8.
     */
    fun getInfantScaleForAge(age: Float): Float {
        // Ages below 0 act as newborn and ages above 16 as 16, so the scale stays between about
        // 0.29 (50/170) and 1.
        val a = age.coerceIn(0f, IDENTITY_AGE)
        return heightInterpolator.get(a) as Float / heightInterpolator.get(IDENTITY_AGE) as Float
    }

    /**
     * Head height at this age over the head height at 16; heads grow much less than bodies.
     */
    fun getInfantHeadScaleForAge(age: Float): Float {
        val a = age.coerceIn(0f, IDENTITY_AGE)
        // A newborn's head scale is 14/22.5, about 0.62.
        return headInterpolator.get(a) as Float / headInterpolator.get(IDENTITY_AGE) as Float
    }
}
