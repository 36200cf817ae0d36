/*
 * Float helpers for exact and tolerant comparison, clamped linear and piecewise range mapping,
 * wrapped-interval tests and fixed-decimal text, plus a shared US-locale formatter. mapLinear does
 * all the mapping work. mapPiecewise and the mapRange, map, interpolate and interpolateRange
 * aliases all delegate to it.
 */
package rs.lib.util

import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.Locale
import kotlin.math.pow

object MathUtils {
    @JvmField
    var format = NumberFormat.getNumberInstance(Locale.US) as DecimalFormat

    /**
     * Runs after format is built and before decimalFormat is set, so both fields hold the same
     * formatter with pattern 0.##. For example, 3.14159 gives "3.14" and 2.0 gives "2".
     */
    init {
        format.applyPattern("0.##")
    }

    @JvmField
    val decimalFormat: DecimalFormat = format

    @JvmStatic
    fun floatEquals(a: Float, b: Float): Boolean {
        if (a.isNaN() && b.isNaN()) return true
        return if (a.isNaN() != b.isNaN()) false else a == b
    }

    @JvmStatic
    fun isAlmostEqual(a: Float, b: Float): Boolean =
        if (a.isNaN() || b.isNaN()) a.isNaN() && b.isNaN() else kotlin.math.abs(a - b) < 0.0001f

    @JvmStatic
    fun toFixedString(v: Float, n: Int): String {
        return if (n == 0) {
            Math.round(v).toString()
        } else {
            // Rounds at n decimals. For v=3.14159 and n=2, 314.159 rounds to 314 and then becomes
            // 3.14. Float.toString drops trailing zeros, so 1.5 stays "1.5".
            val multiplier = 10.0.pow(n.toDouble()).toFloat()
            val rounded = Math.round(v * multiplier).toFloat() / multiplier
            rounded.toString()
        }
    }

    /**
     * returns y value, mapping v from range [x1, x2] into range [y1, y2] when v < x2,
     * otherwise mapping v from range [x3, x4] into range [y2, y1]
     */
    @JvmStatic
    fun mapPiecewise(v: Float, x1: Float, x2: Float, x3: Float, x4: Float, y1: Float, y2: Float): Float {
        return if (v < x2) mapLinear(v, x1, x2, y1, y2) else mapLinear(v, x3, x4, y2, y1)
    }

    @JvmStatic
    fun fractionalPart(v: Float): Float {
        // toInt truncates toward zero, so the result keeps the sign of v: -2.75 gives -0.75.
        return v - v.toInt()
    }

    // Linear mapping of v from [x1, x2] into [y1, y2], clamped to y1 and y2 outside the range
    @JvmStatic
    fun mapLinear(v: Float, x1: Float, x2: Float, y1: Float, y2: Float): Float {
        // Returns y1 when v lies on x1's outer side, for both ascending and descending ranges.
        // When x1 == x2 the result is always y1 or y2, so the formula never divides by zero. For
        // example, v=5 mapped from [0,10] into [100,200] gives 150.
        if (v < x1 == x1 < x2) return y1
        return if (v > x2 != x1 < x2) (y2 - y1) * (v - x1) / (x2 - x1) + y1 else y2
    }

    @JvmStatic
    fun isBetweenWrapped(angle: Float, from: Float, to: Float, clockwise: Boolean): Boolean {
        var angle = angle
        var from = from
        if (clockwise) {
            val temp = from
            from = angle
            angle = temp
        }
        // When angle >= from, the interval wraps: with angle=350 and from=10, to=5 gives true.
        // Otherwise to must lie strictly between the two ends.
        return if (angle < from) to > angle && to < from else to > angle || to < from
    }

    @JvmStatic
    fun fraction(v: Float): Float = fractionalPart(v)

    @JvmStatic
    fun mapRange(v: Float, x1: Float, x2: Float, y1: Float, y2: Float): Float = mapLinear(v, x1, x2, y1, y2)

    @JvmStatic
    fun map(v: Float, x1: Float, x2: Float, y1: Float, y2: Float): Float = mapLinear(v, x1, x2, y1, y2)

    @JvmStatic
    fun isEqual(a: Float, b: Float): Boolean = floatEquals(a, b)

    @JvmStatic
    fun interpolate(v: Float, x1: Float, x2: Float, y1: Float, y2: Float): Float = mapLinear(v, x1, x2, y1, y2)

    @JvmStatic
    fun interpolateRange(v: Float, x1: Float, x2: Float, y1: Float, y2: Float): Float = mapLinear(v, x1, x2, y1, y2)
}
