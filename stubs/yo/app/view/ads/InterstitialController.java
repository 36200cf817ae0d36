// Stand-in for the app's ads (the ad network SDK and its controllers), which are absent here: no
// ad network is reachable, so no ad ever loads or shows; only the members the app calls.
package yo.app.view.ads;

import app.main.AppController;

public final class InterstitialController {
    public InterstitialController(AppController controller, InterstitialOwner owner) {
    }

    public void start() {
    }

    /**
     * No interstitial is loaded, so there is nothing to show.
     */
    public void requestShow() {
    }

    /**
     * No interstitial is shown: the close callback runs at once.
     */
    public void showYoInterstitial(Runnable onClosed) {
        onClosed.run();
    }

    public void dispose() {
    }

    /**
     * No ad is ever loaded.
     */
    public Object getLoadedAd() {
        return null;
    }
}
