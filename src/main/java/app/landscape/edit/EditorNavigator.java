/*
 * BaseEraserFragment.FlowListener extends this interface, and this one extends EraserFlowListener,
 * so the host of an eraser screen offers all of these calls.
 */
package app.landscape.edit;

/**
 * The editor activity's steps, as the editor screens move through them: a screen goes to the
 * step that follows it (goToStep, showStep and navigateTo open the step's screen), or ends the
 * editor (onFinish, or finishWithCode to tell the caller how it ended).
 */
public interface EditorNavigator extends EraserFlowListener {
    void goToStep(int step);

    void showStep(int step);

    void navigateTo(int step);

    void finishWithCode(int code);
}
