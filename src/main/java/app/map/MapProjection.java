/*
 * Converts between geographic coordinates and screen points on the map, in both directions.
 */
package app.map;

import app.map.geo.GeoPoint;
import app.map.geo.ScreenPoint;

public interface MapProjection {

  ScreenPoint toScreenLocation(GeoPoint location);

  GeoPoint fromScreenLocation(ScreenPoint screenLocation);
}
