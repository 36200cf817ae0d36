/*
 * Tile address made of x, y and zoom, with value equality; getX and getY return the same values as
 * getTileX and getTileY.
 */
package radar.tile;

public final class TileCoord {
    private int tileX;
    private int tileY;
    private int zoom;

    public TileCoord(int tileX, int tileY, int zoom) {
        this.tileX = tileX;
        this.tileY = tileY;
        this.zoom = zoom;
    }

    public final int getTileX() {
        return this.tileX;
    }

    public final int getTileY() {
        return this.tileY;
    }

    public final int getZoom() {
        return this.zoom;
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o instanceof TileCoord) {
            TileCoord other = (TileCoord) o;
            return this.tileX == other.tileX && this.tileY == other.tileY && this.zoom == other.zoom;
        }
        return false;
    }

    public int hashCode() {
        // The hash is the plain sum, so (2, 5, 4) gives 11 and any coordinates with the same sum
        // share a hash; equals still tells them apart.
        return this.tileX + this.tileY + this.zoom;
    }

    public String toString() {
        return "x=" + this.tileX + ", y=" + this.tileY + ", zoom=" + this.zoom;
    }

    public final int getX() {
        return this.tileX;
    }

    public final int getY() {
        return this.tileY;
    }
}
