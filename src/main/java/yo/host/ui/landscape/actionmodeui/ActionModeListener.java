/*
 * SelectionController implements these callbacks: onDestroyActionMode ends the selection, and the
 * four item clicks do nothing.
 */
package yo.host.ui.landscape.actionmodeui;

/**
 * Receives the clicks of the landscape action mode menu and its end.
 */
public interface ActionModeListener {
    void onDestroyActionMode();

    void onDeleteItemClick();

    void onShareItemClick();

    void onEditItemClick();

    void onOpenItemPropsClick();
}
