/*
 * Shows, refreshes and ends an AppCompat support action mode so that it follows the
 * ActionModeState values passed to onActionModeStateChanged. A started state with no live mode
 * starts a new mode, whose menu is inflated when the mode is created. A started state with a live
 * mode invalidates it so the prepare step sets the visibility of edit, props, share and delete
 * again, and a stopped state finishes it. Menu clicks and the destruction of the mode go to an
 * optional ActionModeListener, which is read anew on each callback, so it can be set, replaced or
 * cleared at any time.
 */
package yo.host.ui.landscape.actionmodeui;

import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;

import kotlin.jvm.internal.Intrinsics;

import app.core.DebugLog;

import yo.app.R;

import yo.host.ui.landscape.actionmode2.ActionModeState;

public final class ActionModeController {
    private final AppCompatActivity activity;
    /**
     * Holds the live mode, stored when it is created and cleared by finishActionMode, and null
     * means no mode is known to be showing.
     */
    private ActionMode actionMode;
    /**
     * When this is null, callbacks only log and notify no one.
     */
    private ActionModeListener listener;

    public ActionModeController(AppCompatActivity activity) {
        Intrinsics.checkParameterIsNotNull(activity, "activity");
        this.activity = activity;
    }

    // Lets the action mode callback store the mode it was created with.
    public static final void setActionMode(ActionModeController controller, ActionMode mode) {
        controller.actionMode = mode;
    }

    /**
     * Finishes the live mode if there is one, and clearing the field afterward makes the next
     * started state create a new mode instead of invalidating an old one.
     */
    private final void finishActionMode() {
        ActionMode mode = this.actionMode;
        if (mode != null) {
            mode.finish();
        }

        this.actionMode = null;
    }

    public final ActionModeListener getListener() {
        return this.listener;
    }

    /**
     * The callback keeps the state object passed here and reads its actions each time the menu is
     * prepared.
     */
    private final void startActionMode(final ActionModeState actionModeState) {
        DebugLog.logDebug("ActionModeStateUiController", "startActionMode");
        // The mode returned by this call is not kept, since the field is filled in
        // onCreateActionMode instead.
        this.activity.startSupportActionMode(new ActionMode.Callback() {
            @Override
            public void onDestroyActionMode(ActionMode mode) {
                Intrinsics.checkParameterIsNotNull(mode, "mode");
                DebugLog.logDebug("ActionModeStateUiController", "onDestroyActionMode");
                // The listener is read when the event happens, not when the mode starts, so a
                // listener set later still gets the event.
                ActionModeListener listener = ActionModeController.this.getListener();
                if (listener != null) {
                    listener.onDestroyActionMode();
                }

            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                Intrinsics.checkParameterIsNotNull(mode, "mode");
                Intrinsics.checkParameterIsNotNull(menu, "menu");
                MenuItem editItem = menu.findItem(R.id.action_edit);
                MenuItem propsItem = menu.findItem(R.id.action_props);
                MenuItem shareItem = menu.findItem(R.id.action_share);
                MenuItem deleteItem = menu.findItem(R.id.action_delete);
                // The values from findItem are checked before use, so if the inflated menu lacks
                // any of the four ids, an exception is thrown here.
                Intrinsics.checkExpressionValueIsNotNull(deleteItem, "deleteItem");
                deleteItem.setVisible(actionModeState.actions.delete);
                Intrinsics.checkExpressionValueIsNotNull(editItem, "editItem");
                editItem.setVisible(actionModeState.actions.edit);
                Intrinsics.checkExpressionValueIsNotNull(propsItem, "propsItem");
                propsItem.setVisible(actionModeState.actions.props);
                Intrinsics.checkExpressionValueIsNotNull(shareItem, "shareItem");
                shareItem.setVisible(actionModeState.actions.share);
                // Returning false reports that the menu was not updated in this pass.
                return false;
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                Intrinsics.checkParameterIsNotNull(mode, "mode");
                Intrinsics.checkParameterIsNotNull(menu, "menu");
                // Adds the four action entries that onPrepareActionMode looks up by id.
                mode.getMenuInflater().inflate(R.menu.user_landsacpes_action_menu, menu);
                // Storing the mode here lets later state changes invalidate or finish it.
                ActionModeController.setActionMode(ActionModeController.this, mode);
                // Returning true lets the action mode go ahead and be created.
                return true;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem menuItem) {
                Intrinsics.checkParameterIsNotNull(mode, "mode");
                Intrinsics.checkParameterIsNotNull(menuItem, "menuItem");
                // Only a delete click returns true as handled, while share, edit and props notify
                // the listener and return false, and an unknown id does nothing and returns false.
                if (menuItem.getItemId() == R.id.action_delete) {
                    DebugLog.logDebug("ActionModeStateUiController", "onDeleteItemClick");
                    ActionModeListener listener = ActionModeController.this.getListener();
                    if (listener != null) {
                        listener.onDeleteItemClick();
                    }

                    return true;
                } else {
                    if (menuItem.getItemId() == R.id.action_share) {
                        DebugLog.logDebug("ActionModeStateUiController", "onShareItemClick");
                        ActionModeListener listener = ActionModeController.this.getListener();
                        if (listener != null) {
                            listener.onShareItemClick();
                        }
                    } else if (menuItem.getItemId() == R.id.action_edit) {
                        DebugLog.logDebug("ActionModeStateUiController", "onEditItemClick");
                        ActionModeListener listener = ActionModeController.this.getListener();
                        if (listener != null) {
                            listener.onEditItemClick();
                        }
                    } else if (menuItem.getItemId() == R.id.action_props) {
                        DebugLog.logDebug("ActionModeStateUiController", "onOpenItemPropsClick");
                        ActionModeListener listener = ActionModeController.this.getListener();
                        if (listener != null) {
                            listener.onOpenItemPropsClick();
                        }
                    }

                    return false;
                }
            }
        });
    }

    public final void clearListener() {
        // Clearing the listener leaves any live mode running, so later clicks and destruction are
        // only logged.
        this.listener = (ActionModeListener)null;
    }

    /**
     * Call this with each new state, and it picks one of three branches from started and from
     * whether a mode is live.
     */
    public final void onActionModeStateChanged(ActionModeState actionModeState) {
        Intrinsics.checkParameterIsNotNull(actionModeState, "actionModeState");
        ActionMode mode = this.actionMode;
        DebugLog.logDebugFormat("ActionModeStateUiController", "onActionModeStateChanged: myActionMode=%s, state changed to %s", new Object[]{mode, actionModeState});
        // For example, started=false finishes a live mode and does nothing when there is none,
        // started=true with no mode starts one, and started=true with a live mode invalidates it.
        if (!actionModeState.started) {
            this.finishActionMode();
        } else if (mode == null && actionModeState.started) {
            this.startActionMode(actionModeState);
        } else if (mode != null && actionModeState.started) {
            // Invalidating the mode runs onPrepareActionMode again, which reads the actions of the
            // state captured when the mode started.
            mode.invalidate();
        }

    }

    public final void setListener(ActionModeListener listener) {
        this.listener = listener;
    }
}
