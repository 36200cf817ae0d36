/*
 * Reads night mode from the current system configuration and forwards the egg hunt reward to
 * Advertising.
 */
package yo.host.migration2;

import android.content.res.Configuration;

import app.core.SystemContext;

/**
 * Preferences of the user that the screens read: the device's night (dark) mode and the egg hunt
 * reward.
 */
public class HostPrefs {
    private final Advertising advertising;

    public HostPrefs(Advertising advertising) {
        this.advertising = advertising;
    }

    public boolean isNightMode() {
        int uiMode = SystemContext.getInstance().getContext().getResources().getConfiguration().uiMode;
        // Example: a uiMode whose night bits equal UI_MODE_NIGHT_YES gives true; UI_MODE_NIGHT_NO
        // or UI_MODE_NIGHT_UNDEFINED give false.
        return (uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * All eggs found: the reward is a stretch without ads.
     */
    public void onEggHuntComplete() {
        advertising.grantReward();
    }
}
