package yo.alarm.lib.provider;

import android.net.Uri;

/**
 * Contract of the alarm clock content provider; the clock widget observes its alarm list to redraw
 * when alarms change.
 */
public final class AlarmsContract {
    public static final String AUTHORITY = "yo.app.alarms";

    public static final class Alarms {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/alarms");
    }
}
