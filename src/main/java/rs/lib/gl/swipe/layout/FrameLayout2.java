/*
 * Lays out children in one vertical column inside the given constraints and reports the resulting
 * size. layoutCells first walks the children from top to bottom, placing each at a floored y and
 * moving down by its height plus spacing. It then sets each child's x across the computed width
 * according to the alignment mode. Last, it shifts all placed children down when the column is
 * shorter than the chosen height. The setters, and the first caching of a height, dispatch
 * notifier. measuredChildren is scratch state emptied at the start and end of every layout, while
 * cachedSizes lasts between calls.
 */
package rs.lib.gl.swipe.layout;

import android.util.SparseArray;

import java.util.ArrayList;

import app.events.Signal;
import rs.lib.gl.display.DisplayUtil;
import rs.lib.mp.display.DisplayObject;

public class FrameLayout2 implements CellLayout {
    public Signal notifier;
    float spacing = 0;
    float paddingTop = 0;
    float paddingRight = 0;
    float paddingBottom = 0;
    float paddingLeft = 0;
    // 2 centers the children vertically, 3 moves them to the bottom, anything else keeps them at the top
    int distribution = 1;
    // 5 centers, 6 aligns right, 7 stretches to the width, anything else aligns left
    int alignment = 4;
    boolean autoSize = true;
    /**
     * Heights by child index, kept across layouts while useCache is on. An index whose stored
     * value is NaN is measured and stored on the next layout.
     */
    SparseArray<Float> cachedSizes;
    boolean useCache = false;
    /**
     * Starting value for the widest-child search when autoSize is on; with -1, any real child
     * width replaces it.
     */
    float maxCrossSize = -1;
    /**
     * Height used for null placeholders. When useCache is off and this is 0 or more, it is also
     * forced onto every child.
     */
    float defaultSize = -1;
    private ArrayList<DisplayObject> measuredChildren = new ArrayList<>();

    public FrameLayout2() {
        cachedSizes = new SparseArray<Float>();

        notifier = new Signal<>();
    }

    public void setSpacing(float value) {
        // An unchanged value returns before dispatch, so listeners hear only real changes; every
        // setter below follows the same rule.
        if (this.spacing == value) return;
        this.spacing = value;
        notifier.dispatch(null);
    }

    public void setPaddingBottom(float value) {
        if (this.paddingBottom == value) return;
        this.paddingBottom = value;
        notifier.dispatch(null);
    }

    public void setPaddingLeft(float value) {
        if (this.paddingLeft == value) return;
        this.paddingLeft = value;
        notifier.dispatch(null);
    }

    public void setPaddingTop(float value) {
        if (this.paddingTop == value) return;
        this.paddingTop = value;
        notifier.dispatch(null);
    }

    public void setAlignment(int value) {
        if (this.alignment == value) return;
        this.alignment = value;
        notifier.dispatch(null);
    }

    public void setDistribution(int value) {
        if (this.distribution == value) return;
        this.distribution = value;
        notifier.dispatch(null);
    }

