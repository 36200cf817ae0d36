/*
 * Maps keys to values and keeps the order in which keys were first added, so removeOldest can drop
 * the earliest entry. The LinkedHashMap holds the values and the list holds the keys; put and
 * removeOldest update both together.
 */
package rs.lib.mp.collection;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

public class InsertionOrderMap {
    private Map<Object, Object> index = new LinkedHashMap<>();
    private List<Object> order = new ArrayList<>();

    public final List<Object> getOrder() {
        return this.order;
    }

    public final int size() {
        return this.order.size();
    }

    public final Object removeOldest() {
        // Throws IndexOutOfBoundsException when the map is empty.
        Object key = this.order.get(0);
        Object value = this.index.get(key);
        this.index.remove(key);
        this.order.remove(0);
        return value;
    }

    public final Object get(Object key) {
        Intrinsics.checkParameterIsNotNull(key, "key");
        return this.index.get(key);
    }

    public void put(Object key, Object value) {
        Intrinsics.checkParameterIsNotNull(key, "key");
        Intrinsics.checkParameterIsNotNull(value, "value");
        // A key that is already present keeps its first value and position, and the new value is
        // ignored.
        if (!this.index.containsKey(key)) {
            this.index.put(key, value);
            this.order.add(key);
        }
    }
}
