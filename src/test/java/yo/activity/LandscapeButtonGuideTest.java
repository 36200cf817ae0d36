/*
 * Drives the first-start flow end to end with touch events dispatched to the stage's surface view,
 * waiting on the clock between steps with waitWithClock. Stage state is only read through readOn
 * on the app's thread controller. The text checks walk the visible display tree for a Button2
 * whose label matches. swipe and tap work out positions from the scene root and from control
 * transforms on that thread, then dispatch motion events from the test thread.
 */
package yo.activity;

import static org.junit.Assert.assertFalse;
import static yo.lib.model.ModelTestEnv.idleFor;
import static yo.lib.model.ModelTestEnv.readOn;
import static yo.lib.model.ModelTestEnv.waitWithClock;

import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.main.AppController;
import app.stage.screen.StageScreen;
import rs.lib.gl.control.Button2;
import rs.lib.gl.control.HudAwareSkin;
import rs.lib.gl.control.UiControl;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.display.Point2;
import yo.host.StandInSetting;
import yo.host.ui.landscape.OrganizerSteps;
import yo.host.ui.location.organizer.LocationSearchPickTest;

/**
 * A new user's first start: Berlin picked in the location search, the swipe tutorial (two
 * swipes forward in time, then LIVE), the inspector tutorial (a tap on the temperature), and then
 * the landscape button guide: the button pulses, and a tap on it opens the landscape organizer.
 */
@RunWith(RobolectricTestRunner.class)
public class LandscapeButtonGuideTest {
    @Rule
    public final StandInSetting standIn = new StandInSetting();

    @Test
    public void landscapeButtonGuideFollowsTheTutorials() {
        OrganizerSteps steps = new OrganizerSteps();
        MainFragment fragment = steps.fragment;
        // The location search must be showing before the pick.
        waitWithClock(fragment.getSearchController()::isVisible);
        LocationSearchPickTest.pick(steps.activity, "Ber");
        AppController app = fragment.getApp();
        StageScreen screen = app.getStageHolder().sceneView;

        waitWithClock(() -> shows(app, "Swipe the screen to see weather changes over time"));
        swipe(app);
        waitWithClock(() -> shows(app, "And one more time"));
        swipe(app);
        waitWithClock(() -> shows(app, "Press the 'LIVE' button to return to current time"));
        // the LIVE button slides in to the middle of the screen
        Button2 live = screen.getLiveButtonController().getButton();
        // Waits until the button's center x is within 1 pixel of the scene root's center, so the
        // tap lands where the button has stopped.
        waitWithClock(() -> readOn(app.getThreadController(), () -> Math.abs(live.getX() + live.getWidth() / 2 - app.getStageHolder().getSceneRoot().getWidth() / 2f) < 1));
        tap(app, live);
        waitWithClock(() -> shows(app, "Tap the temperature to reveal weather information"));
        tap(app, screen.getInspectorFolderController().getTemperatureIndicator());
        // The tutorial is over once its text is no longer shown.
        waitWithClock(() -> !shows(app, "Tap the temperature to reveal weather information"));

        // the landscape button guide: after 5 s without touches the landscape button pulses
        Button2 button = readOn(app.getThreadController(), () -> screen.getHeaderController().getWeatherController().getView());
        // The default skin is expected to be a HudAwareSkin, and the cast fails otherwise.
        HudAwareSkin skin = (HudAwareSkin) button.getDefaultSkin();
        waitWithClock(() -> readOn(app.getThreadController(), skin::isHighlighting));
        tap(app, button);
        waitWithClock(() -> steps.organizer() != null);
        // The tap that opened the organizer has also ended the highlighting.
        assertFalse(readOn(app.getThreadController(), skin::isHighlighting));
    }

    /** Whether a visible button on the stage shows the text. */
    private static boolean shows(AppController app, String text) {
        return readOn(app.getThreadController(), () -> shows(app.getStageHolder().getSceneRoot(), text));
    }

    private static boolean shows(DisplayObject o, String text) {
        // Hidden subtrees are skipped, so a hidden button with matching text does not count.
        if (!o.isVisible()) return false;
        // Only a Button2 with a non-null label whose text equals the wanted text matches.
        if (o instanceof Button2 && ((Button2) o).getLabel() != null && text.equals(((Button2) o).getLabel().getText())) return true;
        if (!(o instanceof DisplayObjectContainer)) return false;
        // Depth-first over the children, returning on the first match.
        for (DisplayObject child : ((DisplayObjectContainer) o).getChildren()) {
            if (shows(child, text)) return true;
        }
        return false;
    }

    /** A finger drawn across the middle of the landscape, left to right: time moves forward. */
    private static void swipe(AppController app) {
        float[] size = readOn(app.getThreadController(), () -> new float[] {
                app.getStageHolder().getSceneRoot().getWidth(), app.getStageHolder().getSceneRoot().getHeight()});
        // The swipe runs along a line at 60% of the height.
        float y = size[1] * 0.6f;
        long t = SystemClock.uptimeMillis();
        // Starts at 10% of the width. Ten moves 30 ms apart advance 8% each, reaching 0.1 +
        // 0.08*10 = 90%, where the up event also lands.
        touch(app, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, size[0] * 0.1f, y, 0));
        for (int i = 1; i <= 10; i++) {
            idleFor(30);
            touch(app, MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, size[0] * (0.1f + 0.08f * i), y, 0));
        }
        // The finger rests 500 ms at 90% before lifting, and another second passes before the next
        // step.
        idleFor(500);
        touch(app, MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, size[0] * 0.9f, y, 0));
        idleFor(1000);
    }

    /** A tap on the stage's surface at the middle of the control. */
    private static void tap(AppController app, UiControl control) {
        float[] at = readOn(app.getThreadController(), () -> {
            // The control's center in its own coordinates, converted to stage coordinates, which
            // the touch events use.
            Point2 p = control.localToGlobal(new Point2(control.getWidth() / 2, control.getHeight() / 2));
            return new float[] {p.getX(), p.getY()};
        });
        long t = SystemClock.uptimeMillis();
        touch(app, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0], at[1], 0));
        // The up event comes 50 ms after down, at the same point.
        touch(app, MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, at[0], at[1], 0));
        idleFor(200);
    }

    private static void touch(AppController app, MotionEvent e) {
        // Events go to the surface view as the system would deliver them.
        app.getStageHolder().surfaceView.dispatchTouchEvent(e);
    }
}
