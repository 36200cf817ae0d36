/*
 * Immutable colour triple of a lorry; the one-argument constructor puts a single colour in all
 * three slots.
 */
package yo.lib.gl.town.car;

/**
 * The three colours of a lorry: cabin, box and box trim. With one colour given, all three are it.
 */
public class LorryStyle {
    public final int color1;
    public final int color2;
    public final int color3;

    public LorryStyle(int color1, int color2, int color3) {
        this.color1 = color1;
        this.color2 = color2;
        this.color3 = color3;
    }

    public LorryStyle(int color) {
        this(color, color, color);
    }
}
