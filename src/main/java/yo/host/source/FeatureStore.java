/*
 * getMarker returns null on every call, so callers get no marker.
 */
package yo.host.source;

import app.contract.Marker;

public final class FeatureStore {
	public final Marker getMarker() {
		return null;
	}
}
