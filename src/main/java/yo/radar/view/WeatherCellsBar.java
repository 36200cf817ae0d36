/*
 * Lays out one ImageView per weather cell in a single row, stepping by an amount derived from
 * cellWidth and cellHorizontalPadding. The row starts a double content margin in from the left
 * edge, or from the right edge in RTL. setWeatherCells rebuilds the children in cell order, and
 * onLayout pairs child i with cell i, so the children must come from that call. Empty cells keep
 * their slot but get no image and zero height.
 */
package yo.radar.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.Collections;
import java.util.List;

import app.util.DensityUtils;
import app.core.util.CollectionUtil;

import yo.app.R;

/**
 * Presents bar of weather icons, one icon for each cell
 */

public class WeatherCellsBar extends ViewGroup {
    private List<WeatherCell> cells = Collections.emptyList();
    /**
     * In pixels; also used as the bar's height and as each non-empty icon's height.
     */
    private int cellWidth = 48;
    private int cellHorizontalPadding;

    public WeatherCellsBar(Context context) {
        this(context, null);
    }

    public WeatherCellsBar(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public WeatherCellsBar(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
    }

    public int getCellHorizontalPadding() {
        return cellHorizontalPadding;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int horizontalPadding = getResources().getDimensionPixelSize(R.dimen.double_content_margin);
        // Starts at the right edge in RTL, otherwise at the left, then moves in by the margin.
        int currentX = (DensityUtils.isRtl(this) ? r - l : 0) + DensityUtils.offsetFor(DensityUtils.isRtl(this), horizontalPadding);
        int currentY = getPaddingTop();
        int count = getChildCount();
        if (count == 0) return;
        if (cells.isEmpty()) return;
        // Half the cell padding goes on each side of the icon; the integer division runs first, so
        // a padding of 9 gives 4.
        int paddingH = Math.round(cellHorizontalPadding / 2);
        for (int i = 0; i < cells.size(); ++i) {
            View child = getChildAt(i);
            int nextX = DensityUtils.offsetFor(DensityUtils.isRtl(this), cellWidth, cellHorizontalPadding) + currentX;
            int x1 = currentX;
            int x2 = nextX;
            // In RTL the next x lies left of the current one, so the pair is swapped to keep left
            // below right for layout, and the walk continues from the left edge.
            if (DensityUtils.isRtl(this)) {
                x1 = nextX;
                x2 = currentX;
            }
            // Empty cells get zero height but still take their width, so later icons stay in their
            // slots.
            int height = cells.get(i).isEmpty() ? 0 : cellWidth;
            child.layout(x1, currentY, x2, currentY + height);
            child.setPadding(paddingH, child.getPaddingTop(), paddingH, child.getPaddingBottom());
            currentX = DensityUtils.isRtl(this) ? x1 : x2;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes all the width offered and a height of one cell.
        int width = MeasureSpec.getSize(widthMeasureSpec); // viewport width
        final int height = cellWidth;
        CollectionUtil.count(cells, new CollectionUtil.Condition<WeatherCell>() {
            @Override
            protected boolean condition() {
                return !item.isEmpty();
            }
        });
        setMeasuredDimension(width, height);
    }

    /**
     * These setters only store the value; it takes effect on the next measure and layout.
     */
    public void setCellHorizontalPadding(int padding) {
        cellHorizontalPadding = padding;
    }

    public void setCellWidth(int width) {
        this.cellWidth = width;
    }

    /**
     * Replaces all children with one white-tinted ImageView per cell, leaving empty cells without
     * an image, then requests a redraw and a relayout.
     */
    public void setWeatherCells(List<WeatherCell> cells) {
        this.cells = cells;
        removeAllViews();
        if (cells == null || cells.isEmpty()) return;
        for (int i = 0; i < cells.size(); i++) {
            ImageView icon = new ImageView(getContext());
            icon.setColorFilter(Color.WHITE);
            if (!cells.get(i).isEmpty()) {
                icon.setImageResource(cells.get(i).iconRes);
                icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }
            addView(icon);
        }
        invalidate();
        requestLayout();
    }
}
