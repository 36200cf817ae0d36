/*
 * Gives the colour a given fraction of the way between two packed colours, rounding each byte.
 */
package rs.lib.animator;

import android.animation.TypeEvaluator;

/**
 * Evaluates values between two ARGB colours channel by channel.
 */
public class Ease implements TypeEvaluator<Integer> {
    @Override
    public Integer evaluate(float fraction, Integer startValue, Integer endValue) {
        int a = startValue;
        int b = endValue;
        int result = 0;
        // From 0xFF000000 to 0xFFFFFFFF at 0.5, each colour byte is 127.5, rounded to 0x80, which
        // gives 0xFF808080. The mask keeps each result inside its own byte.
        for (int shift = 0; shift < 32; shift += 8) {
            int ca = (a >>> shift) & 0xff;
            int cb = (b >>> shift) & 0xff;
            result |= (Math.round(ca + (cb - ca) * fraction) & 0xff) << shift;
        }
        return result;
    }
}
