// Stand-in for the app's ads (the ad network SDK and its controllers), which are absent here: no
// ad network is reachable, so no ad ever loads or shows; only the members the app calls.
package yo.app.view.ads;

import android.view.View;

public final class NativeBannerViewController {
    public NativeBannerViewController(boolean personalizedAdsEnabled) {
    }

    /**
     * No native ad loads for the banner, so its view stays hidden.
     */
    public void bindView(String bannerAdId, View view) {
        view.setVisibility(View.GONE);
    }

    public void stop(String bannerAdId) {
    }
}
