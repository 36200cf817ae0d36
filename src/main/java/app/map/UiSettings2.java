/*
 * Toggles the map's on-screen zoom controls and rotate gestures.
 */
package app.map;

public interface UiSettings2 {
  void setZoomControlsEnabled(boolean visible);

  void setRotateGesturesEnabled(boolean enabled);
}
