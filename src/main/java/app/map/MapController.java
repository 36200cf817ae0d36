/*
 * Abstracts a map view behind one interface, so callers can create and load the map, drive its
 * camera, zoom and tile overlays, and follow its lifecycle without depending on a concrete map
 * library. Readiness is reported through the getOnMapReady signal, and camera changes go to the
 * listener set by setOnCameraChangeListener.
 */
package app.map;

import app.map.geo.GeoPoint;
import app.map.model.MapCameraPosition;
import app.map.geo.MarkerOptions;
import app.map.geo.VisibleRegion;
import app.map.overlay.MapTileOverlay;
import app.map.overlay.MapTileOverlayOptions;

import rs.lib.mp.event.Listener;
import rs.lib.mp.event.Signal;

public interface MapController {
  void createMapFragment(int containerId);

  MapTileOverlay addTileOverlay(MapTileOverlayOptions options);

  void loadMapAsync();

  void loadStyle(int resId);

  void setMinZoom(int z);

  void setMaxZoom(int z);

  int getMinZoom();

  int getMaxZoom();

  boolean getApplyTransparencyToTiles();

  boolean getSupportsSettingMinMaxZoom();

  VisibleRegion getVisibleRegion();

  void setOnCameraChangeListener(Listener<MapCameraPosition> listener);

  MapCameraPosition getCameraPosition();

  void moveCamera(GeoPoint position, int durationMs);

  UiSettings2 getUISettings();

  MapProjection getMapProjection();

  void addMarkerFromResource(MarkerOptions markerOptions);

  boolean isMapServiceAvailable();

  void showErrorDialog();

  Signal<Boolean> getOnMapReady();

  void onStart();

  void onStop();

  void dispose();
}
