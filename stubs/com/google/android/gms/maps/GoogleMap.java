// Stand-in for Google Maps (com.google.android.gms:play-services-maps), which no Maven registry serves
// here: only the members the app calls.
// The map's state only: camera, zoom limits, settings, style, overlays and markers. Visible tile
// overlays ask their providers for the tiles of the camera's view on a tile thread, as the real map
// does, when added or shown, when the camera moves and when their cache is cleared; nothing is drawn.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class GoogleMap {
    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 2);
    private float minZoom = 2;
    private float maxZoom = 21;
    private final UiSettings uiSettings = new UiSettings();
    private MapStyleOptions style;
    private OnCameraMoveListener cameraMoveListener;
    private final List<TileOverlay> overlays = new CopyOnWriteArrayList<>();
    private final List<Marker> markers = new ArrayList<>();
    private final View view;
    private final ExecutorService tileThread = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "map tiles");
        thread.setDaemon(true);
        return thread;
    });

    GoogleMap(View view) {
        this.view = view;
    }

    /**
     * The library's setMapStyle returns whether the style was applied; this one returns nothing
     * and only keeps the style.
     */
    public void setMapStyle(MapStyleOptions style) {
        this.style = style;
    }

    public Projection getProjection() {
        return new Projection(cameraPosition.target, cameraPosition.zoom, view.getWidth(), view.getHeight());
    }

    public void moveCamera(CameraUpdate update) {
        float zoom = Math.max(minZoom, Math.min(maxZoom, update.position.zoom));
        cameraPosition = new CameraPosition(update.position.target, zoom);
        if (cameraMoveListener != null) {
            cameraMoveListener.onCameraMove();
        }
        for (TileOverlay overlay : overlays) {
            fetchTiles(overlay);
        }
    }

    private void fetchTiles(TileOverlay overlay) {
        List<int[]> tiles = getProjection().visibleTiles((int) cameraPosition.zoom);
        tileThread.execute(() -> overlay.requestTiles(tiles));
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        TileOverlay overlay = new TileOverlay(options, overlays, this::fetchTiles);
        overlays.add(overlay);
        fetchTiles(overlay);
        return overlay;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        cameraMoveListener = listener;
    }

    public void clear() {
        overlays.clear();
        markers.clear();
    }

    /**
     * Returns the max zoom preference; the library's getMaxZoomLevel gives the map type's limit at
     * the camera position, not the preference.
     */
    public float getMaxZoomLevel() {
        return maxZoom;
    }

    /**
     * Likewise returns the preference, not the library's fixed minimum for the device and map
     * size.
     */
    public float getMinZoomLevel() {
        return minZoom;
    }

    public void setMaxZoomPreference(float zoom) {
        maxZoom = zoom;
    }

    public void setMinZoomPreference(float zoom) {
        minZoom = zoom;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }
}
