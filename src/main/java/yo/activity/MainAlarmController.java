/*
 * Runs the ringing-alarm flow for the main fragment. It loads an alarm instance by id, then shows
 * a notification and the in-scene alarm prompt. It turns the prompt choice, a back press or
 * leaving the screen into snooze or dismiss broadcasts. alarmInstance is the shared state: it is
 * set when an alarm starts and cleared by the first snooze or dismiss, and callers check it so
 * that a later action does nothing. Prompt work is posted to the GL thread controller and activity
 * work runs on the UI thread. After a dismiss, a wake timer holds the alarm wake lock until the
 * user has been idle for the screen-off timeout.
 */
package yo.activity;

import android.content.Intent;
import android.provider.Settings;

import java.util.concurrent.TimeUnit;

import app.core.DebugLog;

import app.main.AppController;
import app.stage.screen.AlarmPromptController;

import rs.lib.core.ErrorLogger;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.time.Timer;
import rs.lib.util.CoreUtils;

import yo.alarm.AlarmNotification;
import yo.alarm.lib.AlarmService;
import yo.alarm.lib.AlarmStateManager;
import yo.alarm.lib.AlarmUtil;
import yo.alarm.lib.data.AlarmInstance;
import yo.host.YoHost;

public class MainAlarmController {
    private final MainFragment host;
    private AlarmNotification notification;

    private AlarmInstance alarmInstance;

    private Timer wakeTimer;

    /**
     * The listener removes itself on the first result, so each prompt.show() in handleAlarmStart
     * delivers one choice. The choice is read here, before switching to the UI thread, where all
     * activity calls are made.
     */
    private Listener<Event> alarmPromptListener = new Listener<Event>() {
        @Override
        public void onEvent(Event event) {
            DebugLog.logDebugFormatIfEnabled("MainAlarmController", "onAlarmPromptFinish", new Object[0]);
            AlarmPromptController prompt = getCore().getStageHolder().sceneView.getAlarmPromptController();
            prompt.resultSignal.remove(alarmPromptListener);
            int result = prompt.choice;
            getActivity().runOnUiThread(() -> {
                if (host.isDisposed()) {
                    return;
                }

                if (alarmInstance == null) {
                    // alarm already snoozed or dismissed
                    return;
                }
                // prompt result: 1 = snooze, 2 = dismiss
                if (result == 1) {
                    // Must run before finish(), as snoozeAlarm still reads the activity and
                    // alarmInstance.
                    snoozeAlarm();
                    getActivity().finish();
                }
                else if (result == 2) {
                    // A dismiss does not finish the activity. dismissAlarm starts the wake timer
                    // instead, so the alarm wake lock is kept until the user goes idle.
                    dismissAlarm();
                }
                });
        }
    };
    /**
     * A tick rechecks idle time instead of releasing the lock at once. The timer is stopped first,
     * and if the user was active during the wait, it is restarted for only the remaining time.
     */
    private Listener<Event> wakeTimerListener = new Listener<Event>() {
        @Override
        public void onEvent(Event event) {
            if (wakeTimer == null) {
                // already stopped
                return;
            }
            DebugLog.logDebug("MainAlarmController", "onWakeTimerTick::onEvent");
            stopWakeTimer();
            // When restoreFragment() is false, the wake lock is left as it is and no new timer
            // starts.
            if (!getActivity().restoreFragment()) {
                return;
            }
            long now = System.currentTimeMillis();
            long lastEventTime = host.getLastActivityTime();
            long tiltInterval = now - lastEventTime;
            // Example: with a 30000 ms timeout and the last activity 12000 ms ago, the timer
            // restarts for 18000 ms. At 30000 ms or more of idle time, the wake lock is released.
            if (tiltInterval >= wakeTimeoutMs) {
                getActivity().releaseAlarmWakeLock();
                return;
            }
            startWakeTimer(wakeTimeoutMs - tiltInterval);
        }
    };

    /**
     * Idle time in ms after which the wake timer releases the alarm wake lock. The constructor
     * overwrites this initial value.
     */
    private long wakeTimeoutMs = 10000L;

    public MainAlarmController(MainFragment host) {
        this.host = host;
        notification = new AlarmNotification(host.getActivity());
        wakeTimeoutMs = Settings.System.getLong(getActivity().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, -1L);

        // -1 is the default passed to getLong and is returned only when the setting is absent, so
        // the fallback is 60000 ms.
        if (wakeTimeoutMs == -1) {
            wakeTimeoutMs = TimeUnit.MINUTES.toMillis(1);
        }
    }

    private AppController getCore() {
        return host.getViewController();
    }

    private void snoozeAlarm()
    {
        DebugLog.logDebug("MainAlarmController", "snoozeAlarm()");
        notification.stop();
        if (getActivity().restoreFragment()) {
            getActivity().releaseAlarmWakeLock();
        }

        // The intent is built from alarmInstance before the field is cleared. The field is cleared
        // before the broadcast, so onStop, onBackPressed and the prompt listener already see the
        // alarm as handled.
        Intent snooze = AlarmStateManager.createStateChangeIntent(getActivity().getApplicationContext(), "SNOOZE_TAG", alarmInstance, 4);
        alarmInstance = null;
        getActivity().sendBroadcast(snooze);
    }

