/*
 * Holds a signal and a flag shared through the host. AlarmStateManager reads backgroundMode when
 * an alarm fires, then either dispatches onAlarmStarted or starts the main activity.
 */
package yo.alarm;

import rs.lib.mp.event.Signal;

import yo.alarm.lib.data.AlarmInstance;

/**
 * Link between the alarm clock and the main screen: the alarm clock dispatches onAlarmStarted when
 * an alarm rings, and the main screen tells it through backgroundMode whether it is in front to
 * show the alarm itself.
 */
public class AlarmHelper {
    public final Signal<AlarmInstance> onAlarmStarted = new Signal<>();

    /**
     * True while the main screen is not started: a ringing alarm is then shown by the alarm
     * clock's own notification.
     */
    public boolean backgroundMode = true;
}
