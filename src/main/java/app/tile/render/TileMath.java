/*
 * Converts between geographic coordinates and slippy-map tiles using the Web Mercator tile
 * formulas. boundsOf turns a tile into its latitude and longitude edges, rangeOf turns a region's
 * corners into corner tiles, and findTile scans the tiles between those corners for the first one
 * whose bounds contain a point. A single shared INSTANCE carries the private conversion helpers
 * that the static methods call.
 */
package app.tile.render;

import app.map.geo.GeoPoint;
import app.map.geo.GeoRegion;

import radar.tile.TileCoord;

final public class TileMath {
    public static final TileMath INSTANCE = new TileMath();

    public static final class Bounds {
        private double north;
        private double south;
        private double east;
        private double west;

        public final double getEast() {
            return this.east;
        }

        public final double getNorth() {
            return this.north;
        }

        public final double getSouth() {
            return this.south;
        }

        public final double getWest() {
            return this.west;
        }

        public final void setEast(double value) {
            this.east = value;
        }

        public final void setNorth(double value) {
            this.north = value;
        }

        public final void setSouth(double value) {
            this.south = value;
        }

        public final void setWest(double value) {
            this.west = value;
        }
    }

    private TileMath() {
    }

    public static final Bounds boundsOf(int x, int y, int zoom) {
        Bounds bounds = new Bounds();
        // North uses row y and south uses row y + 1 because row numbers grow southward. For
        // example, tile (0, 0, 1) has north ≈ 85.05, south 0, west -180 and east 0.
        bounds.setNorth(INSTANCE.tileToLat(y, zoom));
        bounds.setSouth(INSTANCE.tileToLat(y + 1, zoom));
        bounds.setWest(INSTANCE.tileToLon(x, zoom));
        bounds.setEast(INSTANCE.tileToLon(x + 1, zoom));
        return bounds;
    }

    private final double tileToLon(int x, int zoom) {
        // The tile x maps linearly onto -180 to 180 degrees. For example, x = 1 at zoom 1 gives
        // 1/2 × 360 - 180 = 0.
        return (((double) x) / Math.pow(2.0d, zoom) * 360.0d) - 180.0d;
    }

    private final double tileToLat(int y, int zoom) {
        double pow = Math.pow(2.0d, (double) zoom);
        double n = 3.141592653589793d - (((double) y) * 6.283185307179586d / pow);
        // This is the inverse Mercator step. Row 0 gives atan(sinh(π)) ≈ 85.05°, the projection's
        // northern limit.
        return Math.toDegrees(Math.atan(Math.sinh(n)));
    }

    private final TileCoord latLonToTile(double latitude, double longitude, int zoom) {
        double lonOffset = (double) 180;
        double lon = longitude;
        double shiftedLon = lonOffset + lon;
        double fullCircle = (double) 360;
        double xFraction = shiftedLon / fullCircle;
        int tileCount = 1 << zoom;
        double tileCountD = (double) tileCount;
        int tileX = (int) Math.floor(xFraction * tileCountD);
        double tan = Math.tan(Math.toRadians(latitude));
        double cos = Math.cos(Math.toRadians(latitude));
        double one = (double) 1;
        // This is ln(tan φ + sec φ) / π. At latitude 0 it is 0, so yFraction is 0.5. At zoom 1,
        // latitude 0 and longitude 0 both land in tile 1.
        double log = Math.log(tan + (one / cos)) / 3.141592653589793d;
        double yFraction = (one - log) / ((double) 2);
        int tileY = (int) Math.floor(yFraction * tileCountD);
        // Clamping keeps inputs outside the projection inside the grid. For example, longitude 180
        // gives x = tileCount, which becomes tileCount - 1, and latitudes near 90 give a negative
        // y, which becomes 0.
        if (tileX < 0) {
            tileX = 0;
        }
        if (tileX >= tileCount) {
            tileX = tileCount - 1;
        }
        if (tileY < 0) {
            tileY = 0;
        }
        int clampedY = tileY >= tileCount ? tileCount - 1 : tileY;
        return new TileCoord(tileX, clampedY, zoom);
    }

    public static final TileRange rangeOf(GeoRegion geoRegion, int zoom) {
        GeoPoint northEast = geoRegion.getNortheast();
        GeoPoint southWest = geoRegion.getSouthwest();
        return new TileRange(INSTANCE.latLonToTile(northEast.getLatitude(), northEast.getLongitude(), zoom), INSTANCE.latLonToTile(southWest.getLatitude(), southWest.getLongitude(), zoom));
    }

    public static final TileCoord findTile(GeoPoint geoPoint, GeoRegion geoRegion, int zoom) {
        TileRange range = rangeOf(geoRegion, zoom);
        TileCoord northEast = range.getNorthEastTile();
        TileCoord southWest = range.getSouthWestTile();
        // Columns run west to east and rows north to south. If the south-west x exceeds the
        // north-east x, as for a region crossing the antimeridian, nothing is scanned and the
        // method returns null.
        if (southWest.getX() <= northEast.getX()) {
            int x = southWest.getX();
            while (true) {
                // The north-east tile has the smaller row number, so rows are scanned from it down
                // to the south-west row.
                if (northEast.getY() <= southWest.getY()) {
                    int y = northEast.getY();
                    while (true) {
                        if (INSTANCE.tileContains(geoPoint, x, y, zoom)) {
                            return new TileCoord(x, y, zoom);
                        }
                        if (y == southWest.getY()) {
                            break;
                        }
                        y++;
                    }
                }
                if (x == northEast.getX()) {
                    break;
                }
                x++;
            }
        }
        return null;
    }

    private final boolean tileContains(GeoPoint geoPoint, int x, int y, int zoom) {
        Bounds bounds = boundsOf(x, y, zoom);
        // The tile is rebuilt as a GeoRegion from its south-west and north-east corners, so
        // containment follows GeoRegion.contains.
        GeoRegion geoRegion = new GeoRegion(new GeoPoint(bounds.getSouth(), bounds.getWest()), new GeoPoint(bounds.getNorth(), bounds.getEast()));
        return geoRegion.contains(geoPoint);
    }

    public static final int truncate(float f) {
        // The cast truncates toward zero. For example, -1.7f becomes -1 and 2.9f becomes 2.
        return (int) f;
    }
}
