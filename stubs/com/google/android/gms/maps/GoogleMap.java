// Stand-in for Google Maps (com.google.android.gms:play-services-maps), which no Maven registry serves
// here: only the members the app calls.
// The map's state only: camera, zoom limits, settings, style, overlays and markers.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.List;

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
    private final List<TileOverlay> overlays = new ArrayList<>();
    private final List<Marker> markers = new ArrayList<>();
    private final int width;
    private final int height;

    GoogleMap(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setMapStyle(MapStyleOptions style) {
        this.style = style;
    }

    public Projection getProjection() {
        return new Projection(cameraPosition.target, cameraPosition.zoom, width, height);
    }

    public void moveCamera(CameraUpdate update) {
        float zoom = Math.max(minZoom, Math.min(maxZoom, update.position.zoom));
        cameraPosition = new CameraPosition(update.position.target, zoom);
        if (cameraMoveListener != null) {
            cameraMoveListener.onCameraMove();
        }
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        TileOverlay overlay = new TileOverlay(options, overlays);
        overlays.add(overlay);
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

    public float getMaxZoomLevel() {
        return maxZoom;
    }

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
