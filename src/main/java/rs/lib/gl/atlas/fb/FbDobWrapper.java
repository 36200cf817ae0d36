/*
 * Wraps a node and looks up its top-level children by name, using a map that is built on the first
 * getChild or clear2 call.
 */
package rs.lib.gl.atlas.fb;

import java.util.HashMap;

import kotlin.Lazy;
import kotlin.LazyKt;

public final class FbDobWrapper {
    private final Lazy<HashMap<String, FbDob>> children$delegate;
    private FbDob dob;

    public FbDobWrapper(FbDob fbDob) {
        this.dob = fbDob;
        // top-level children (those without a parent), indexed by name
        this.children$delegate = LazyKt.lazy(() -> {
            HashMap<String, FbDob> map = new HashMap<>();
            int childCount = FbDobWrapper.this.getDob().childCount();
            for (int i = 0; i < childCount; i++) {
                FbDob child = FbDobWrapper.this.getDob().child(i);
                // A later child with the same name replaces an earlier one, and a child whose name
                // slot is absent is stored under the null key.
                if (child.parent() == null) {
                    String name = child.name();
                    map.put(name, child);
                }
            }
            return map;
        });
    }

    /**
     * Empties the cached map. Because the lazy value has already been computed, it is never
     * rebuilt, so getChild returns null for every name afterwards.
     */
    public final void clear2() {
        getChildren().clear();
    }

    public final FbDob getChild(String str) {
        return this.getChildren().get(str);
    }

    public final FbDob getDob() {
        return this.dob;
    }

    private final HashMap<String, FbDob> getChildren() {
        return this.children$delegate.getValue();
    }
}
