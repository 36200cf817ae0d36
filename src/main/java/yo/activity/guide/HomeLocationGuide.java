/*
 * launch cancels the step when the activity is not usable. Otherwise it subscribes once to the
 * search controller's closed signal before opening the search, so the close is not missed.
 */
package yo.activity.guide;

import yo.activity.MainFragment;

/**
 * First guide when no home location is set: the location search opens in home mode, and the
 * guide ends when the search closes.
 */
public class HomeLocationGuide extends TutorialStepController {
    public HomeLocationGuide(GuideHost host) {
        super(host);
    }

    @Override
    protected void launch() {
        MainFragment fragment = getActivityController();
        if (isActivityInvalid()) {
            cancel();
            return;
        }
        fragment.getSearchController().closed.addOnce(e -> {
            // The step may have ended some other way before the search closed; it is then not
            // finished twice.
            if (running) {
                finish();
            }
        });
        fragment.openSearch();
    }
}
