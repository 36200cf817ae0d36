/*
 * Holds the MainFragment it serves. start and onResume both ask the host model's subscription
 * status to refresh, and open starts the unlock screen from the fragment's activity. dispose drops
 * the fragment reference.
 */
package yo.activity;

import android.app.Activity;

import yo.host.YoHost;
import yo.host.ratedialog.PlayStoreHelper;

/**
 * Subscription offer of the free edition on the main screen: keeps the subscription status up to
 * date while the screen is shown and opens the unlock screen on request.
 */
public class SubscriptionController {
    private MainFragment fragment;

    public SubscriptionController(MainFragment fragment) {
        this.fragment = fragment;
    }

    public void start() {
        YoHost.getInstance().getModel().getSubscriptionStatus().updateActive();
    }

    /**
     * A purchase may have been made outside the app while the screen was hidden.
     */
    public void onResume() {
        YoHost.getInstance().getModel().getSubscriptionStatus().updateActive();
    }

    /**
     * Opens the unlock screen; source tells which part of the app asked for it.
     */
    public void open(int source) {
        Activity activity = fragment.getActivity();
        // A detached fragment has no activity; the request is then dropped.
        if (activity == null) {
            return;
        }
        PlayStoreHelper.openUnlock(activity, source);
    }

    public void dispose() {
        fragment = null;
    }
}
