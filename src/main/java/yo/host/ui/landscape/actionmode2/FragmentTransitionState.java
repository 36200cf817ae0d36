/*
 * Value type that names a fragment by an integer id together with its argument Bundle, and bases
 * equality, hashing and text on those two fields.
 */
package yo.host.ui.landscape.actionmode2;

import android.os.Bundle;

import kotlin.jvm.internal.Intrinsics;

public final class FragmentTransitionState {
    private Bundle args;
    private int fragmentId;

    public final Bundle getArgs() {
        return this.args;
    }

    public boolean equals(Object other) {
        if (this != other) {
            if (other instanceof FragmentTransitionState) {
                FragmentTransitionState state = (FragmentTransitionState) other;
                // Intrinsics.areEqual treats two null Bundles as equal and otherwise compares them
                // with equals, so matching ids alone are not enough.
                if (this.fragmentId == state.fragmentId && Intrinsics.areEqual(this.args, state.args)) {
                    return true;
                }
            }

            return false;
        } else {
            return true;
        }
    }

    public int hashCode() {
        // The hash is fragmentId * 31 plus the Bundle's hash, or plus 0 when args is null; for
        // example, id 5 with null args gives 155.
        int base = this.fragmentId * 31;
        Bundle args = this.args;
        int argsHash;
        if (args != null) {
            argsHash = args.hashCode();
        } else {
            argsHash = 0;
        }

        return base + argsHash;
    }

    public String toString() {
        return "FragmentTransitionState(id=" + this.fragmentId + ", args=" + this.args + ")";
    }
}
