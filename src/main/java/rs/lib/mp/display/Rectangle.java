/*
 * Axis-aligned rectangle with a float origin, width and height, edge-inclusive containment tests,
 * and an intersection built from them. intersection first handles full containment. Otherwise it
 * finds the overlap's top-left corner, then its bottom-right one, each from a chain of corner and
 * edge cases, and returns null when no case fits. Right and bottom are derived as x + width and y
 * + height rather than stored.
 */
package rs.lib.mp.display;

public class Rectangle {

    private float x;
    private float y;
    private float width;
    private float height;

    /**
     * Writes into result when one is given, else into a new rectangle. Example: this (0,0,10,10)
     * and rect (5,5,10,10) take the second corner case, giving top-left (5,5). rect then holds
     * (10,10), so width and height are 5, giving (5,5,5,5).
     */
    public final Rectangle intersection(Rectangle rect, Rectangle result) {
        Rectangle rectangle = result;
        if (rectangle == null) {
            rectangle = new Rectangle(0.0F, 0.0F, 0.0F, 0.0F);
        }

        // Full containment returns a copy of the inner rectangle.
        if (containsRect(rect)) {
            rectangle.copyFrom(rect);
            return rectangle;
        }
        if (rect.containsRect(this)) {
            rectangle.copyFrom(this);
            return rectangle;
        }

        // top-left corner of the intersection
        if (rect.contains(this.x, this.y)) {
            rectangle.x = this.x;
            rectangle.y = this.y;
        } else if (contains(rect.x, rect.y)) {
            rectangle.x = rect.x;
            rectangle.y = rect.y;
        } else if (this.x <= rect.x && rect.x <= this.x + this.width
                && rect.y <= this.y && this.y <= rect.y + rect.height) {
            // rect's left edge crosses this one's top edge, so the corner is (rect.x, this.y). A
            // cross of this (0,4,10,2) and rect (4,0,2,10) lands here at (4,4), and the third
            // bottom-right case then gives (4,4,2,2).
            rectangle.x = rect.x;
            rectangle.y = this.y;
        } else if (this.y <= rect.y && rect.y <= this.y + this.height
                && rect.x <= this.x && this.x <= rect.x + rect.width) {
            rectangle.x = this.x;
            rectangle.y = rect.y;
        } else {
            // Here nothing has been written yet, so a passed-in result is left unchanged.
            return null;
        }

        // bottom-right corner of the intersection
        if (rect.contains(this.x + this.width, this.y + this.height)) {
            rectangle.width = this.x + this.width - rectangle.x;
            rectangle.height = this.y + this.height - rectangle.y;
            // A width or height that comes out zero or negative becomes 1. Rectangles sharing only
            // an edge give a strip: this (0,0,10,10) and rect (10,0,10,10) yield (10,0,1,10).
            rectangle.width = rectangle.width > 0 ? rectangle.width : 1.0F;
            rectangle.height = rectangle.height > 0 ? rectangle.height : 1.0F;
        } else if (contains(rect.x + rect.width, rect.y + rect.height)) {
            rectangle.width = rect.x + rect.width - rectangle.x;
            rectangle.height = rect.y + rect.height - rectangle.y;
            rectangle.width = rectangle.width > 0 ? rectangle.width : 1.0F;
            rectangle.height = rectangle.height > 0 ? rectangle.height : 1.0F;

        } else if (this.x <= rect.x + rect.width && rect.x + rect.width
                <= this.x + this.width && rect.y <= this.y + this.height
                && this.y + this.height <= rect.y + rect.height) {
            rectangle.width = rect.x + rect.width - rectangle.x;
            rectangle.height = this.y + this.height - rectangle.y;
            rectangle.width = rectangle.width > 0 ? rectangle.width : 1.0F;
            rectangle.height = rectangle.height > 0 ? rectangle.height : 1.0F;

        } else if (this.y <= rect.y + rect.height && rect.y + rect.height
                <= this.y + this.height && rect.x <= this.x + this.width
                && this.x + this.width <= rect.x + rect.width) {
            rectangle.width = this.x + this.width - rectangle.x;
            rectangle.height = rect.y + rect.height - rectangle.y;
            rectangle.width = rectangle.width > 0 ? rectangle.width : 1.0F;
            rectangle.height = rectangle.height > 0 ? rectangle.height : 1.0F;

        } else {
            // This null comes after x and y were written, so a passed-in result may be partly
            // changed.
            return null;
        }
        return rectangle;

    }

    public final float getBottom() {
        return this.y + this.height;
    }

    public final float getHeight() {
        return this.height;
    }

    public final void setWidth(float f) {
        this.width = f;
    }

    public final void setX(float f) {
        this.x = f;
    }

    public Rectangle() {
        this.x = 0.0F;
        this.y = 0.0F;
        this.width = 0.0F;
        this.height = 0.0F;
    }

    public final float getX() {
        return this.x;
    }

    public final float getY() {
        return this.y;
    }

    public String toString() {
        return "x=" + this.x + ", y=" + this.y + ", width=" + this.width + ", height="
                + this.height;
    }

    public final void copyFrom(Rectangle rect) {
        this.x = rect.x;
        this.y = rect.y;
        this.width = rect.width;
        this.height = rect.height;
    }

    public final void setHeight(float f) {
        this.height = f;
    }

    public final float getRight() {
        return this.x + this.width;
    }

    public final float getWidth() {
        return this.width;
    }

    public final void setY(float f) {
        this.y = f;
    }

    public final boolean isEqualTo(Rectangle rect) {
        boolean result;
        // Each field is compared with a tolerance of 0.001 instead of exact float equality.
        if (Math.abs(this.x - rect.x) > 0.001) {
            result = false;
        } else if (Math.abs(this.y - rect.y) > 0.001) {
            result = false;
        } else if (Math.abs(this.width - rect.width) > 0.001) {
            result = false;
        } else if (Math.abs(this.height - rect.height) < 0.001) {
            result = true;
        } else {
            result = false;
        }

        return result;
    }

    public final Rectangle intersect(Rectangle rect) {
        // Always allocates a new rectangle for the result, or returns null.
        return this.intersection(rect, null);
    }

    public Rectangle(float myX, float myY, float myWidth, float myHeight) {
        this.x = myX;
        this.y = myY;
        this.width = myWidth;
        this.height = myHeight;
    }

    public final boolean contains(float px, float py) {
        boolean result;
        // Edges count as inside: (0,0,10,10) contains (10,10).
        if (this.x <= px && this.y <= py && px <= this.x + this.width && py <= this.y + this.height) {
            result = true;
        } else {
            result = false;
        }

        return result;
    }

    public final boolean containsRect(Rectangle rect) {
        boolean result;
        // A rectangle contains itself, and shared edges still count.
        if (this.x <= rect.x && this.y <= rect.y && rect.x + rect.width <= this.x + this.width
                && rect.y + rect.height <= this.y + this.height) {
            result = true;
        } else {
            result = false;
        }

        return result;
    }

    public final void set(float myX, float myY, float myWidth, float myHeight) {
        this.x = myX;
        this.y = myY;
        this.width = myWidth;
        this.height = myHeight;
    }

    public final float area() {
        return this.width * this.height;
    }

    public final void setSpacingX(float spacing) {
    }

    public final void setSpacingY(float spacing) {
    }
}
