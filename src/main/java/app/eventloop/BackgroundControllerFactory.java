/*
 * Singleton no-argument function that returns TimeUtils.localCalendar(); ThreadController hands it
 * to a lazy value, so the calendar is built only on first use.
 */
package app.eventloop;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import rs.lib.core.TimeUtils;
import rs.lib.mp.time.NativeCalendar;

final class BackgroundControllerFactory extends Lambda<NativeCalendar> implements Function0<NativeCalendar> {
    public static final BackgroundControllerFactory INSTANCE = new BackgroundControllerFactory();

    BackgroundControllerFactory() {
        super(0);
    }

    @Override
    public final NativeCalendar invoke() {
        return TimeUtils.localCalendar();
    }
}
