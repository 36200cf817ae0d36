/*
 * Pairs a started flag with the set of visible actions, and the action mode controller reads both
 * to decide whether to start, refresh or finish the action mode.
 */
package yo.host.ui.landscape.actionmode2;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class ActionModeState {
    public ActionModeActions actions;
    public boolean started;

    public ActionModeState(boolean started) {
        this.started = started;
        // Mask 15 gives the default actions, with only delete visible.
        this.actions = new ActionModeActions(false, false, false, false, 15, (DefaultConstructorMarker) null);
    }

    public String toString() {
        // With the default actions and started true, the text is "ActionModeState: started=true,
        // edit=false, props=false, share=false, delete=true".
        String text = String.format("ActionModeState: started=" + this.started + ", " + this.actions);
        Intrinsics.checkExpressionValueIsNotNull(text, "java.lang.String.format(\u2026rted=$started, $actions\")");
        return text;
    }
}
