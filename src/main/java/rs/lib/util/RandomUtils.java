/*
 * Random selection helpers built on Math.random. Many take t as a fixed fraction in [0, 1) and
 * draw a fresh one when t is NaN, so a caller can pass a seed, such as the one from
 * getMinuteIntervalSeed2, for repeatable picks. The $default bridges read a bit mask of omitted
 * arguments, set those to NaN and call the full method. Integer ranges include both ends: the code
 * interpolates up to max + 1 and then floors. Weighted picks subtract weights from a scaled random
 * value until it drops to zero or below.
 */
package rs.lib.util;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

import app.core.DebugLog;
import app.core.IntRange;
import app.core.Range;

public final class RandomUtils {

    public static final RandomUtils INSTANCE = new RandomUtils();

    private RandomUtils() {
    }

    public static final float getMinuteIntervalSeed2(long timeMs, float intervalMinutes) {
        // The cast binds to timeMs first, so the remainder and the division are done in float:
        // milliseconds since the epoch are reduced to the minute of the day, with no time zone
        // applied.
        double minuteOfDay = (float) timeMs % 86400000L / 60000L;
        double interval = intervalMinutes;
        // The seed is the interval index over 1440: minute 615 with 30-minute intervals gives
        // index 20 and a seed of 20 / 1440, about 0.0139. A negative timeMs keeps its sign through
        // %, which gives a negative seed that is logged but still returned.
        double intervalIndex = Math.floor(minuteOfDay / interval);
        double ratio = intervalIndex / 1440;
        float seed = (float) ratio;
        if (seed < 0 || seed > 1) {
            DebugLog.logSevere("getMinuteIntervalSeed(), unexpected seed value, seed = " + seed);
        }
        return seed;
    }

    public final long randomLongInRange(long min, long max, float t) {
        // Both ends are included: min 3, max 5 and t 0.9 give floor(3 + 0.9 * 3) = 5; t must stay
        // below 1 for the result to stay at most max.
        return (long) Math.floor(lerp((float) min, ((float) max) + 1, t));
    }

    public static final float randomFloatInRange(Range range, float t) {
        Intrinsics.checkParameterIsNotNull(range, "range");
        if (Float.isNaN(t)) {
            t = (float) Math.random();
        }
        return range.getStart() + (t * (range.getEnd() - range.getStart()));
    }

    public static final float randomLerp(float min, float max) {
        return lerp$default(min, max, 0.0f, 4, null);
    }

    /**
     * An empty list gives index 0, so pickFromList on an empty list throws from get.
     */
    public static final <T> int randomListIndex(List<? extends T> list) {
        Intrinsics.checkParameterIsNotNull(list, "a");
        double random = Math.random();
        double size = list.size();
        return (int) Math.floor(random * size);
    }

    public static final <T> T pickFromList(List<? extends T> list) {
        Intrinsics.checkParameterIsNotNull(list, "a");
        return list.get(randomListIndex(list));
    }

    /**
     * Draws a string and removes it by setting its slot to null, so the caller's list must support
     * set, and repeated calls draw without repeats.
     */
    public final String takeRandomString(List<String> list) {
        Intrinsics.checkParameterIsNotNull(list, "a");
        int index = randomListIndex(list);
        String str = list.get(index);
        int size = list.size();
        // A null draw probes forward cyclically for at most size steps: with [a, null, c] and a
        // draw of 1, it moves to index 2 and returns c. If every slot is null, null is returned.
        for (int i = 0; i < size; i++) {
            if (str == null) {
                index++;
                index %= list.size();
                str = list.get(index);
            }
        }
        list.set(index, null);
        return str;
    }

    public static float lerp$default(float min, float max, float t, int mask, Object marker) {
        // Bit 4 marks t as omitted, so lerp draws a random fraction.
        if ((mask & 4) != 0) {
            t = Float.NaN;
        }
        return lerp(min, max, t);
    }

    public static final int pickFromIntArray(int[] array) {
        return pickFromArray(array);
    }

    public static final int pickFromArray(int[] array) {
        Intrinsics.checkParameterIsNotNull(array, "a");
        return array[INSTANCE.randomIntArrayIndex(array)];
    }

    public static final String pickFromStringArray(String[] array) {
        Intrinsics.checkParameterIsNotNull(array, "a");
        return array[INSTANCE.randomStringArrayIndex(array)];
    }

    public static float randomFloatInRange$default(Range range, float t, int mask, Object marker) {
        if ((mask & 2) != 0) {
            t = Float.NaN;
        }
        return randomFloatInRange(range, t);
    }

    public static final <T> T pickFromArray(T[] array) {
        Intrinsics.checkParameterIsNotNull(array, "a");
        return array[randomArrayIndex(array)];
    }

    // polar method, the normal sample squeezed into [0, 1) around 0.5
    public static final double randomGaussian() {
        double x = (Math.random() * 2) - 1;
        double y = (Math.random() * 2) - 1;
        double radiusSquared = (x * x) + (y * y);
        // Points at the origin or outside the unit circle are redrawn, because the log below needs
        // a squared radius above 0 and at most 1.
        if (radiusSquared == 0.0d || radiusSquared > 1) {
            return randomGaussian();
        }
        double scaledLog = -2 * Math.log(radiusSquared);
        double normal = x * Math.sqrt(scaledLog / radiusSquared);
        // Dividing by 6 maps three standard deviations onto half of the unit interval; samples
        // landing outside [0, 1) are drawn again, so the tails are cut off.
        double result = (normal / 6) + 0.5d;
        return (result < 0 || result >= 1) ? randomGaussian() : result;
    }

