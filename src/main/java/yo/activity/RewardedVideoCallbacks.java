/*
 * Adapts the app controller to a MainFragment. Permission requests are passed to the fragment,
 * setOrientation opens the subscription page with the given value, and a rewarded video owner is
 * created on demand and disposed with the controller.
 */
package yo.activity;

import app.main.AppController;
import app.main.PermissionCallback;

import yo.app.view.ads.RewardedVideoOwner;

public class RewardedVideoCallbacks extends AppController {

    private RewardedVideoOwner rewardedVideoOwner;

    public RewardedVideoCallbacks(MainFragment fragment) {
        super(fragment.getActivity(), "app");
        this.fragment = fragment;
    }

    @Override
    public void requestPermissions(String[] required, PermissionCallback callback) {
        ((MainFragment) fragment).requestPermissions(required, callback);
    }

    @Override
    public void setOrientation(int value) {
        ((MainFragment) fragment).openSubscriptionPage(value);
    }

    @Override
    protected void onDisposeHook() {
    }

    @Override
    public void dispose() {
        super.dispose();
        // The fragment reference is dropped after the base dispose runs, so later fragment calls
        // through this controller find null.
        fragment = null;
        if (this.rewardedVideoOwner != null) {
            this.rewardedVideoOwner.dispose();
            this.rewardedVideoOwner = null;
        }
    }

    public RewardedVideoOwner getRewardedVideoOwner() {
        // Created on first request and reused until dispose.
        if (this.rewardedVideoOwner == null) {
            this.rewardedVideoOwner = new RewardedVideoOwner(this);
        }
        return this.rewardedVideoOwner;
    }

    @Override
    public void requestStoragePermission(PermissionCallback callback) {
        ((MainFragment) fragment).requestStoragePermission(callback);
    }

}
