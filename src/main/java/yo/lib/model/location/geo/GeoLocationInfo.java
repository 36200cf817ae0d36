/*
 * Holds a geographic location's settings: latitude, longitude, a location id with the time it was
 * set, a landscape, a season, and provider ids for the "current" and "forecast" requests. Each
 * setter ignores values equal to the stored one and otherwise records the change in a pending
 * LocationInfoDelta. apply() sends that delta through onChange as one change event. read() and
 * readJson() fill the object from another instance or from JSON, and writeJson() writes the same
 * keys back. Most accessors lock on the instance.
 */
package yo.lib.model.location.geo;

import java.io.Serializable;

import app.core.DebugLog;
import app.jsonload.JsonUtil;
import app.events.EventDispatcher;
import app.events.Signal;
import app.events.ValueEvent;

import org.json.JSONObject;

import rs.lib.core.Log2;
import rs.lib.mp.event.Event;
import rs.lib.mp.time.DateUtil;
import rs.lib.util.CoreUtils;

import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationInfoDelta;
import yo.lib.model.location.LocationManager;

public class GeoLocationInfo extends EventDispatcher implements Serializable {
	private static final long serialVersionUID = 1L;
	private String myLocationId = null;
	private double myLatitude = Double.NaN;
	private double myLongitude = Double.NaN;
	private String myLandscapeId;
	private String myCurrentProviderId;
	private String myForecastProviderId;
	/**
	 * Fired only from apply(), with a ValueEvent holding the accumulated delta.
	 */
	public transient Signal onChange = new Signal();
	private String mySeasonId;
	private long myLocationIdTimestamp;
	/**
	 * The pending change record. requestDelta() creates it on first use, and apply() hands it off
	 * and clears it, so several setter calls before one apply() produce a single event.
	 */
	private transient LocationInfoDelta myDelta;

	public void apply() {
		if (myDelta == null) return;
		ValueEvent ev;
		synchronized (this) {
			// The event is built and the delta cleared under the lock. Dispatch happens after the
			// lock is released, so listeners run without holding this object's monitor.
			ev = new ValueEvent(Event.Companion.getChange(), myDelta);
			myDelta = null;
		}

		onChange.dispatch(ev);
	}

	public synchronized String getLandscape() {
		return myLandscapeId;
	}

	public synchronized double getLatitude() {
		return myLatitude;
	}

	public synchronized String getLocationId() {
		return myLocationId;
	}

	public synchronized long getLocationIdTimestamp() {
		return myLocationIdTimestamp;
	}

	public synchronized double getLongitude() {
		return myLongitude;
	}

	/**
	 * Only "current" and "forecast" map to fields. Any other request id yields null.
	 */
	public String getProviderId(String requestId) {
		if ("current".equals(requestId)) {
			return myCurrentProviderId;
		} else if ("forecast".equals(requestId)) {
			return myForecastProviderId;
		}
		return null;
	}

	public String getSeasonId() {
		return mySeasonId;
	}

	public void read(GeoLocationInfo info) {
		synchronized (this) {
			// The id is checked against LocationInfoCollection even when it equals the current
			// one, which setLocationId would skip. An unknown id throws before any field changes.
			if (info.myLocationId != null) {
				if (LocationInfoCollection.geti().get(info.myLocationId) == null) {
					throw new RuntimeException("no info for locationId=" + info.myLocationId);
				}
			}
			// The id goes through setLocationId, so the timestamp becomes DateUtil.now() rather
			// than info's timestamp. All six setters feed one delta, which apply() then dispatches
			// once.
			setLocationId(info.myLocationId);
			setCoordinates(info.myLatitude, info.myLongitude);
			setLandscape(info.myLandscapeId);
			setProviderId("current", info.myCurrentProviderId);
			setProviderId("forecast", info.myForecastProviderId);
			setSeasonId(info.mySeasonId);
		}
		apply();
	}

