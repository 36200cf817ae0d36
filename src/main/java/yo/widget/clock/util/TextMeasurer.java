/*
 * Keeps one anti-aliased Paint and applies textSize on every call, so callers may change textSize
 * between measurements.
 */
package yo.widget.clock.util;

import android.content.Context;
import android.graphics.Paint;

/**
 * Measures how wide a text is drawn at textSize px, to tell whether it fits a widget row.
 */
public class TextMeasurer {
    public int textSize;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public TextMeasurer(Context context) {
        // The default is 14 sp in px, using scaledDensity so the user's font scale counts.
        textSize = Math.round(14 * context.getResources().getDisplayMetrics().scaledDensity);
    }

    /**
     * Width in px, rounded up; 0 for a null text.
     */
    public int measure(String text) {
        if (text == null) return 0;
        paint.setTextSize(textSize);
        return (int) Math.ceil(paint.measureText(text));
    }
}
