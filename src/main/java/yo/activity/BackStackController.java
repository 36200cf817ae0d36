/*
 * Ties a YoBackStack of visited locations to location selection. Selecting a location pushes an
 * entry; going back pops one, and the pop listener selects the location now on top, or the root
 * location once the stack is empty, then applies the landscape selection. A home-reset signal from
 * the host clears the stack.
 */
package yo.activity;

import app.core.DebugLog;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.util.CoreUtils;

import app.main.AppController;

import yo.host.YoHost;
import yo.lib.model.location.LocationManager;

public class BackStackController {
	private YoBackStack backStack = new YoBackStack();
	private AppController host;
	/**
	 * Location selected when a pop empties the stack; starts as "#home" and is changed by
	 * changeRootLocation.
	 */
	private String rootLocationId = "#home";

	private final Listener<Event> resetListener = new Listener<Event>() {
		public void onEvent(Event event) {
			BackStackController.this.backStack.clear();
		}
	};

	private Listener<Event> popListener = new Listener<Event>() {
		public void onEvent(Event event) {
			YoBackStack.PopEvent e = (YoBackStack.PopEvent)event;
			YoBackStack.BackStackItem item = e.item;
			// Example: with [A, B], a pop carries A and selects A; popping A then carries null and
			// selects the root. A pop that lands on a non-location entry selects nothing.
			if (((item instanceof YoBackStack.LocationItem)) || (item == null)) {
				String locationId = BackStackController.this.rootLocationId;
				if ((e.item != null) && (((YoBackStack.LocationItem)e.item).locationId != null)) {
					locationId = ((YoBackStack.LocationItem)e.item).locationId;
				}
				DebugLog.logDebug("YoBackStackController", "onBackStackPop: switching location to " + locationId);
				LocationManager lm = YoHost.getInstance().getModel().getLocationManager();
				lm.selectLocation(locationId, true);
				lm.apply();
				BackStackController.this.host.applyLandscapeSelection(true);
			}
		}
	};

	public BackStackController(AppController host, AppFragment fragment) {
		this.host = host;
		this.backStack.changeEvent.add(this.popListener);
		this.host.homeResetSignal.add(this.resetListener);
	}

	public void dispose() {
		this.backStack.changeEvent.removeListener(this.popListener);
		if (this.host != null) {
			this.host.homeResetSignal.removeListener(this.resetListener);
		}
		this.host = null;
		this.backStack = null;
	}

	/**
	 * Returns false, with no pop event, when the stack is already empty.
	 */
	public boolean goBack() {
		CoreUtils.clearPending();
		boolean result = this.backStack.popItem();
		return result;
	}

	public void onLocationSelect(String locationId, boolean registerAsRoot) {
		DebugLog.logDebug("YoBackStackController", "onLocationSelect: " + locationId);
		CoreUtils.clearPending();

		CoreUtils.assertNotNull(locationId, "locationId can't be null");
		CoreUtils.assertTrue(!"#home".equals(locationId), "Home not allowed here");

		YoBackStack.BackStackItem top = this.backStack.peekItem();

		// With registerAsRoot on an empty stack nothing is pushed; on a non-empty stack the
		// location is pushed like any other.
		if ((registerAsRoot) && (top == null)) {
			DebugLog.logDebug("YoBackStackController", "onLocationSelect: skipping");
			return;
		}

		YoBackStack.LocationItem item = new YoBackStack.LocationItem(locationId);
		// Re-selecting the location already on top adds no entry.
		if (item.equals(top)) {
			DebugLog.logDebug("YoBackStackController", "onLocationSelect: skipping");
			return;
		}

		this.backStack.putItem(item);
	}

	public void changeRootLocation(String rootLocationId) {
		DebugLog.logDebug("YoBackStackController", "changeRootLocation: " + rootLocationId);
		CoreUtils.clearPending();
		CoreUtils.assertNotNull(rootLocationId, "location id can not be null");
		this.rootLocationId = rootLocationId;
		// The new root is stored even when the stack is empty.
		if (this.backStack.isEmpty()) {
			return;
		}

		YoBackStack.BackStackItem top = this.backStack.peekItem();
		if ((top instanceof YoBackStack.LocationItem)) {
			YoBackStack.LocationItem item = (YoBackStack.LocationItem)top;
			// When the top entry already shows the new root, the bottom entry is removed, not the
			// top one.
			if (item.locationId.equals(rootLocationId))
				this.backStack.removeBottomItem();
		}
	}
}
