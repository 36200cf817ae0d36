/*
 * Holds the selected location id and a Moment, and announces each change through one shared
 * Signal. setLocation stores the id and moment, dispatches, and then arms two timers that later
 * undo the selection. refreshTimer runs only while the moment is not live; its listener clears the
 * cached values and returns the moment to live. homeTimer runs only while the location is not
 * "#home"; its listener switches back to home, takes that location's time zone and goes live.
 * cachedValues is an int map keyed by offset, and both timer listeners clear it.
 */
package yo.host.sensor;

import android.util.SparseIntArray;

import app.events.Signal;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.time.Timer;
import rs.lib.time.Moment;
import rs.lib.util.CoreUtils;

import yo.host.WidgetMomentChangeEvent;
import yo.host.YoHost;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;

public class ForecastSelection {
	public Signal changeSignal;
	public Signal onLocationChange;
	public Signal onWidgetMomentChange;
	public Signal selectionChangeSignal;
	private Listener resetListener;
	private Listener homeListener;
	private String locationId;
	private Moment moment;
	private SparseIntArray cachedValues;
	private Timer refreshTimer;
	private Timer homeTimer;

	public ForecastSelection() {
		super();
		this.changeSignal = new Signal();
		// All four signal fields point to the same Signal object, so a listener added to any of
		// them hears every change.
		this.onLocationChange = changeSignal;
		this.onWidgetMomentChange = changeSignal;
		this.selectionChangeSignal = changeSignal;
		this.resetListener = new Listener<Event>() {
			@Override
			public void onEvent(Event event) {
				cachedValues.clear();
				moment.goLive();
				notifyChanged();
			}
		};
		this.homeListener = new Listener<Event>() {
			@Override
			public void onEvent(Event event) {
				// If the location is already home, it returns without clearing the cache or
				// dispatching.
				if (CoreUtils.areEqual(locationId, "#home")) {
					return;
				}
				locationId = "#home";
				LocationManager locationManager = YoHost.getInstance().getModel().getLocationManager();
				String resolvedId = locationManager.resolveId(locationId);
				LocationInfo info = LocationInfoCollection.geti().get(resolvedId);
				cachedValues.clear();
				moment.setTimeZone(info.getTimeZone());
				moment.goLive();
				notifyChanged();
			}
		};
		this.locationId = null;
		this.moment = new Moment();
		this.cachedValues = new SparseIntArray();
		// The selection starts at home, and homeTimer is not started until setLocation picks
		// another id.
		this.locationId = "#home";
		this.refreshTimer = new Timer(60000, 1);
		this.refreshTimer.getTickEvent().add(this.resetListener);
		this.homeTimer = new Timer(120000, 1);
		this.homeTimer.getTickEvent().add(this.homeListener);
	}

	private void notifyChanged() {
		WidgetMomentChangeEvent event = new WidgetMomentChangeEvent(this.locationId, moment);
		this.changeSignal.dispatch(event);
	}

	public Moment getMoment() {
		return moment;
	}

	public void setLocation(String value, Moment m) {
		this.locationId = value;
		moment.assign(m);
		notifyChanged();
		// Choosing a past or future moment arms refreshTimer to bring the moment back to live;
		// choosing a live moment stops any pending refresh.
		if (!m.isLive()) {
			refreshTimer.reset();
			refreshTimer.start();
		} else {
			if (refreshTimer.isRunning()) {
				refreshTimer.stop();
			}
		}
		// Choosing any non-home location restarts homeTimer, so each new selection restarts its
		// wait; choosing "#home" stops it.
		if (!CoreUtils.areEqual(value, "#home")) {
			homeTimer.reset();
			homeTimer.start();
		} else {
			if (homeTimer.isRunning()) {
				homeTimer.stop();
			}
		}
	}

	public String getLocationId() {
		return locationId;
	}

	public int getCachedValue(int offset) {
		// An offset that was never stored, or was cleared by a timer, reads as 0.
		return cachedValues.get(offset, 0);
	}

	public void putCachedValue(int offset, int value) {
		cachedValues.put(offset, value);
	}

	public String getCurrentLocationId() {
		return locationId;
	}

	public String getSelectedLocationId() {
		return locationId;
	}
}
