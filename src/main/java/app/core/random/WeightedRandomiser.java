/*
 * Sums the weights once at construction, then picks by walking the cumulative weights.
 */
package app.core.random;

import kotlin.Pair;

/**
 * Picks one of its items at random, each with the chance of its weight (the first of each pair)
 * over the sum of the weights.
 */
public class WeightedRandomiser<T> {
    private final Pair<Float, T>[] items;
    private final float totalWeight;

    public WeightedRandomiser(Pair<Float, T>[] items) {
        // The array is kept as given, not copied.
        this.items = items;
        float total = 0;
        for (Pair<Float, T> item : items) {
            total += item.getFirst();
        }
        totalWeight = total;
    }

    @SafeVarargs
    public WeightedRandomiser(Pair<Float, T> first, Pair<Float, T>... rest) {
        // The varargs form always has at least one item.
        this(join(first, rest));
    }

    private static <T> Pair<Float, T>[] join(Pair<Float, T> first, Pair<Float, T>[] rest) {
        Pair<Float, T>[] items = new Pair[rest.length + 1];
        items[0] = first;
        System.arraycopy(rest, 0, items, 1, rest.length);
        return items;
    }

    public T pick() {
        // With weights 1 and 3, the total is 4; r 2.5 minus 1 is 1.5, and minus 3 drops below 0,
        // so the second item is returned.
        float r = (float) (Math.random() * totalWeight);
        for (Pair<Float, T> item : items) {
            r -= item.getFirst();
            if (r < 0) return item.getSecond();
        }
        // Reached when r never drops below 0, through float rounding or when all weights are 0;
        // the last item is returned then.
        return items[items.length - 1].getSecond();
    }

    public T get() {
        // Same as pick.
        return pick();
    }
}
