/*
 * Value type saying which of the four action mode menu entries (edit, props, share, delete) are
 * shown, with text, equality and hashing over all four flags.
 */
package yo.host.ui.landscape.actionmode2;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class ActionModeActions {
    public boolean delete;
    public boolean edit;
    public boolean props;
    public boolean share;

    public ActionModeActions(boolean edit, boolean props, boolean share, boolean delete) {
        this.edit = edit;
        this.props = props;
        this.share = share;
        this.delete = delete;
    }

    public String toString() {
        return "edit=" + this.edit + ", props=" + this.props + ", share=" + this.share + ", delete=" + this.delete;
    }

    // Default-argument constructor: each set bit in mask replaces the matching argument with its default.
    public ActionModeActions(boolean edit, boolean props, boolean share, boolean delete, int mask, DefaultConstructorMarker marker) {
        // Bits 1, 2 and 4 replace edit, props and share with false, and bit 8 replaces delete with
        // true; for example, mask 8 with all arguments true gives edit, props and share true and
        // delete true.
        this((mask & 1) != 0 ? false : edit, (mask & 2) != 0 ? false : props, (mask & 4) != 0 ? false : share, (mask & 8) != 0 ? true : delete);
    }

    public ActionModeActions() {
        // Mask 15 discards all four arguments, so the default is edit, props and share false and
        // delete true.
        this(false, false, false, false, 15, (DefaultConstructorMarker) null);
    }

    public boolean equals(Object other) {
        boolean result = true;
        if (this != other) {
            // Any object that is not an ActionModeActions, null included, is unequal, and two
            // instances are equal only when all four flags match.
            if (other instanceof ActionModeActions) {
                ActionModeActions actions = (ActionModeActions) other;
                if (this.edit != actions.edit || this.props != actions.props || this.share != actions.share || this.delete != actions.delete) {
                    result = false;
                }
            } else {
                result = false;
            }
        }

        return result;
    }

    public int hashCode() {
        int edit = this.edit ? 1 : 0;
        int props = this.props ? 1 : 0;
        int share = this.share ? 1 : 0;
        int delete = this.delete ? 1 : 0;

        // Each flag adds 0 or 1 in base 31, so edit and delete true with the rest false give
        // 1*29791 + 0 + 0 + 1 = 29792.
        return ((edit * 31 + props) * 31 + share) * 31 + delete;
    }
}
