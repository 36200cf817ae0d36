/*
 * Starts App Center with analytics, crash reporting and in-app distribution under the host product
 * key. It then turns distribution on and logs the enabled state once the check finishes.
 */
package app.setup;

import android.app.Activity;

import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.analytics.Analytics;
import com.microsoft.appcenter.crashes.Crashes;
import com.microsoft.appcenter.distribute.Distribute;

import yo.host.migration2.HostConfig;

public final class Telemetry {
    public final void init(Activity activity) {
        // AppCenter.start has to come before the Distribute calls so that the module is started
        // when they run.
        AppCenter.start(activity.getApplication(), HostConfig.getProductKey(), Analytics.class, Crashes.class, Distribute.class);
        Distribute.setEnabled(true);
        Distribute.isEnabled().thenAccept(DistributeListener.INSTANCE);
    }
}
