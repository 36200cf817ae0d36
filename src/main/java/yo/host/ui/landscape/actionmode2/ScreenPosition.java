/*
 * Scroll target given by x and y coordinates plus flags, where vertical starts true and the other
 * flags start false.
 */
package yo.host.ui.landscape.actionmode2;

public final class ScreenPosition {
    public boolean highlighted;
    public boolean middle;
    public boolean vertical;
    public int x;
    public int y;
    public boolean smoothScroll;

    /**
     * Takes y before x, so callers must pass the arguments in that order.
     */
    public ScreenPosition(int y, int x) {
        this.y = y;
        this.x = x;
        this.vertical = true;
    }

    /**
     * smoothScroll and highlighted are left out of this text.
     */
    public String toString() {
        return "y=" + this.y + ", x=" + this.x + ", vertical=" + this.vertical + ", middle=" + this.middle;
    }
}