	/**
	 * Reads the info from rootJson, taking coordinates, location id and season from locationJson when it is given.
	 *
	 * @return false if rootJson is null
	 */
	public synchronized boolean readJson(JSONObject rootJson, JSONObject locationJson) {
		if (rootJson == null) return false;
		// Fields are assigned directly here, so only a coordinate change, through setCoordinates,
		// records a delta. No event is sent until apply() is called.
		myLandscapeId = JsonUtil.getString(rootJson, "landscape");
		myCurrentProviderId = JsonUtil.getString(rootJson, "currentProviderId");
		myForecastProviderId = JsonUtil.getString(rootJson, "forecastProviderId");
		// Empty provider ids are stored as null, matching what setProviderId does with an empty
		// string.
		if ("".equals(myCurrentProviderId)) myCurrentProviderId = null;
		if ("".equals(myForecastProviderId)) myForecastProviderId = null;
		JSONObject json = locationJson != null ? locationJson : rootJson;
		double latitude = JsonUtil.getDouble(json, "latitude");
		double longitude = JsonUtil.getDouble(json, "longitude");
		// The location id and its timestamp are taken only when both coordinates are numbers. The
		// season is read from the same object either way.
		if (!Double.isNaN(latitude) && !Double.isNaN(longitude)) {
			setCoordinates(latitude, longitude);
			myLocationId = JsonUtil.getString(json, "locationId");
			myLocationIdTimestamp = DateUtil.parseDateTime(JsonUtil.getString(json, "locationIdTimestamp"));
		}
		mySeasonId = JsonUtil.getString(json, "seasonId");
		return true;
	}

	public synchronized LocationInfoDelta requestDelta() {
		if (myDelta == null) myDelta = new LocationInfoDelta();
		return myDelta;
	}

	public synchronized void setCoordinates(double latitude, double longitude) {
		DebugLog.logInfo("GeoLocationInfo.setCoordinates(), lat=" + latitude + ", lon=" + longitude);
		if (myLatitude == latitude&& myLongitude == longitude) return;
		myLatitude = latitude;
		myLongitude = longitude;
		// Unlike the other setters, a coordinate change leaves the delta's all flag untouched.
		requestDelta();

	}

	public synchronized void setLandscape(String landscapeId) {
		if (CoreUtils.areEqual(myLandscapeId, landscapeId))
			return;
		myLandscapeId = landscapeId;
		requestDelta().all = true;
	}

	public synchronized void setLocationId(String locationId) {
		if (CoreUtils.areEqual(myLocationId, locationId)) return;
		// A null id clears the location without the collection lookup. A non-null id must already
		// be known to LocationInfoCollection.
		if (locationId != null) {
			if (LocationInfoCollection.geti().get(locationId) == null) {
				throw new RuntimeException("no info for locationId=" + locationId);
			}
		}
		myLocationId = locationId;
		myLocationIdTimestamp = DateUtil.now();
		requestDelta().all = true;
	}

	public void setProviderId(String requestId, String providerId) {
		// An empty string is reported as an illegal state with a stack trace, then treated as
		// null.
		if ("".equals(providerId)) {
			DebugLog.reportIllegalState("LocationInfo.setProviderId(), providerId is empty string", "requestId=" + requestId + ", stack...\n" + Log2.getStackTrace());
			providerId = null;
		}

		String was = getProviderId(requestId);
		// With an unknown request id, was is null. Passing null therefore returns here without
		// throwing, and only a non-null value reaches the exception.
		if (CoreUtils.areEqual(was, providerId)) return;
		if ("current".equals(requestId)) {
			myCurrentProviderId = providerId;
		} else if ("forecast".equals(requestId)) {
			myForecastProviderId = providerId;
		} else {
			throw new IllegalStateException("Unexpected providerId=" + providerId);
		}
		requestDelta().all = true;
	}

	public void setSeasonId(String seasonId) {
		if (CoreUtils.areEqual(mySeasonId, seasonId)) return;
		mySeasonId = seasonId;
		requestDelta().all = true;
	}

	@Override
	public synchronized String toString() {
		return "locatoinId=" + myLocationId +
				" latitude=" + myLatitude +
				"\n longitude=" + myLongitude +
				"\n landscape=" + getLandscape() +
				"\ncurrentProviderId=" + myCurrentProviderId +
				"\nforecastProviderId=" + myForecastProviderId +
				"\nseasonId=" + mySeasonId;
	}

	public synchronized void writeJson(JSONObject json) {
		// Coordinates are written as formatted strings and the timestamp as a formatted date-time,
		// under the keys readJson() reads.
		JsonUtil.putString(json, "latitude", LocationManager.formatEarthCoordinate(myLatitude));
		JsonUtil.putString(json, "longitude", LocationManager.formatEarthCoordinate(myLongitude));
		JsonUtil.putString(json, "locationId", myLocationId);
		JsonUtil.putString(json, "locationIdTimestamp", DateUtil.formatDateTime(myLocationIdTimestamp));
		JsonUtil.putString(json, "landscape", myLandscapeId);
		JsonUtil.putString(json, "currentProviderId", myCurrentProviderId);
		JsonUtil.putString(json, "forecastProviderId", myForecastProviderId);
		JsonUtil.putString(json, "seasonId", mySeasonId);
	}
}
