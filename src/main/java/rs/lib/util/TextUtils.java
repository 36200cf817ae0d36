/*
 * Holds one shared LineBreaks instance; both of its checks look at a single char.
 */
package rs.lib.util;

/**
 * Text helpers for laying out lines.
 */
public final class TextUtils {
    public static final LineBreaks lineBreaks = new LineBreaks();

    private TextUtils() {
    }

    /**
     * Where a line may be broken: after spaces and hyphens, and at any ideograph (CJK text has no
     * spaces between words).
     */
    public static final class LineBreaks {
        public boolean isBreakable(char c) {
            // Accepts any Java whitespace, the ASCII hyphen-minus, U+2010 hyphen and U+2013 en
            // dash.
            return Character.isWhitespace(c) || c == '-' || c == '\u2010' || c == '\u2013';
        }

        public boolean isIdeographic(char c) {
            // Hiragana and katakana are not ideographs to Character.isIdeographic, so they are
            // added by script. A lone surrogate char matches neither test.
            if (Character.isIdeographic(c)) return true;
            Character.UnicodeScript script = Character.UnicodeScript.of(c);
            return script == Character.UnicodeScript.HIRAGANA || script == Character.UnicodeScript.KATAKANA;
        }
    }
}
