/*
 * Drives Script's lifecycle through ScriptGroup and DelayScript: scripts run in turn, cancel
 * propagates, pausing works and a second start fails. Each LoggedDelay appends its start and its
 * end to a shared log, and the tests compare the whole ordered log.
 */
package app.core.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ScriptGroupTest {
    /**
     * JUnit creates a new instance for each test, so each test starts with an empty log.
     */
    private final List<String> log = new ArrayList<>();

    /** A delay that logs how it ends. */
    private class LoggedDelay extends DelayScript {
        private final String name;

        LoggedDelay(String name, long delay) {
            super(delay);
            this.name = name;
        }

        @Override
        protected void doStart() {
            log.add(name + " start");
            super.doStart();
        }

        @Override
        protected void doFinish() {
            // Script sets the cancelled flag before it calls doFinish, so this can tell a cancel
            // from a normal end.
            log.add(name + (isCancelled() ? " cancelled" : " done"));
        }
    }

    @Test
    public void groupRunsItsScriptsInTurnOnTicks() {
        ScriptGroup group = new ScriptGroup();
        group.add(new LoggedDelay("a", 100));
        group.add(new LoggedDelay("b", 50));
        group.onFinishCallback = s -> log.add("group " + (s.isComplete() ? "complete" : "cancelled"));

        group.start();
        // a needs 100 ms: after 60 ms it is still running. After 120 ms a ends and b starts, and b
        // ends only on the third tick.
        group.tick(60);
        assertEquals(List.of("a start"), log);
        group.tick(60);
        assertEquals(List.of("a start", "a done", "b start"), log);
        group.tick(60);
        assertEquals(List.of("a start", "a done", "b start", "b done", "group complete"), log);
        assertFalse(group.isRunning());
        assertTrue(group.isComplete());
    }

    @Test
    public void cancelStopsTheRunningScriptAndSkipsTheRest() {
        ScriptGroup group = new ScriptGroup();
        group.add(new LoggedDelay("a", 100));
        group.add(new LoggedDelay("b", 50));
        int[] finishEvents = {0};
        group.onFinishSignal.add(e -> finishEvents[0]++);

        group.start();
        group.cancel();
        // The group is no longer running, so this tick changes nothing and starts nothing.
        group.tick(500);

        assertEquals(List.of("a start", "a cancelled"), log);
        assertTrue(group.isCancelled());
        assertFalse(group.isComplete());
        // The finish signal fires exactly once for one cancel.
        assertEquals(1, finishEvents[0]);
    }

    /** A script that grazes, then walks on when the grazing ends, as a horse does. */
    private class Browse extends Script {
        @Override
        protected void doStart() {
            // Script's cancel marks itself as finishing before it cancels the sub-script, so this
            // callback is skipped and walk never starts.
            runSubScript(new LoggedDelay("graze", 100), s -> runSubScript(new LoggedDelay("walk", 100), null));
        }
    }

    @Test
    public void aCancelledScriptStartsNoNextSubScript() {
        Browse browse = new Browse();
        browse.start();
        browse.cancel();
        assertEquals(List.of("graze start", "graze cancelled"), log);
        assertFalse(browse.isRunning());
    }

    @Test
    public void pausedScriptIgnoresTicksUntilResumed() {
        ScriptGroup group = new ScriptGroup();
        group.add(new LoggedDelay("a", 100));
        group.start();
        group.setPlay(false);
        // A paused group ignores the tick, so 500 ms do not end the delay.
        group.tick(500);
        assertTrue(group.isRunning());

        group.setPlay(true);
        // A tick of exactly 100 ms completes a 100 ms delay.
        group.tick(100);
        assertTrue(group.isComplete());
    }

    @Test(expected = IllegalStateException.class)
    public void startingARunningScriptFails() {
        DelayScript delay = new DelayScript(100);
        delay.start();
        // Script.start throws on a script that is already running.
        delay.start();
    }
}
