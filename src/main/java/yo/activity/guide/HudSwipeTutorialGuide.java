/*
 * Runs the HUD swipe tutorial step. launch hands the stored mode to the landscape's swipe
 * controller on the app thread, subscribes to its finished signal and starts it. When that signal
 * fires, the step finishes on the main thread unless it was cancelled or the activity is no longer
 * valid. Disposal stops and detaches the controller on the app thread and clears the static
 * instance, which the constructor uses to report a second live guide.
 */
package yo.activity.guide;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import app.core.DebugLog;
import app.core.SystemContext;
import app.main.AppController;

import rs.lib.mp.event.Listener;

public class HudSwipeTutorialGuide extends TutorialStepController {
    /**
     * Read only inside the posted launch block, so setMode must be called before that block runs
     * to have any effect.
     */
    private int mode = SwipeHudController.MODE_ANY;
    /**
     * Most recently constructed guide. A non-null value at construction is reported as an error,
     * but construction still proceeds.
     */
    private static HudSwipeTutorialGuide instance;
    private SwipeHudController swipeController;
    private Listener onSwipeStarted = new Listener() {
        @Override
        public void onEvent(Object e) {
            // The listener removes itself before posting, so a repeated finished dispatch does not
            // queue another finish.
            swipeController.finished.removeListener(this);
            SystemContext.getInstance().mainThreadDispatcher.post(() -> {
                // Checked on the main thread because cancellation or the activity state can change
                // between the dispatch and the posted block.
                if (cancelled) {
                    return null;
                }
                if (isActivityInvalid()) {
                    return null;
                }
                finish();
                return null;
            });
        }
    };

    public HudSwipeTutorialGuide(GuideHost controller) {
        super(controller);
        if (instance != null) {
            DebugLog.reportError("ourInstance is not null");
        }
        instance = this;
    }

    @Override
    protected void onDispose() {
        super.onDispose();
        AppController app = getApp();
        app.getThreadController().post(new Function0<Unit>() {
            @Override
            public Unit invoke() {
                // Null when dispose runs before the posted launch block, or when that block
                // returned early for an invalid activity.
                if (swipeController != null) {
                    swipeController.finished.removeListener(onSwipeStarted);
                    swipeController.stop();
                    swipeController = null;
                }
                return null;
            }
        });
        instance = null;
    }

    @Override
    protected void launch() {
        AppController app = getApp();
        app.getThreadController().post(() -> {
            if (isActivityInvalid()) {
                return;
            }
            swipeController = app.getLandscapeController().getHelpGuide();
            swipeController.setMode(mode);
            swipeController.finished.add(onSwipeStarted);
            swipeController.start();
        });
    }

    public void setMode(int value) {
        mode = value;
    }
}
