/*
 * The fragment casts its unlock state to this type and, when visible, opens the premium unlock
 * dialog for landscapeId.
 */
package yo.host.ui.landscape.actionmode.model;

/**
 * The premium unlock dialog, shown for the locked landscape it names.
 */
public class UnlockDialogState extends DialogState {
    public final String landscapeId;

    public UnlockDialogState(boolean visible, String landscapeId) {
        super(visible);
        this.landscapeId = landscapeId;
    }
}
