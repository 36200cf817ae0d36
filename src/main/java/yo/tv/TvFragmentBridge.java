/*
 * Adapts a TvFragment to the AppController API under the name "tvApp" and passes general and
 * storage permission requests on to that fragment.
 */
package yo.tv;

import app.main.AppController;
import app.main.PermissionCallback;

import yo.host.ratedialog.PlayStoreHelper;

public class TvFragmentBridge extends AppController {

    public TvFragmentBridge(TvFragment activity) {
        super(activity.getActivity(), "tvApp");
        this.fragment = activity;
    }

    @Override
    protected void onDisposeHook() {
    }

    @Override
    public void setOrientation(int mode) {
        PlayStoreHelper.openStore(fragment.getActivity());
    }

    @Override
    public void requestPermissions(String[] permissions, PermissionCallback callback) {
        // The stored fragment is cast back to TvFragment, the type the constructor accepted.
        TvFragment tvFragment = (TvFragment) this.fragment;
        tvFragment.requestPermissions(permissions, callback);
    }

    @Override
    public void requestStoragePermission(PermissionCallback callback) {
        TvFragment tvFragment = (TvFragment) this.fragment;
        tvFragment.requestStoragePermission(callback);
    }
}
