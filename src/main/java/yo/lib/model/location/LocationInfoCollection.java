/*
 * Process-wide registry held by a lazily created singleton: geti() builds it on first call, and
 * callers then look infos up, replace them or apply their pending changes through it. Every lookup
 * normalizes the id first, so "123" and "gn:123" reach the same entry. Map access is synchronized
 * on the instance, but the added and removed signals fire outside the lock, so a listener that
 * calls back into the collection does not run while the lock is held. When main-thread protection
 * is on, every public entry asserts that it runs on the main thread.
 */
package yo.lib.model.location;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import app.core.SystemContext;

import rs.lib.mp.event.Signal;

/**
 * Registry of every known LocationInfo, keyed by the normalized location id ("gn:123").
 */
public final class LocationInfoCollection {
    public static final Companion Companion = new Companion();
    private static LocationInfoCollection ourInstance;

    public final Signal<LocationInfo> onInfoAdded = new Signal<>();
    public final Signal<LocationInfo> onInfoRemoved = new Signal<>();

    private final Map<String, LocationInfo> myMap = new HashMap<>();
    private boolean myIsMainThreadProtectionEnabled;

    public static final class Companion {
        private Companion() {
        }

        /**
         * Forwards to the static accessor, so callers going through Companion get the same single
         * instance.
         */
        public LocationInfoCollection geti() {
            return LocationInfoCollection.geti();
        }
    }

    /**
     * Synchronized on the class, so two threads calling at the same first moment still create only
     * one instance.
     */
    public static synchronized LocationInfoCollection geti() {
        if (ourInstance == null) ourInstance = new LocationInfoCollection();
        return ourInstance;
    }

    private LocationInfoCollection() {
    }

    /**
     * Once enabled, the collection may only be touched from the main thread.
     */
    public void setMainThreadProtectionEnabled(boolean value) {
        myIsMainThreadProtectionEnabled = value;
    }

    private void checkThread() {
        // Does nothing until protection is enabled; after that the dispatcher asserts that the
        // caller is on the main thread.
        if (myIsMainThreadProtectionEnabled) SystemContext.getInstance().mainThreadDispatcher.assertThread();
    }

    /**
     * The info for the id in any spelling ("123" or "gn:123"), null when absent.
     */
    public synchronized LocationInfo get(String id) {
        // Unlike getOrNull, a null id is a caller error here and throws before the thread check.
        if (id == null) throw new IllegalArgumentException("id is null");
        checkThread();
        return myMap.get(LocationUtil.normalizeId(id));
    }

    public synchronized LocationInfo getOrNull(String id) {
        if (id == null) return null;
        checkThread();
        return myMap.get(LocationUtil.normalizeId(id));
    }

    /**
     * Adds the info, or replaces the info stored under its id; the replaced one is announced as
     * removed before the new one is announced as added.
     */
    public void put(LocationInfo info) {
        if (info == null) throw new IllegalArgumentException("info is null");
        checkThread();
        String id = LocationUtil.normalizeId(info.getId());
        LocationInfo old;
        synchronized (this) {
            // Only the map write holds the lock; the dispatches below run unlocked.
            old = myMap.put(id, info);
        }
        // Putting the very same instance again fires no signal; a different instance under the
        // same id gives removed(old) and then added(new).
        if (old == info) return;
        if (old != null) onInfoRemoved.dispatch(old);
        onInfoAdded.dispatch(info);
    }

    public synchronized Map<String, LocationInfo> getMap() {
        checkThread();
        // A snapshot copy wrapped read-only, so later put() calls do not change what the caller
        // holds and the caller cannot write into the registry.
        return Collections.unmodifiableMap(new HashMap<>(myMap));
    }

    public synchronized Set<String> cloneCollectedIds() {
        checkThread();
        return new HashSet<>(myMap.keySet());
    }

    /**
     * Applies the pending changes of every info, so each dispatches its own change.
     */
    public void apply() {
        checkThread();
        // Iterates a snapshot instead of myMap, so an info whose apply() leads to a put() cannot
        // break this loop with a concurrent modification.
        for (LocationInfo info : getMap().values()) {
            info.apply();
        }
    }

    @Override
    public synchronized String toString() {
        StringBuilder b = new StringBuilder();
        for (Map.Entry<String, LocationInfo> e : myMap.entrySet()) {
            b.append(e.getKey()).append("\n").append(e.getValue()).append("\n\n");
        }
        return b.toString();
    }
}
