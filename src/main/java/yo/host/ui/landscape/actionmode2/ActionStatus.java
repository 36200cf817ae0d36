/*
 * Visibility, an optional label and a highlight flag for a single action, with two shared static
 * instances for the plain visible and plain hidden cases.
 */
package yo.host.ui.landscape.actionmode2;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class ActionStatus {
    /**
     * Both shared instances are built once in the static block, and since they are public and
     * mutable, a change to either is seen by every user.
     */
    public static ActionStatus visibleStatus;
    public static ActionStatus hiddenStatus;
    public CharSequence label;
    public boolean visible;
    public boolean highlighted;

    public ActionStatus(boolean visible, String label) {
        this(visible);
        this.label = (CharSequence) label;
    }

    public ActionStatus(boolean visible, String label, boolean highlighted) {
        // Chains through the label constructor and then the visible one, so all three fields are
        // set.
        this(visible, label);
        this.highlighted = highlighted;
    }

    public ActionStatus(boolean visible) {
        // The first assignment is overwritten at once, so only the argument decides visible, while
        // label starts null and highlighted starts false.
        this.visible = true;
        this.visible = visible;
    }

    static {
        new Companion((DefaultConstructorMarker) null);
        visibleStatus = new ActionStatus(true);
        hiddenStatus = new ActionStatus(false);
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
