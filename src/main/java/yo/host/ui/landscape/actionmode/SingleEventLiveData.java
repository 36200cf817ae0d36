/*
 * A MutableLiveData that delivers each set value to each observer at most once. Every observe call
 * wraps the observer and records a pending flag for it, keyed by the observer's toString. setValue
 * raises all recorded flags before dispatching. The wrapper forwards a value only while its flag
 * is raised, then lowers the flag.
 */
package yo.host.ui.landscape.actionmode;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;
import androidx.lifecycle.MutableLiveData;

import java.util.HashMap;
import java.util.Map;

// Delivers each new value at most once to every observer
public final class SingleEventLiveData<T> extends MutableLiveData<T> {
    // observer key -> whether a value is still waiting to be delivered to it
    private final Map<String, Boolean> pendingObservers = new HashMap<>();

    static {
        new Companion();
    }

    public static final class Companion {
        private Companion() {
        }
    }

    @Override
    public void setValue(T t) {
        // The flags are raised before super.setValue dispatches, so the wrappers see them as
        // pending.
        for (String str : this.pendingObservers.keySet()) {
            this.pendingObservers.put(str, Boolean.valueOf(true));
        }
        super.setValue(t);
    }

    @Override
    public void observe(LifecycleOwner owner, final Observer<? super T> observer) {
        hasActiveObservers();
        // A new observer starts not pending, so a value already held when it registers is not
        // replayed to it.
        this.pendingObservers.put(observer.toString(), Boolean.valueOf(false));
        super.observe(owner, new Observer<T>() {
            @Override
            public final void onChanged(T value) {
                String key = observer.toString();
                Boolean pending = pendingObservers.get(key);
                // A key with no entry counts as not pending.
                if (pending != null ? pending.booleanValue() : false) {
                    pendingObservers.put(key, false);
                    observer.onChanged(value);
                }
            }
        });
    }
}
