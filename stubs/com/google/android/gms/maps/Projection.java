// Stand-in for Google Maps (com.google.android.gms:play-services-maps), which no Maven registry serves
// here: only the members the app calls.
// Maps between screen pixels and coordinates with the Web Mercator projection of the camera.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.List;

public final class Projection {
    private static final int TILE_SIZE = 256;
    private final LatLng target;
    private final float zoom;
    private final int width;
    private final int height;

    /**
     * Only the target, zoom and view size are used, so camera bearing and tilt never change this
     * mapping, unlike Google Maps, whose projection follows the rendered camera including bearing
     * and tilt.
     */
    Projection(LatLng target, float zoom, int width, int height) {
        this.target = target;
        this.zoom = zoom;
        this.width = width;
        this.height = height;
    }

    private double scale() {
        return TILE_SIZE * Math.pow(2, zoom);
    }

    private static double worldX(double longitude) {
        return (longitude + 180) / 360;
    }

    private static double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    public Point toScreenLocation(LatLng location) {
        double x = (worldX(location.longitude) - worldX(target.longitude)) * scale() + width / 2.0;
        double y = (worldY(location.latitude) - worldY(target.latitude)) * scale() + height / 2.0;
        return new Point((int) Math.round(x), (int) Math.round(y));
    }

    public LatLng fromScreenLocation(Point point) {
        double wx = worldX(target.longitude) + (point.x - width / 2.0) / scale();
        double wy = worldY(target.latitude) + (point.y - height / 2.0) / scale();
        double longitude = wx * 360 - 180;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy))));
        return new LatLng(latitude, longitude);
    }

    /** The x, y and zoom of each tile at the zoom that the view shows, x wrapping round the world. */
    List<int[]> visibleTiles(int zoom) {
        int n = 1 << zoom;
        int x0 = (int) Math.floor((worldX(target.longitude) - width / 2.0 / scale()) * n);
        int x1 = (int) Math.floor((worldX(target.longitude) + width / 2.0 / scale()) * n);
        int y0 = Math.max(0, (int) Math.floor((worldY(target.latitude) - height / 2.0 / scale()) * n));
        int y1 = Math.min(n - 1, (int) Math.floor((worldY(target.latitude) + height / 2.0 / scale()) * n));
        List<int[]> tiles = new ArrayList<>();
        for (int x = x0; x <= Math.min(x1, x0 + n - 1); x++) {
            for (int y = y0; y <= y1; y++) {
                tiles.add(new int[]{Math.floorMod(x, n), y, zoom});
            }
        }
        return tiles;
    }

    public VisibleRegion getVisibleRegion() {
        LatLng farLeft = fromScreenLocation(new Point(0, 0));
        LatLng farRight = fromScreenLocation(new Point(width, 0));
        LatLng nearLeft = fromScreenLocation(new Point(0, height));
        LatLng nearRight = fromScreenLocation(new Point(width, height));
        return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, new LatLngBounds(nearLeft, farRight));
    }
}
