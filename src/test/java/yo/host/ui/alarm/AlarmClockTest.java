/*
 * Drives the whole alarm clock flow through Robolectric. The main activity loads the app and
 * stage, the alarm list activity is opened from the overflow menu, and alarms are added through
 * its time picker and add button. ShadowAlarmManager then fires the scheduled pending intent by
 * hand. The stage has its own thread controller, so every read of the prompt goes through readOn,
 * and taps reach it as touch events on the surface view. The activity controllers are paused,
 * restarted and destroyed in the order Android follows when one screen covers another.
 */
package yo.host.ui.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static yo.lib.model.ModelTestEnv.idleFor;
import static yo.lib.model.ModelTestEnv.readOn;
import static yo.lib.model.ModelTestEnv.waitWithClock;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TimePicker;

import java.util.Calendar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import app.main.AppController;
import app.stage.screen.AlarmPromptController;
import rs.lib.gl.control.UiControl;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.display.Point2;
import yo.activity.MainActivity;
import yo.activity.MainFragment;
import yo.app.R;
import yo.host.StandInSetting;
import yo.host.YoHost;
import yo.host.options.AlarmStore;

/**
 * The user adds two alarms from the menu's Alarm clock and switches the second off. The first
 * rings on the landscape of the open main screen and is dismissed. The second is deleted; the
 * first, switched on again, rings while the alarm clock is in front: the main screen opens with
 * it, and it is snoozed for ten minutes. The second never rings.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmClockTest {
    @Rule
    public final StandInSetting standIn = new StandInSetting();

    @Test
    public void alarmRingsOnTheLandscapeIsDismissedAndSnoozed() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarmManager = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitWithClock(YoHost.geti()::isLoadFinished);
        // setup() takes the activity through create, start and resume, so its fragment can load.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        waitWithClock(() -> main.get().getCurrentFragment() instanceof MainFragment);
        MainFragment fragment = (MainFragment) main.get().getCurrentFragment();
        waitWithClock(fragment::isAppReady);
        AppController controller = fragment.getApp();
        AlarmPromptController prompt = controller.getStageHolder().sceneView.getAlarmPromptController();
        // taps reach the prompt once the start-up wait screen has faded out
        waitWithClock(() -> !readOn(controller.getThreadController(), () -> controller.getStageHolder().waitScreen.isVisible()));

        ActivityController<AlarmListActivity> alarms = openAlarmClock(main, fragment);
        // The list screen is reached by position: content, its root, then an inner group whose
        // children are the time picker (0), the add button (1) and the alarm list (2).
        ViewGroup screen = (ViewGroup) ((ViewGroup) alarms.get().findViewById(android.R.id.content)).getChildAt(0);
        screen = (ViewGroup) screen.getChildAt(0);
        TimePicker picker = (TimePicker) screen.getChildAt(0);
        Calendar at = Calendar.getInstance();
        long first = 0;
        // The two alarms are 2 and 3 minutes ahead, cut to whole minutes because the picker holds
        // only hours and minutes; first keeps the earlier one. At 10:41:37, for example, the
        // alarms are set for 10:43:00 and 10:44:00.
        for (int minutes : new int[] {2, 3}) {
            at.setTimeInMillis(System.currentTimeMillis() + minutes * 60000L);
            at.set(Calendar.SECOND, 0);
            at.set(Calendar.MILLISECOND, 0);
            first = first == 0 ? at.getTimeInMillis() : first;
            picker.setHour(at.get(Calendar.HOUR_OF_DAY));
            picker.setMinute(at.get(Calendar.MINUTE));
            screen.getChildAt(1).performClick();
        }
        LinearLayout list = (LinearLayout) screen.getChildAt(2);
        assertEquals(2, list.getChildCount());
        ((ViewGroup) list.getChildAt(1)).getChildAt(0).performClick();
        assertEquals(1, alarmManager.getScheduledAlarms().size());
        assertEquals(first, alarmManager.peekNextScheduledAlarm().triggerAtTime);

        // back on the main screen the first alarm rings on the landscape; the user dismisses it
        alarms.pause();
        main.restart().resume();
        alarms.stop().destroy();
        ring(alarmManager);
        waitWithClock(() -> readOn(controller.getThreadController(), prompt::isActive));
        // Ringing puts the main activity in alarm mode and posts exactly one notification
        // alongside the prompt.
        assertTrue(main.get().isAlarmMode());
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        // Button 1 is dismiss; afterwards the notification, the schedule and the stored alarm
        // instances must all be empty.
        touch(controller, prompt, 1);
        waitWithClock(() -> !readOn(controller.getThreadController(), prompt::isActive));
        idleFor(100);
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
        assertEquals(0, alarmManager.getScheduledAlarms().size());
        assertEquals(0, AlarmStore.loadAlarmInstances(false).length());

        // switched on again, it rings while the alarm clock is in front: the main screen opens
        alarms = openAlarmClock(main, fragment);
        list = (LinearLayout) ((ViewGroup) ((ViewGroup) ((ViewGroup) alarms.get().findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0)).getChildAt(2);
        ((ViewGroup) list.getChildAt(1)).getChildAt(1).performClick();
        assertEquals(1, list.getChildCount());
        assertEquals(1, AlarmStore.loadAlarms(false).length());
        Switch firstAlarm = (Switch) ((ViewGroup) list.getChildAt(0)).getChildAt(0);
        // The dismissed alarm stays switched off, so this click turns it back on and reschedules
        // it.
        assertFalse(firstAlarm.isChecked());
        firstAlarm.performClick();
        ring(alarmManager);
        // With the list in front, firing the alarm starts MainActivity with the alarm-triggered
        // action.
        Intent trigger = shadowOf(app).getNextStartedActivity();
        assertEquals("com.trigg.alarmclock.ACTION_ALARM_TRIGGERED", trigger.getAction());
        assertEquals(MainActivity.class.getName(), trigger.getComponent().getClassName());
        alarms.pause();
        // The trigger intent reaches the existing main activity through newIntent before that
        // activity comes back to the front.
        main.newIntent(trigger).restart().resume();
        alarms.stop().destroy();
        waitWithClock(() -> readOn(controller.getThreadController(), prompt::isActive));
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());

        // snooze: the app closes and the alarm rings again in ten minutes
        touch(controller, prompt, 0);
        waitWithClock(main.get()::isFinishing);
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
        assertEquals(1, alarmManager.getScheduledAlarms().size());
        // Snooze leaves one alarm scheduled, and its remaining time must fall in (9, 10] minutes;
        // the lower bound allows for time that passes between the snooze and this read.
        long snoozed = alarmManager.peekNextScheduledAlarm().triggerAtTime - System.currentTimeMillis();
        assertTrue(String.valueOf(snoozed), snoozed > 9 * 60000L && snoozed <= 10 * 60000L);
        main.pause().stop();
    }

    /**
     * Taps the overflow menu's alarm item, then builds AlarmListActivity from the intent the main
     * activity recorded. The main activity is paused before the list is set up and stopped after
     * it, as when a new screen covers it.
     */
    private static ActivityController<AlarmListActivity> openAlarmClock(ActivityController<MainActivity> main, MainFragment fragment) {
        fragment.getOverflowMenuController().showMenu();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.alarm).performClick();
        Intent opened = shadowOf(main.get()).getNextStartedActivity();
        main.pause();
        ActivityController<AlarmListActivity> alarms = Robolectric.buildActivity(AlarmListActivity.class, opened).setup();
        main.stop();
        return alarms;
    }

    /** The time of the one scheduled alarm has come: the host sends its pending intent. */
    private static void ring(ShadowAlarmManager alarmManager) {
        // Exactly one alarm must be pending, so an unexpected extra alarm fails here; idleFor then
        // lets the work posted by the fired intent run.
        assertEquals(1, alarmManager.getScheduledAlarms().size());
        alarmManager.fireAlarm(alarmManager.peekNextScheduledAlarm());
        idleFor(100);
    }

    /** A tap on the stage's surface at the prompt's button: 0 snooze, 1 dismiss. */
    private static void touch(AppController app, AlarmPromptController prompt, int button) {
        // readOn runs on the stage's thread controller and returns the button's centre, which
        // localToGlobal maps from the button's own coordinates to the stage's.
        float[] at = readOn(app.getThreadController(), () -> {
            UiControl b = (UiControl) ((DisplayObjectContainer) prompt.getView()).getChildAt(button);
            Point2 p = b.localToGlobal(new Point2(b.getWidth() / 2, b.getHeight() / 2));
            return new float[] {p.getX(), p.getY()};
        });
        long t = SystemClock.uptimeMillis();
        // A down event and then an up event 50 ms later at the same point make a tap; both share
        // the down time t.
        app.getStageHolder().surfaceView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0], at[1], 0));
        app.getStageHolder().surfaceView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, at[0], at[1], 0));
        // The 200 ms idle lets the stage handle the tap before the caller polls the prompt.
        idleFor(200);
    }
}
