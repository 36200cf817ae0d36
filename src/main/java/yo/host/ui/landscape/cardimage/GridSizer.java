/*
 * Works out the pixel size of landscape card items so a horizontal list shows whole items plus
 * part of one more. getColumnCount takes the smaller screen side less twice the base margin and
 * passes it with the item dimension to computeColumnWidth. On a tablet in landscape it takes the
 * first screen-size entry instead. getItemSpacing divides the smaller screen side by that result.
 */
package yo.host.ui.landscape.cardimage;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import app.core.DisplayInfo;

import rs.lib.util.DisplayUtils;

import yo.app.R;

public final class GridSizer {
    public static final GridSizer instance = new GridSizer();

    private GridSizer() {
    }

    /**
     * Returns the pixel size from computeColumnWidth, not a count of columns.
     */
    public final int getColumnCount(Context context) {
        int round = Math.round(context.getResources().getDimension(R.dimen.organizer_horizontal_list_item_size));
        int[] screenSize = DisplayUtils.getScreenSize(context);
        int min = Math.min(screenSize[0], screenSize[1]);
        int dimensionPixelSize = context.getResources().getDimensionPixelSize(R.dimen.base_content_margin) * 2;
        int availableWidth = min - dimensionPixelSize;
        // The tablet landscape branch still subtracts both margins.
        if (DisplayInfo.isTablet) {
            Resources resources = context.getResources();
            if (resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                return computeColumnWidth(screenSize[0] - dimensionPixelSize, round);
            }
        }
        return computeColumnWidth(availableWidth, round);
    }

    public final int getItemSpacing(Context context) {
        int columnCount = getColumnCount(context);
        int[] screenSize = DisplayUtils.getScreenSize(context);
        return Math.min(screenSize[0], screenSize[1]) / columnCount;
    }

    // Sizes items so that a partly visible item hints that the list scrolls
    private final int computeColumnWidth(int width, int itemSize) {
        float total = width;
        float ratio = total / itemSize;
        float floor = (float) Math.floor(ratio);
        float fraction = ratio % 1.0F;
        // Example: a width of 930 and an item of 300 give a ratio of 3.1. The fraction 0.1 is
        // raised to 0.25, so 930 / 3.25 = 286 and about 3.25 items show.
        int round = Math.round(total / (Math.max(fraction, 0.25f) + floor));
        // Above 0.75 the next whole item plus a quarter is fitted instead: a width of 1170 gives a
        // ratio of 3.9, so 1170 / 4.25 = 275.
        return fraction > 0.75f ? Math.round(total / (floor + 1.0f + 0.25f)) : round;
    }
}
