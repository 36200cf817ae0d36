/*
 * Integer pixel position on screen, returned by the map projection when it converts a GeoPoint;
 * equality and hashing use both coordinates.
 */
package app.map.geo;

public final class ScreenPoint {
    private int x;
    private int y;

    public ScreenPoint(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final int getX() {
        return this.x;
    }

    public final int getY() {
        return this.y;
    }

    public boolean equals(Object o) {
        if (this != o) {
            if (o instanceof ScreenPoint) {
                ScreenPoint other = (ScreenPoint) o;
                if (this.x == other.x && this.y == other.y) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    public int hashCode() {
        // For example, (10, 20) hashes to 10*31+20 = 330.
        return (this.x * 31) + this.y;
    }

    public String toString() {
        return "YoScreenPoint(x=" + this.x + ", y=" + this.y + ")";
    }
}
