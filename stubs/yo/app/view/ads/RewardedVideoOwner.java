// Stand-in for the app's ads (the ad network SDK and its controllers), which are absent here: no
// ad network is reachable, so no ad ever loads or shows; only the members the app calls.
package yo.app.view.ads;

import yo.activity.RewardedVideoCallbacks;

public final class RewardedVideoOwner {
    public RewardedVideoOwner(RewardedVideoCallbacks callbacks) {
    }

    public void dispose() {
    }

    /**
     * No ad network is reachable, so nothing is ever loading or loaded.
     */
    public boolean isLoading() {
        return false;
    }

    public boolean isLoaded() {
        return false;
    }

    public void load() {
    }
}
