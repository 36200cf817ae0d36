package yo.host.ui.landscape.actionmode.model;

/**
 * Progress indicator of the landscape organizer: shown or not, with its message.
 */
public class ProgressState {
    public static final ProgressState NONE = new ProgressState(false, null);

    public final boolean visible;
    public final String text;

    public ProgressState(boolean visible, String text) {
        this.visible = visible;
        this.text = text;
    }
}