    @Override
    public LayoutResult layoutCells(ArrayList<DisplayObject> children, LayoutConstraints constraints, LayoutResult result) {
        // Null constraints get the same defaults as a new LayoutConstraints: origin 0,0, no
        // minimum, no maximum and no fixed size.
        float dx = constraints != null ? constraints.x : 0;
        float dy = constraints != null ? constraints.y : 0;
        float minWidth = constraints != null ? constraints.minWidth : 0;
        float minHeight = constraints != null ? constraints.minHeight : 0;
        float maxWidth = constraints != null ? constraints.maxWidth : Float.POSITIVE_INFINITY;
        float maxHeight = constraints != null ? constraints.maxHeight : Float.POSITIVE_INFINITY;
        float fixedWidth = constraints != null ? constraints.width : Float.NaN;
        float fixedHeight = constraints != null ? constraints.height : Float.NaN;
        measuredChildren.clear();

        // Without autoSize, the widest-child search starts at 0.
        float sizeMax = autoSize ? maxCrossSize : 0;
        float position = dy + paddingTop;

        int n = children.size();
        for (int i = 0; i < n; i++) {
            DisplayObject child = children.get(i);
            // Example: with useCache off, defaultSize 20 and spacing 4, position moves down 24 and
            // no child is placed.
            if (autoSize && child == null) {
                // a missing child still takes its cached or default height
                float size = useCache && !Float.isNaN(cachedSizes.get(i)) ? cachedSizes.get(i) : defaultSize;
                position += size + spacing;
                continue;
            }
            // Flooring puts each child on whole pixels, while position keeps the fraction, so
            // rounding does not add up down the column.
            child.setY((float) Math.floor(position));
            if (autoSize) {
                if (useCache) {
                    if (Float.isNaN(cachedSizes.get(i))) {
                        // Stored only the first time an index is seen. The stored height is used
                        // later only when that index is null; a present child always moves
                        // position by its current height.
                        cachedSizes.put(i, DisplayUtil.getObjectHeight(child));
                        notifier.dispatch(null);
                    }
                }
                else if (defaultSize >= 0) {
                    // The forced height applies only when caching is off.
                    DisplayUtil.setHeight2(child, defaultSize);
                }
            }
            position += DisplayUtil.getObjectHeight(child) + spacing;
            // Width is measured after any forced height, and the widest child sets the column's
            // content width.
            sizeMax = Math.max(sizeMax, DisplayUtil.getObjectWidth(child));
            if (autoSize) measuredChildren.add(child);
        }

        // only layout children that have been measured, see above
        ArrayList<DisplayObject> actualChildren = autoSize ? measuredChildren : children;
        float childrenWidth = sizeMax + paddingLeft + paddingRight;
        // Example: a widest child of 100 with paddings of 10 and 10 gives 120. With maxWidth 80
        // the width becomes 80, and a non-NaN fixed width replaces the result.
        float width = Float.isNaN(fixedWidth) ? Math.min(maxWidth, Math.max(minWidth, childrenWidth)) : fixedWidth;

        n = actualChildren.size();
        for (int i = 0; i < n; i++) {
            DisplayObject child = actualChildren.get(i);
            switch (alignment) {
                case 5:
                    // Centers the child in the padded area: dx 0, width 120, paddings 10 and 10
                    // and child width 60 give x = 10 + (100 - 60) / 2 = 30.
                    child.setX((float) Math.floor(dx + paddingLeft + (width - paddingLeft - paddingRight - DisplayUtil.getObjectWidth(child)) / 2));
                    break;
                case 6:
                    // The child's right edge sits paddingRight inside the width.
                    child.setX((float) Math.floor(dx + width - paddingRight - DisplayUtil.getObjectWidth(child)));
                    break;
                case 7:
                    child.setX((float) Math.floor(dx + paddingLeft));
                    // Resizes each child to the padded width, so a width of 120 with paddings of
                    // 10 and 10 gives 100.
                    DisplayUtil.setWidth2(child, width - paddingLeft - paddingRight);
                    break;
                default:
                    child.setX((float) Math.floor(dx + paddingLeft));
                    break;
            }
        }

        // position ends one spacing past the last child, so that spacing is taken back. Example:
        // paddingTop 5, heights 20 and 30, spacing 4, paddingBottom 5 and dy 0 give position 63
        // and childrenHeight 64.
        float childrenHeight = position - spacing + paddingBottom - dy;
        float height = Float.isNaN(fixedHeight) ? Math.min(maxHeight, Math.max(minHeight, childrenHeight)) : fixedHeight;

        float margin = 0.0f;
        // Spare room is handed out only when the content is shorter. With height 100 and
        // childrenHeight 64, mode 3 moves every child down 36 and mode 2 moves it down 18.
        if (childrenHeight < height) {
            if (distribution == 3) margin = height-childrenHeight;
            else if (distribution == 2) { margin = (height-childrenHeight)/2; }
            // n now counts only the aligned children, so null placeholders never move.
            if (margin != 0) for (int i = 0; i < n; i++) {
                DisplayObject child = actualChildren.get(i);
                child.setY((float) Math.floor(child.getY() + margin));
            }
        }

        // Emptied again so the list holds no children between layouts.
        measuredChildren.clear();

        // Fills the caller's result when one is given, and creates one otherwise.
        if (result == null) result = new LayoutResult();
        // With stretch alignment, the content counts as the full width.
        result.contentWidth = alignment == 7 ? width : childrenWidth;
        result.contentHeight = childrenHeight;
        result.width = width;
        result.height = height;
        return result;
    }

    /**
     * Where children go when they don't fill the height: the distribution.
     */
    public void setOverflowMode(int value) {
        setDistribution(value);
    }

    /**
     * Same as setPaddingTop, so the leading offset is the top padding.
     */
    public void setLeadingOffset(float value) {
        setPaddingTop(value);
    }
}
