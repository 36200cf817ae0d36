/*
 * Logs the App Center Distribute enabled flag when the asynchronous check finishes. INSTANCE is
 * the shared instance passed to thenAccept.
 */
package app.setup;

import com.microsoft.appcenter.utils.async.AppCenterConsumer;

import app.core.DebugLog;

final class DistributeListener<T> implements AppCenterConsumer<Boolean> {
    public static final DistributeListener INSTANCE = new DistributeListener();

    DistributeListener() {
    }

    @Override
    public final void accept(Boolean enabled) {
        StringBuilder sb = new StringBuilder();
        sb.append("Distribute enabled=");
        sb.append(enabled.booleanValue());
        DebugLog.logInfo(sb.toString());
    }
}
