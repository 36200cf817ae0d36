package app.map;

import app.map.model.GeoPoint;
import app.map.model.ScreenPoint;

/**
 * Converts between geographic and screen coordinates.
 */
public interface MapProjection {

  ScreenPoint toScreenLocation(GeoPoint location);

  GeoPoint fromScreenLocation(ScreenPoint screenLocation);
}
