/*
 * A last-in-first-out list of back-navigation entries, with the last list element as the top.
 * Pushing an entry equal to the top is ignored; popping removes the top and dispatches a PopEvent
 * carrying the entry now on top, or null once the stack is empty. Entries compare by key, and
 * location entries also by location id.
 */
package yo.activity;

import java.util.LinkedList;
import java.util.List;

import app.core.DebugLog;
import app.events.Signal;

import rs.lib.mp.event.Event;
import rs.lib.util.CoreUtils;

public class YoBackStack {
	private List<BackStackItem> items = new LinkedList();
	public Signal changeEvent;

	public YoBackStack() {
		this.changeEvent = new Signal();
	}

	public void putItem(BackStackItem item) {
		CoreUtils.clearPending();
		int itemCountBefore = this.items.size();
		DebugLog.logDebugFormat("YoBackStack", "putItem: %s", new Object[]{item});
		// Example: pushing location A twice in a row leaves a single A entry.
		if ((!this.items.isEmpty()) &&
				(this.items.get(this.items.size() - 1).equals(item))) {
			return;
		}
		this.items.add(item);
		DebugLog.logDebugFormat("YoBackStack", "putItem: items before %d, after %d", new Object[]{Integer.valueOf(itemCountBefore), Integer.valueOf(this.items.size())});
	}

	public BackStackItem peekItem() {
		return this.items.isEmpty() ? null : this.items.get(this.items.size() - 1);
	}

	public boolean isEmpty() {
		return this.items.isEmpty();
	}

	public boolean popItem() {
		CoreUtils.clearPending();
		DebugLog.logDebugFormat("YoBackStack", "popItem: count=%d", new Object[]{Integer.valueOf(this.items.size())});
		// An empty stack returns false and dispatches nothing.
		if (this.items.isEmpty()) {
			return false;
		}
		this.items.remove(this.items.size() - 1);

		BackStackItem item = null;
		if (!this.items.isEmpty()) {
			item = this.items.get(this.items.size() - 1);
		}
		PopEvent e = new PopEvent(item);
		this.changeEvent.dispatch(e);

		return true;
	}

	public void removeBottomItem() {
		DebugLog.logDebug("YoBackStack", "removeBottomItem");
		// LinkedList.remove(0) throws IndexOutOfBoundsException on an empty stack.
		this.items.remove(0);
	}

	/**
	 * Clearing dispatches no PopEvent.
	 */
	public void clear() {
		CoreUtils.clearPending();
		DebugLog.logDebug("YoBackStack", "clear");
		this.items.clear();
	}

	public static class BackStackItem {
		public String key;

		public BackStackItem(String key) {
			this.key = key;
		}

		public boolean equals(Object o) {
			if (o == null)
				return false;
			if (this == o)
				return true;
			BackStackItem that = (BackStackItem)o;

			return this.key.equals(that.key);
		}

		public String toString() {
			return this.key;
		}
	}

	public static class LocationItem extends YoBackStack.BackStackItem {
		public String locationId;

		public LocationItem(String locationId) {
			super("location");
			CoreUtils.assertNotNull(locationId, "locationId can't be null");
			this.locationId = locationId;
		}

		/**
		 * Example: two LocationItems for A are equal; LocationItems for A and B share the key
		 * "location" but differ.
		 */
		public boolean equals(Object o) {
			if (!super.equals(o)) {
				return false;
			}
			if (!(o instanceof LocationItem)) {
				return false;
			}
			LocationItem that = (LocationItem)o;

			return this.locationId.equals(that.locationId);
		}

		/**
		 * Gives text such as "location, location=A".
		 */
		public String toString() {
			return super.toString() + String.format(", location=%s", new Object[]{this.locationId});
		}
	}

	public static class PopEvent extends Event {
		public BackStackItem item;

		public PopEvent(BackStackItem item) {
			// Uses the shared change event type; only popItem dispatches on changeEvent, so its
			// listeners receive only pops.
			super(Event.Companion.getChange());
			this.item = item;
		}
	}
}
