/*
 * Picks palette entries uniformly at random with Math.random.
 */
package app.core.color;

/**
 * Random choice of colours from palettes.
 */
public final class ColorPicker {
    private ColorPicker() {
    }

    /**
     * A colour picked at random from the palette, each entry equally likely.
     */
    public static int pick(int[] colors) {
        // Math.random stays below 1, so the index runs from 0 to length - 1; an empty palette
        // throws.
        return colors[(int) (Math.random() * colors.length)];
    }

    public static int pickColor(int[] colors) {
        // Same as pick.
        return pick(colors);
    }

    /**
     * The base colour varied to the given tone; a tone of -1 means none, and the base is kept.
     */
    public static int variate(int color, int tone) {
        return tone == -1 ? color : tone;
    }
}
