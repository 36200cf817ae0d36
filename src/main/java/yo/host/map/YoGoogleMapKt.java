/*
 * Converts between the map library's ScreenPoint and Android's Point by copying the x and y
 * coordinates in each direction.
 */
package yo.host.map;

import android.graphics.Point;

import app.map.geo.ScreenPoint;

public final class YoGoogleMapKt {
	private static final String LOG_TAG = "YoRadar::YoGoogleMap";

	static final Point toPoint(ScreenPoint $this$toPoint) {
		return new Point(($this$toPoint.getX()), ($this$toPoint.getY()));
	}

	static final ScreenPoint toScreenPoint(Point $this$toScreenPoint) {
		return new ScreenPoint(($this$toScreenPoint.x), ($this$toScreenPoint.y));
	}
}