    public static final long randomLong(Range range) {
        Intrinsics.checkParameterIsNotNull(range, "range");
        // The range ends are cast to long, which drops fractions, and the end is included.
        return randomLongInRange$default(INSTANCE, (long) range.getStart(), (long) range.getEnd(), 0.0f, 4, null);
    }

    public static Object weightedPick$default(List<? extends WeightedCode> list, float sum, int mask, Object marker) {
        if ((mask & 2) != 0) {
            sum = Float.NaN;
        }
        return weightedPick(list, sum);
    }

    public final int randomIntArrayIndex(int[] array) {
        Intrinsics.checkParameterIsNotNull(array, "a");
        double random = Math.random();
        double length = array.length;
        return (int) Math.floor(random * length);
    }

    public static int randomIntInRange$default(int min, int max, float t, int mask, Object marker) {
        if ((mask & 4) != 0) {
            t = Float.NaN;
        }
        return randomIntInRange(min, max, t);
    }

    public final float randomFloatBetween(float min, float max) {
        return lerp(min, max, Float.NaN);
    }

    public final int randomStringArrayIndex(String[] array) {
        Intrinsics.checkParameterIsNotNull(array, "a");
        double random = Math.random();
        double length = array.length;
        return (int) Math.floor(random * length);
    }

    public static int weightedIndex$default(float[] weights, float sum, int mask, Object marker) {
        if ((mask & 2) != 0) {
            sum = Float.NaN;
        }
        return weightedIndex(weights, sum);
    }

    public static long randomLongInRange$default(RandomUtils randomUtils, long min, long max, float t, int mask, Object marker) {
        if ((mask & 4) != 0) {
            t = Float.NaN;
        }
        return randomUtils.randomLongInRange(min, max, t);
    }

    public static final float lerp(float min, float max, float t) {
        if (Float.isNaN(t)) {
            t = (float) Math.random();
        }
        return min + (t * (max - min));
    }

    public static final int randomIntInRange(int min, int max, float t) {
        return (int) Math.floor(lerp((float) min, ((float) max) + 1, t));
    }

    public static final Object weightedPickDefault(List<? extends WeightedCode> list) {
        return weightedPick$default(list, 0.0f, 2, null);
    }

    public static final int randomIntRange(IntRange intRange) {
        Intrinsics.checkParameterIsNotNull(intRange, "range");
        return (int) randomLongInRange$default(INSTANCE, intRange.start, intRange.end, 0.0f, 4, null);
    }

    public static final int randomIntBetween(int min, int max) {
        return randomIntInRange$default(min, max, 0.0f, 4, null);
    }

    public static final int randomWeightedIndex(float[] weights) {
        return weightedIndex$default(weights, 0.0f, 2, null);
    }

    public static final float randomFloat(Range range) {
        return randomFloatInRange$default(range, 0.0f, 2, null);
    }

    /**
     * A NaN sum is replaced by the total of the weights. With weights {1, 3}, sum 4 and a draw of
     * 0.5, r starts at 2, stays positive after subtracting 1 and drops to -2 after subtracting 3,
     * giving index 1.
     */
    public static final int weightedIndex(float[] weights, float sum) {
        Intrinsics.checkParameterIsNotNull(weights, "a");
        if (Float.isNaN(sum)) {
            int length = weights.length;
            float total = 0.0f;
            for (int i = 0; i < length; i++) {
                total += weights[i];
            }
            sum = total;
        }
        double random = Math.random();
        double sumValue = sum;
        int count = weights.length;
        float r = (float) (random * sumValue);
        int i = 0;
        while (i < count) {
            r -= weights[i];
            if (r <= 0) {
                return i;
            }
            i++;
        }
        // Reached only if r stays positive, as when the given sum exceeds the real total; an empty
        // array gives -1.
        return count - 1;
    }

    /**
     * Follows the same walk as weightedIndex, but runs the chosen entry's Producer and returns its
     * result; a null result fails the Intrinsics check.
     */
    public static final Object weightedPick(List<? extends WeightedCode> list, float sum) {
        Intrinsics.checkParameterIsNotNull(list, "a");
        if (Float.isNaN(sum)) {
            int size = list.size();
            float total = 0.0f;
            for (int i = 0; i < size; i++) {
                total += list.get(i).weight;
            }
            sum = total;
        }
        double random = Math.random();
        double sumValue = sum;
        float r = (float) (random * sumValue);
        int size = list.size();
        String log = "";
        int i = 0;
        while (true) {
            if (i < size) {
                WeightedCode weightedCode = list.get(i);
                r -= weightedCode.weight;
                log = log + i + ", probabilityCode=" + weightedCode + ", r=" + r + "\n";
                if (r <= 0) {
                    Object result = weightedCode.code.run();
                    Intrinsics.checkExpressionValueIsNotNull(result, "probabilityCode.code.run()");
                    return result;
                }
                i++;
            } else {
                // When a given sum exceeds the total of the weights, r can stay positive past the
                // end, and this throws with the per-step log built above.
                throw new IllegalThreadStateException("sum=" + sum + ", r=" + r + ", a.size()=" + list.size() + ", log...\n" + log);
            }
        }
    }

    public static final <T> int randomArrayIndex(T[] array) {
        Intrinsics.checkParameterIsNotNull(array, "a");
        double random = Math.random();
        double length = array.length;
        return (int) Math.floor(random * length);
    }

    public static final int randomIntInRange(int min, int max) {
        // A NaN t draws a random fraction, so arguments 1 and 6 can give any of 1 to 6.
        return randomIntInRange(min, max, Float.NaN);
    }
}