    /**
     * Does nothing when no timer is running. Otherwise it also detaches the tick listener, so a
     * stopped timer cannot call back.
     */
    private void stopWakeTimer()
    {
        if (wakeTimer != null) {
            DebugLog.logDebug("MainAlarmController", "stopWakeTimer");
            wakeTimer.stop();
            wakeTimer.getOnTick().remove(wakeTimerListener);
            wakeTimer = null;
        }
    }

    /**
     * Runs on the GL thread when posted from snoozeAndStop. It clears the choice only while the
     * host is alive and the prompt is active.
     */
    private void stopPrompt()
    {
        if (host.isDisposed()) return;
        AlarmPromptController prompt = getCore().getStageHolder().sceneView.getAlarmPromptController();
        if (prompt.isActive()) prompt.clearChoice();
    }

    private void dismissAlarm()
    {
        DebugLog.logDebug("MainAlarmController", "dismissAlarm()");
        notification.stop();
        // As in snoozeAlarm, the intent captures alarmInstance before the field is cleared.
        Intent dismiss = AlarmStateManager.createStateChangeIntent(getActivity().getApplicationContext(), "DISMISS_TAG", alarmInstance, 7);
        alarmInstance = null;
        getActivity().sendBroadcast(dismiss);
        // A dismiss does not release the wake lock directly. It starts the wake timer with the
        // full timeout, and the timer listener releases the lock once the user has been idle that
        // long.
        if (getActivity().restoreFragment()) {
            startWakeTimer(wakeTimeoutMs);
        }
    }

    private MainActivity getActivity()
    {
        return (MainActivity)host.getActivity();
    }

    public boolean isAlarmRunning() {
        return AlarmService.isRunning();
    }

    /**
     * The wake lock is released even when no alarm is active. The snooze and the prompt clearing
     * run only while alarmInstance is set.
     */
    public void snoozeAndStop() {
        if (getActivity().restoreFragment()) {
            getActivity().releaseAlarmWakeLock();
        }

        if (alarmInstance != null) {
            snoozeAlarm();

            // The prompt belongs to the scene, so clearing it is posted to the GL thread instead
            // of running here.
            getCore().getThreadController().post(() -> {
                stopPrompt();
                });
        }
    }

    public void onPause()
    {
        stopWakeTimer();
    }

    /**
     * Any running timer is stopped first, so at most one timer and one listener subscription
     * exist.
     */
    private void startWakeTimer(long ms) {
        DebugLog.logDebugFormat("MainAlarmController", "startWakeTimer: %d sec", ms/1000);
        stopWakeTimer();
        wakeTimer = new Timer(ms, 1);
        wakeTimer.getOnTick().add(wakeTimerListener);
        wakeTimer.start();
    }

    public void dispose() {
        DebugLog.logDebugFormatIfEnabled("MainAlarmController", "dispose", new Object[0]);
        notification.stop();
        notification.dispose();
        stopWakeTimer();
    }

    /**
     * Throws IllegalStateException until YoHost has finished loading. An intent without an "_id"
     * extra is logged and ignored.
     */
    public void handleAlarmIntent(Intent intent) {
        if (!YoHost.getInstance().isLoadFinished()) {
            throw new IllegalStateException("HostModel is not loaded yet");
        }
        if (!intent.hasExtra("_id")) {
            DebugLog.logDebug("MainAlarmController", "handleAlarmIntent(), alarm intent has NO alarm instance id");
            return;
        }

        handleAlarmStart(intent.getLongExtra("_id", -1));
    }

    /**
     * Only the id is used. handleAlarmStart reloads the instance from the content resolver.
     */
    public void handleAlarmInstance(AlarmInstance instance) {
        if (!YoHost.getInstance().isLoadFinished()) {
            throw new IllegalStateException("HostModel is not loaded yet");
        }
        handleAlarmStart(instance.id);
    }
    private void handleAlarmStart(long alarmInstanceId) {

        // An id with no stored instance leaves alarmInstance null. In that case no notification or
        // prompt appears, and the snooze paths do nothing.
        this.alarmInstance = AlarmInstance.getInstance(getActivity().getContentResolver(), alarmInstanceId);
        DebugLog.logDebug("MainAlarmController", "handleAlarmStart(), myAlarmInstance=" + this.alarmInstance + ", alarmInstanceId=" + alarmInstanceId);
        if (alarmInstance == null) {
            return;
        }

        CoreUtils.assertNotNull(getCore().getThreadController(), "GL thread controller is null");
        // The notification is shown on the UI thread unless AlarmUtil says to skip it. The prompt
        // is shown either way.
        if (!AlarmUtil.shouldSkipNotification()) {
            getActivity().runOnUiThread(() -> notification.show(alarmInstance));
        }

        if (getCore().getThreadController() == null) {
            ErrorLogger.instance.logError(new IllegalStateException("GL thread controller is null"));
            return;
        }
        // The listener is added before show(), so it is in place when the prompt reports a result.
        getCore().getThreadController().post(() -> {
            if (host.isDisposed()) {
                return;
            }
            // show the alarm prompt
            AlarmPromptController prompt = getCore().getStageHolder().sceneView.getAlarmPromptController();
            prompt.resultSignal.add(alarmPromptListener);
            prompt.show();
        });
    }

    /**
     * Leaving the screen while an alarm rings snoozes it.
     */
    public void onStop() {
        if (alarmInstance != null) {
            snoozeAndStop();
        }
    }

    /**
     * Back while an alarm rings snoozes it instead of leaving.
     */
    public boolean onBackPressed() {
        if (alarmInstance == null) {
            return false;
        }
        snoozeAndStop();
        return true;
    }
}
