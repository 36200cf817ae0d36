// Stand-in for the app's ads (the ad network SDK and its controllers), which are absent here: no
// ad network is reachable, so no ad ever loads or shows; only the members the app calls.
package yo.app.view.ads;

import android.app.Activity;

import app.events.Signal;

import rs.lib.mp.event.Event;

public final class RewardedVideoWithFallbackController {
    public final Signal<Event> onFinish = new Signal<>();

    public RewardedVideoWithFallbackController(Activity activity, RewardedVideoOwner rewardedVideoOwner, InterstitialOwner interstitialOwner) {
    }

    /**
     * Neither a video nor the fallback interstitial can be shown, so the watch finishes without
     * success and no reward is granted.
     */
    public void show() {
        onFinish.dispatch(new FinishEvent(false));
    }

    public void dispose() {
        onFinish.removeAll();
    }

    public static final class FinishEvent extends Event {
        public final boolean success;

        public FinishEvent(boolean success) {
            super("finish");
            this.success = success;
        }
    }
}
