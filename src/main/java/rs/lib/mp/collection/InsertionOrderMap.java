package rs.lib.mp.collection;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

/**
 * A map that remembers the order keys were first added, so the oldest key can be taken out first.
 */
public class InsertionOrderMap {
    private Map<Object, Object> index = new LinkedHashMap<>();
    private List<Object> order = new ArrayList<>();

    public final List<Object> getOrder() {
        return this.order;
    }

    public final int size() {
        return this.order.size();
    }

    /**
     * The map must not be empty. This relies on order and index always holding the same keys.
     */
    public final Object removeOldest() {
        Object i = this.order.get(0);
        Object obj = this.index.get(i);
        this.index.remove(i);
        this.order.remove(0);
        return obj;
    }

    public final Object get(Object obj) {
        Intrinsics.checkParameterIsNotNull(obj, "key");
        return this.index.get(obj);
    }

    public void put(Object obj, Object obj2) {
        Intrinsics.checkParameterIsNotNull(obj, "key");
        Intrinsics.checkParameterIsNotNull(obj2, "value");
        // A key that is already present keeps its first value and its place. Putting it again is
        // ignored.
        if (!this.index.containsKey(obj)) {
            this.index.put(obj, obj2);
            this.order.add(obj);
        }
    }
}
