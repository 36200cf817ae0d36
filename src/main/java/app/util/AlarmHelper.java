package app.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

public class AlarmHelper {
    public static void setAlarm(Context context, long when, PendingIntent intent) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // On API 23 and later, setExactAndAllowWhileIdle is used so the alarm fires during Doze
        // idle mode.
        if (Build.VERSION.SDK_INT >= 23) {
            // Set the alarm to start at the scheduled time
            int policy = AlarmManager.RTC_WAKEUP;
            // With setExactAndAllowWhileIdle() alarms are delivered even in Idle mode
            alarmManager.setExactAndAllowWhileIdle(policy, when, intent);
        } else if (DeviceUtils.isKitKatOrLater()) {
            // setExact avoids the inexact batching applied on KitKat and later.
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, when, intent);
        } else {
            // RTC_WAKEUP interprets when as wall-clock milliseconds and wakes the device.
            alarmManager.set(AlarmManager.RTC_WAKEUP, when, intent);
        }
    }
}
