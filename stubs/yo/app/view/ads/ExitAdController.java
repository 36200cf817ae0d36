// Stand-in for the app's ads (the ad network SDK and its controllers), which are absent here: no
// ad network is reachable, so no ad ever loads or shows; only the members the app calls.
package yo.app.view.ads;

import yo.activity.MainFragment;

public final class ExitAdController {
    private final MainFragment fragment;

    public ExitAdController(MainFragment fragment) {
        this.fragment = fragment;
    }

    public void start() {
    }

    /**
     * The exit dialog would show an ad before leaving; without one the app leaves at once.
     */
    public void openDialog() {
        fragment.getActivity().finish();
    }

    public void dispose() {
    }

    /**
     * No exit ad is ever loaded.
     */
    public Object getLoadedAd() {
        return null;
    }
}
