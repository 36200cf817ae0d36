/*
 * Offers the random landscape feature in a new-feature dialog. Accepting starts a GuideLaunchTask
 * for the "#random" landscape ID, and this step finishes only when the task signals it is done.
 * Cancelling finishes at once.
 */
package yo.activity.guide;

import rs.lib.core.Analytics2;
import rs.lib.mp.event.Listener;
import rs.lib.mp.locale.LocaleManager;

import yo.app.R;
import yo.host.options.OfferOptions;

public final class RandomLandscapeGuide extends NewFeatureDialog {
    public RandomLandscapeGuide(GuideHost host) {
        super(host);
        setTitle(LocaleManager.getString("Random landscape"));
        setSummary(LocaleManager.getString("New landscape every day"));
        setImageResId(R.drawable.new_york_no_ads);
    }

    @Override
    public void onOk() {
        GuideLaunchTask task = new GuideLaunchTask(contextProvider);
        task.immediate = true;
        task.title = LocaleManager.getString("Random landscape");
        task.landscapeId = "#random";
        task.hasNewItems = true;
        // Finishing waits for the launched task, not for the dialog.
        task.onFinishSignal.addOnce(new Listener<LandscapeGuideBase>() {
            @Override
            public void onEvent(LandscapeGuideBase u) {
                RandomLandscapeGuide.this.finish();
            }
        });
        task.start();
    }

    @Override
    protected void onCancelled() {
        finish();
    }

    @Override
    protected void onDismissed() {
        // Records the offer as seen and logs that it was offered.
        OfferOptions.setRandomLandscapeOfferSeen(true);
        Analytics2.trackEvent("new_random_landscape_offered", null);
    }
}
