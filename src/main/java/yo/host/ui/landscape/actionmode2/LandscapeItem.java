/*
 * List entry for one landscape, adding a required landscape id that never changes to the selected
 * flag passed to ActionModeItem.
 */
package yo.host.ui.landscape.actionmode2;

import kotlin.jvm.internal.Intrinsics;

public final class LandscapeItem extends ActionModeItem {
    public final String landscapeId;

    public LandscapeItem(boolean selected, String landscapeId) {
        super(selected);
        // The superclass is built before this check runs, and a null id then throws, so no entry
        // is returned with a null id.
        Intrinsics.checkParameterIsNotNull(landscapeId, "landscapeId");
        this.landscapeId = landscapeId;
    }
}
