/*
 * Computes a temperature font size in dp so the temperature text fits beside the icon in a given
 * pixel width. Callers set maxWidth and temperatureText, call computeFontSize, then read
 * getFontSize. getFontSize returns 0 until computeFontSize runs.
 */
package yo.widget.small.fontsize;

import android.content.Context;

import app.core.SystemContext;
import app.util.DensityUtils;

import yo.app.R;
import yo.widget.clock.util.TextMeasurer;

public class TemperatureFontSizer {

    private Context context = SystemContext.getInstance().getContext();
    private final TextMeasurer measurer = new TextMeasurer(context);
    /**
     * Available width in pixels; 0 or less means unknown.
     */
    public int maxWidth;
    public String temperatureText;

    private int fontSize;

    /**
     * An unknown width yields the maximum size. Otherwise the needed width is margin + icon +
     * margin + text width at maximum size + margin. On overflow the size drops by the overshoot
     * plus one margin, floored at the minimum. Example: margin 8, icon 40 and text 60 px give 124;
     * with maxWidth 100 the overshoot is 24, so the size drops by 32 px. The pixel size is
     * converted to dp.
     */
    public void computeFontSize() {
        final int maxSize = context.getResources().getDimensionPixelSize(R.dimen.mini_widget_temperature_max_font_size);
        if (maxWidth <= 0) {
            fontSize = DensityUtils.pxToDp(context, maxSize);
            return;
        }
        int start = 0;
        int margin = context.getResources().getDimensionPixelSize(R.dimen.half_content_margin);
        int iconSize = context.getResources().getDimensionPixelSize(R.dimen.mini_widget_icon_size);
        start += margin + iconSize;

        measurer.textSize = context.getResources().getDimensionPixelSize(R.dimen.mini_widget_temperature_max_font_size);
        start += margin + measurer.measure(temperatureText) + margin;

        if (start > maxWidth) {
            int minSize = context.getResources().getDimensionPixelSize(R.dimen.mini_widget_temperature_min_font_size);
            int diff = start - maxWidth;
            measurer.textSize = Math.max(measurer.textSize - (diff + margin), minSize);
        }
        fontSize = DensityUtils.pxToDp(context, measurer.textSize);
    }

    public int getFontSize() {
        return fontSize;
    }
}
