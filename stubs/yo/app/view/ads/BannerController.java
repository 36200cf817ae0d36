// Stand-in for the app's ads (the ad network SDK and its controllers), which are absent here: no
// ad network is reachable, so no ad ever loads or shows; only the members the app calls.
package yo.app.view.ads;

import app.main.AppController;

public final class BannerController {
    public BannerController(AppController controller) {
    }

    /**
     * Would load the banner into the main screen: there is none to load.
     */
    public void start() {
    }

    public void dispose() {
    }
}
