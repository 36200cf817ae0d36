/*
 * Wraps a ConcurrentHashMap as a cache that several threads can read and write at once, with each
 * method passing straight to the map. The map rejects null keys or values with a
 * NullPointerException. keys returns a live view of the map, not a copy.
 */
package rs.lib.mp.collection;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.jvm.internal.Intrinsics;

public final class ConcurrentCache<K, V> {
    private final ConcurrentHashMap<K, V> entries = new ConcurrentHashMap<>();

    public final void put(K k, V v) {
        this.entries.put(k, v);
    }

    public final void remove(K k) {
        this.entries.remove(k);
    }

    public final int size() {
        return this.entries.size();
    }

    public final V get(K k) {
        return this.entries.get(k);
    }

    public final Set<K> keys() {
        Set<K> keySet = this.entries.keySet();
        Intrinsics.checkExpressionValueIsNotNull(keySet, "map.keys");
        return keySet;
    }

    public final void clear() {
        this.entries.clear();
    }
}
