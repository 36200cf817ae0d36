/*
 * Carries an action-mode menu choice as index, which the fragment sets and the action-mode
 * controller reads.
 */
package yo.host.ui.landscape.actionmode2;

/**
 * State of an item of the landscape organizer that an action mode works on: whether it is
 * selected, and while a choice is being changed, the offered labels and the picked index.
 */
public class ActionModeItem {
    public boolean selected;
    public boolean changing;
    public boolean keepChanging;
    public int index;
    public CharSequence[] labels;

    public ActionModeItem() {
    }

    /**
     * Builds an item that starts out selected or not.
     */
    public ActionModeItem(boolean selected) {
        this.selected = selected;
    }
}
