/*
 * Computes a clock text size in dp: it starts from the default, lowers it to fit whichever pixel
 * limits were set, and never goes below the minimum. The setters must run before computeSize for a
 * limit to count.
 */
package yo.widget.clock.text;

import android.content.Context;

/**
 * Fits the clock text size (dp) to the room a clock widget has: the clock line takes at most half
 * the widget height (clockSizeLimit, px), and the time with its am/pm, about three text sizes wide,
 * has to fit the widget width (amPmSizeLimit, px). A limit of 0 means unknown and does not shrink
 * the text.
 */
public class ClockTextSizer {
    /**
     * Only used to read the screen density.
     */
    private final Context context;
    private int clockSizeLimit;
    private int amPmSizeLimit;

    public ClockTextSizer(Context context) {
        this.context = context;
    }

    public void setClockSizeLimit(int px) {
        clockSizeLimit = px;
    }

    public void setAmPmSizeLimit(int px) {
        amPmSizeLimit = px;
    }

    /**
     * Example: a 290 px tall widget at density 2 allows 290 / 2 / 1.2 / 2 = 60 dp, so a default of
     * 80 gives 60.
     */
    public int computeSize(int defaultSize, int minSize) {
        // The limits are in px but the result is in dp, so each limit is divided by the density.
        float density = context.getResources().getDisplayMetrics().density;
        int size = defaultSize;
        if (clockSizeLimit > 0) {
            // A text line is about 1.2 times its text size tall.
            size = Math.min(size, (int) (clockSizeLimit / 2f / 1.2f / density));
        }
        if (amPmSizeLimit > 0) {
            // Example: a 360 px amPmSizeLimit at density 2 allows 360 / 3 / 2 = 60 dp.
            size = Math.min(size, (int) (amPmSizeLimit / 3f / density));
        }
        // The minimum is applied last, so it wins over both limits.
        return Math.max(size, minSize);
    }
}
