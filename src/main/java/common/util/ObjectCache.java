/*
 * A HashMap with no eviction: it grows until clear is called, capacity only sizes it at the start,
 * and get gives null for a missing key.
 */
package common.util;

import java.util.HashMap;

/**
 * Values by key; the owner decides when to clear it.
 */
public final class ObjectCache {
    private final HashMap<Object, Object> map;

    public ObjectCache(int capacity) {
        map = new HashMap<>(capacity);
    }

    public Object get(Object key) {
        return map.get(key);
    }

    public void put(Object key, Object value) {
        map.put(key, value);
    }

    public int size() {
        return map.size();
    }

    public void clear() {
        map.clear();
    }
}
