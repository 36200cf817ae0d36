/*
 * Runs tasks against the Robolectric main looper's clock, which idle moves forward to fire their
 * timers. ManualTask never finishes unless the test finishes it, so every outcome here comes from
 * the wrapping tasks' own timers or an explicit fail. The finished list records the order in which
 * each tracked task's onFinishCallback runs.
 */
package app.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import app.core.task.TimeoutTask;
import rs.lib.core.RsError;
import rs.lib.mp.task.Task2;
import rs.lib.mp.task.TaskGroup;
import rs.lib.mp.time.TimerTest;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TaskChainTest {
    private final List<String> finished = new ArrayList<>();

    /** A task that only ends when the test ends it. */
    private static class ManualTask extends Task2 {
        @Override
        protected void doStart() {
        }

        void fail() {
            // The error id "error" is what the timeout test reads back through getError().getId().
            errorFinish(new RsError("error", "failed"));
        }
    }

    @Before
    public void setUp() {
        TimerTest.initSystem();
    }

    private void track(Task2 task, String name) {
        // This assignment replaces any callback the task already had.
        task.onFinishCallback = e -> finished.add(name);
    }

    private static void idle(long ms) {
        // idleFor moves the looper clock forward by ms and runs every delayed post that comes due
        // in that time.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void successiveChainFinishesInOrderOnTimers() {
        ManualTask slow = new ManualTask();
        ChainedTask chained = new ChainedTask(300, slow);
        track(chained, "chained");
        ManualTask stuck = new ManualTask();
        TimeoutTask timeout = new TimeoutTask(200, stuck);
        track(timeout, "timeout");
        TaskGroup group = new TaskGroup();
        group.add(chained, false, Task2.SUCCESSIVE);
        group.add(timeout, false, Task2.SUCCESSIVE);
        track(group, "group");

        group.start();
        // At 250 ms the 300 ms chained task is still waiting. SUCCESSIVE holds the timeout task
        // back, so stuck has not started.
        idle(250);
        assertTrue(slow.isRunning());
        assertFalse(stuck.isStarted());
        assertEquals(0, finished.size());

        // At 350 ms the 300 ms mark has passed. The chained task ends in success even though slow
        // never finished, and the group then starts the timeout task's target.
        idle(100);
        assertTrue(chained.finished);
        assertTrue(chained.isSuccess());
        assertTrue(stuck.isRunning());

        // The timeout task started at about 300 ms, so its 200 ms limit is passed by 650 ms. Even
        // so, the group is expected to end in success.
        idle(300);
        assertTrue(timeout.timedOut);
        assertEquals(List.of("chained", "timeout", "group"), finished);
        assertTrue(group.isSuccess());
    }

    @Test
    public void timeoutTaskEndsWithTheTargetWhenItIsFaster() {
        ManualTask target = new ManualTask();
        TimeoutTask timeout = new TimeoutTask(1000, target);
        timeout.start();
        assertTrue(target.isRunning());
        target.fail();
        // The target's error reaches the timeout task within 10 ms.
        idle(10);
        assertFalse(timeout.timedOut);
        assertEquals("error", timeout.getError().getId());
        // Running well past the 1000 ms limit does not change timedOut once the task has finished.
        idle(2000);
        assertFalse(timeout.timedOut);
    }
}
