/*
 * Second step of showing a push message: runs once the host has loaded and asks the owning
 * messaging service to post the notification.
 */
package yo.host.service;

import rs.lib.mp.MpRunnable;

class DeferredNotificationRunnable implements MpRunnable {

    final ShowNotificationRunnable outer;

    DeferredNotificationRunnable(ShowNotificationRunnable outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        // The service and message come from the ShowNotificationRunnable that created this object.
        outer.service.postNotification(this.outer.message);
    }

}
