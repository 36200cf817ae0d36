/*
 * Forwards an automatic-check alarm to the host's rain notifier when run.
 */
package yo.notification.rain;

import rs.lib.core.GlRunnable;

import yo.host.YoHost;

public final class CheckRunnable implements GlRunnable {
    /**
     * Package-private, so only classes in this package can create it.
     */
    CheckRunnable() {
    }

    @Override
    public void run() {
        YoHost.getInstance().getRainNotifier().onAutomaticCheckAlarm();
    }
}
