/*
 * Reads the device's next alarm and turns it into a short weekday-and-time text. Before API 21 it
 * returns the system's own preformatted string. From API 21 it formats the AlarmManager trigger
 * time with a pattern that suits the locale.
 */
package yo.widget.clock.util;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.format.DateFormat;

import java.util.Locale;

/**
 * The next alarm clock of the device as the clock widgets show it, like "Tue 7:30".
 */
public class AlarmFormatter {

    /**
     * Null when no alarm is set.
     */
    public static String getAlarmText(Context context) {
        // Below API 21 the stored system setting is returned as is, so its format is whatever the
        // system wrote.
        if (Build.VERSION.SDK_INT < 21) {
            return Settings.System.getString(context.getContentResolver(), Settings.System.NEXT_ALARM_FORMATTED);
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // A missing AlarmManager is treated the same as no alarm.
        AlarmManager.AlarmClockInfo next = alarmManager == null ? null : alarmManager.getNextAlarmClock();
        if (next == null) return null;
        // The skeleton follows the user's 24-hour setting; getBestDateTimePattern then orders and
        // punctuates it for the default locale.
        String skeleton = DateFormat.is24HourFormat(context) ? "EEEHm" : "EEEhma";
        String pattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), skeleton);
        return DateFormat.format(pattern, next.getTriggerTime()).toString();
    }
}
