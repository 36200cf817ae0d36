package yo.lib.model.location.geo;

import java.util.ArrayList;

import app.events.Signal;

import rs.lib.mp.event.Event;

/**
 * Ref-counted monitoring: each requestMonitoring() must be matched by one releaseMonitoring().
 */
public interface IGeoLocationMonitor {
	/**
	 * Caller requests monitor to be opened.
	 * releaseMonitoring() should release caller request.
	 */
	void requestMonitoring();
	/**
	 * Caller releases its request left from requestMonitoring().
	 */
	void releaseMonitoring();
	/**
	 * Paired the same way as monitoring requests.
	 */
	void requestHighAccuracy();
	void releaseHighAccuracy();
	void dispose();
	ArrayList<String> getVisitedLocationIds();
	Signal<Event> getOnLastGeoLocationChange();
}
