/*
 * First step of showing a push message, run on the main thread: it waits for the host to load
 * before posting, then hands off to DeferredNotificationRunnable.
 */
package yo.host.service;

import com.google.firebase.messaging.RemoteMessage;

import rs.lib.mp.MpRunnable;

import yo.host.YoHost;

class ShowNotificationRunnable implements MpRunnable {

    final YoFirebaseMessagingService service;
    final RemoteMessage message;

    ShowNotificationRunnable(YoFirebaseMessagingService service, RemoteMessage message) {
        this.service = service;
        this.message = message;
    }

    @Override
    public void run() {
        // The notification is posted only when the load requester runs the deferred runnable.
        YoHost.getInstance().loadRequester.request(new DeferredNotificationRunnable(this));
    }

}
