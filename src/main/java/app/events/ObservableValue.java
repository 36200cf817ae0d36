package app.events;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Signal that remembers the last value it dispatched.
 */
public final class ObservableValue<T> extends Signal<T> {
    private T value;

    public ObservableValue(T t) {
        // The constructor dispatches the initial value too, though no listener can be attached
        // yet.
        setValue(t);
    }

    /**
     * Assigning dispatches every time, even when the value is unchanged.
     */
    public final void setValue(T t) {
        this.value = t;
        dispatch(t);
    }

    public final T getValue() {
        return this.value;
    }

    // Kotlin default-argument constructor: bit 0 of the mask selects a null initial value
    public ObservableValue(Object obj, int i, DefaultConstructorMarker marker) {
        this((T) ((i & 1) != 0 ? null : obj));
    }
}
