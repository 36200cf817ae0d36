/*
 * Base of the organizer's dialog states; subclasses add what the dialog shows.
 */
package yo.host.ui.landscape.actionmode.model;

/**
 * Whether a dialog of the landscape organizer is to be shown.
 */
public class DialogState {
    public final boolean visible;

    public DialogState(boolean visible) {
        this.visible = visible;
    }
}
