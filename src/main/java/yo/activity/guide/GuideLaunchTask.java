/*
 * Runs as a tutorial step. launch posts to the app's thread controller, where a GuideController is
 * built on the header's weather controller, given title and state, and shown. The guide's action
 * posts openOrganizer to the main thread, and its state change ends the step through
 * onGuideFinished. onDispose hides a guide still showing. The public fields are read when the
 * posted code runs, so they must be set before launch.
 */
package yo.activity.guide;

import android.os.Bundle;

import app.core.SystemContext;
import app.events.Signal;
import app.main.AppController;
import app.stage.screen.GuideController;
import app.stage.screen.GuideManager;

/**
 * Points the user at the landscape button with a tooltip. Tapping the button while the tooltip is
 * shown opens the landscape organizer at landscapeId; hiding the tooltip ends the guide without
 * it.
 */
public class GuideLaunchTask extends TutorialStepController {
    public String title;
    public String landscapeId;
    public boolean hasNewItems;
    /**
     * A guide the user may close; closing it counts as a cancel by the user.
     */
    public boolean cancelable;
    /**
     * Copied into the guide when it is built; later changes do not reach a guide already shown.
     */
    public int state = GuideController.STATE_PRESENT;
    public boolean cancelledByUser;
    /**
     * The same Signal object as the inherited finishedEvent, under another name.
     */
    public final Signal<LandscapeGuideBase> onFinishSignal = finishedEvent;

    private GuideController guide;

    public GuideLaunchTask(GuideHost host) {
        super(host);
    }

    @Override
    protected void launch() {
        AppController app = getApp();
        app.getThreadController().post(() -> {
            // The step may have been disposed or stopped before the posted code runs; no guide is
            // made then.
            if (disposing || !running) {
                return;
            }
            GuideManager manager = app.getStageHolder().sceneView.getHeaderController().getWeatherController();
            guide = new GuideController(manager, this::openOrganizer);
            guide.setText(title);
            guide.state = state;
            // Any state change ends the step, passing on the action.
            guide.onStateChange.add(e -> onGuideFinished(e.action));
            guide.show();
        });
    }

    private void openOrganizer() {
        // The activity may be gone by the time this runs on the main thread, so it is checked
        // first. The lambda returns null because the dispatcher's callback yields a value.
        SystemContext.getInstance().mainThreadDispatcher.post(() -> {
            if (isActivityInvalid()) {
                return null;
            }
            Bundle params = new Bundle();
            if (landscapeId != null) {
                params.putString("selectedLandscapeId", landscapeId);
            }
            params.putBoolean("hasNewItems", hasNewItems);
            getActivityController().getLandscapeOrganizerController().openLandscapeOrganizer(params, null);
            return null;
        });
    }

    private void onGuideFinished(int action) {
        // Cleared first so onDispose, which may follow the finish, does not hide the guide again.
        guide = null;
        // Only a cancelable guide records NEXT_DONE as a cancel by the user; any other case leaves
        // cancelledByUser as it was.
        if (action == GuideController.NEXT_DONE && cancelable) {
            cancelledByUser = true;
        }
        glFinish();
    }

    @Override
    protected void onDispose() {
        // The field is copied to a local and cleared before posting. The hide then acts on the
        // guide that was shown, and runs at most once.
        GuideController g = guide;
        if (g != null) {
            guide = null;
            getApp().getThreadController().post(() -> g.hide());
        }
    }
}
