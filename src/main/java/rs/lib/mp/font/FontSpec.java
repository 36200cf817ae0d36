/*
 * Holds a font name and a size, both fixed at construction; the constructor always replaces the
 * field's default of 22.
 */
package rs.lib.mp.font;

public final class FontSpec {
    private String fontName;

    private int size = 22;

    public FontSpec(String fontName, int size) {
        this.fontName = fontName;
        this.size = size;
    }

    public final String getFontName() {
        return this.fontName;
    }

    public final int getSize() {
        return this.size;
    }

    public static final class Companion {
        private Companion() {
        }

    }
}
