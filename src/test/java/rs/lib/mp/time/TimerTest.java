/*
 * Checks Timer and MainThreadDispatcher against the Robolectric main looper, whose clock only
 * moves when idle() advances it. initSystem is public and static so other tests can set up the
 * same logging and system context.
 */
package rs.lib.mp.time;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.core.SystemContext;
import app.eventloop.MainThreadDispatcher;
import kotlin.Unit;
import rs.lib.core.CrashReporter;
import rs.lib.core.ErrorLogger;
import rs.lib.mp.dispatch.ControllerRegistry;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TimerTest {
    /**
     * Each test gets a fresh instance, so the count starts at zero.
     */
    private int ticks;

    /** Logging goes through ErrorLogger, which needs a reporter; this one drops everything. */
    public static void initSystem() {
        // Every CrashReporter method here does nothing.
        ErrorLogger.initialize(new CrashReporter() {
            public void log(String s) {}
            public void setStringKey(String key, String value) {}
            public void setBooleanKey(String key, boolean value) {}
            public void setDoubleKey(String key, double value) {}
            public void setFloatKey(String key, float value) {}
            public void setIntKey(String key, int value) {}
            public void setLongKey(String key, long value) {}
            public void recordException(Throwable e) {}
        });
        SystemContext.init(RuntimeEnvironment.getApplication());
    }

    @Before
    public void setUp() {
        initSystem();
    }

    @Test
    public void systemContextStartsWithoutNativeLibrary() {
        assertFalse(SystemContext.libraryLoadFailed);
        // SystemContext's main-thread dispatcher becomes the current controller.
        assertSame(SystemContext.get().mainThreadDispatcher, ControllerRegistry.getCurrentController());
    }

    @Test
    public void ticksThroughMainLooperUntilRepeatLimit() {
        // A 1000 ms delay with 3 repeats: nothing happens at 999 ms, and 10 seconds give exactly 3
        // ticks.
        Timer timer = new Timer(1000L, 3);
        timer.getOnTick().add2(e -> ticks++);
        timer.start();
        idle(Duration.ofMillis(999));
        assertEquals(0, ticks);
        idle(Duration.ofSeconds(10));
        assertEquals(3, ticks);
        assertFalse(timer.isRunning());
    }

    @Test
    public void repeatLimitSetAfterConstructionStopsTheTimer() {
        Timer timer = new Timer(1000L);
        // The repeat limit is set after construction rather than in the constructor.
        timer.setRepeatCount(1);
        timer.getOnTick().add2(e -> ticks++);
        timer.start();
        idle(Duration.ofSeconds(10));
        assertEquals(1, ticks);
        assertFalse(timer.isRunning());
    }

    @Test
    public void stopCancelsThePendingTick() {
        Timer timer = new Timer(1000L);
        timer.getOnTick().add2(e -> ticks++);
        timer.start();
        // Ticks fall at 1000 and 2000 ms, so 2500 ms give 2.
        idle(Duration.ofMillis(2500));
        assertEquals(2, ticks);
        timer.stop();
        idle(Duration.ofSeconds(10));
        assertEquals(2, ticks);
    }

    @Test
    public void setDelayFromTickListenerKeepsOneTickChain() {
        Timer timer = new Timer(1000L);
        timer.getOnTick().add2(e -> {
            ticks++;
            // The first tick comes at 1000 ms and then every 500 ms up to 5000, so 1 + 8 = 9. A
            // second tick chain would give more.
            timer.setDelay(500L);
        });
        timer.start();
        idle(Duration.ofMillis(5000));
        assertEquals(9, ticks);
    }

    @Test
    public void runPendingFromAPostedLambdaRunsEachLambdaOnce() {
        MainThreadDispatcher dispatcher = SystemContext.get().mainThreadDispatcher;
        int[] runs = {0};
        dispatcher.postDeferred(() -> {
            // Calls runPending from inside a pending lambda, so the run is re-entrant; the second
            // lambda must still run only once.
            dispatcher.runPending();
            return Unit.INSTANCE;
        });
        dispatcher.postDeferred(() -> {
            runs[0]++;
            return Unit.INSTANCE;
        });
        dispatcher.runPending();
        idle(Duration.ofMillis(10));
        assertEquals(1, runs[0]);
    }

    private static void idle(Duration d) {
        // Advances the main looper's clock by d and runs what falls due.
        org.robolectric.Shadows.shadowOf(Looper.getMainLooper()).idleFor(d);
    }
}
