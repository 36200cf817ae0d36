/*
 * Sets up the process-wide state that the model code reads in a Robolectric test, starts a
 * StandInServer and points ServerConfig at its URL. It also offers helpers that drive the main
 * looper. The constructor's order matters: the weather manager is reset first so no earlier test's
 * instance survives, error logging and SystemContext are ready before anything can report or need
 * the application, and ServerConfig is initialized only once the server's URL is known. Tests make
 * one in setUp and call stop() in tearDown. Between those calls, waitFor, waitWithClock and readOn
 * poll a condition while running queued main looper work, because answers arrive from other
 * threads.
 */
package yo.lib.model;

import android.os.Looper;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import kotlin.UNINITIALIZED_VALUE;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import okhttp3.OkHttpClient;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import app.core.SystemContext;
import app.server.config.ServerConfig;
import rs.lib.core.CrashReporter;
import rs.lib.core.ErrorLogger;
import rs.lib.mp.dispatch.Controller;
import rs.lib.mp.locale.LocaleManager;
import rs.lib.mp.net.HttpClientHolder;
import server.StandInServer;
import yo.lib.model.weather.WeatherManager;

/**
 * Starts what the host starts before the model runs, with the servers pointed at the local
 * stand-in: system context, error log, HTTP client and ServerConfig.
 */
public final class ModelTestEnv {
    /**
     * Started in the constructor and stopped by stop(); tests read its URL, gazetteer and request
     * count, and can make it fail.
     */
    public final StandInServer server;

    public ModelTestEnv() throws IOException {
        newWeatherManager();
        // Every report method does nothing except recordException, which prints the stack trace so
        // errors appear in the test output.
        ErrorLogger.initialize(new CrashReporter() {
            public void log(String s) {}
            public void setStringKey(String key, String value) {}
            public void setBooleanKey(String key, boolean value) {}
            public void setDoubleKey(String key, double value) {}
            public void setFloatKey(String key, float value) {}
            public void setIntKey(String key, int value) {}
            public void setLongKey(String key, long value) {}
            public void recordException(Throwable e) {
                e.printStackTrace();
            }
        });
        SystemContext.init(RuntimeEnvironment.getApplication());
        LocaleManager.INSTANCE.setOurSystemLocale("en-US");
        LocaleManager.setLocale("en");
        HttpClientHolder.client = new OkHttpClient();
        // Started with port 0; the URL that ServerConfig and the label get is read from the
        // running server, so they always match the port it is on.
        server = StandInServer.start(0);
        ServerConfig config = ServerConfig.initialize(server.getUrl());
        config.version = 2;
        config.getExtraParams().put("client", "test");
        config.getExtraParams().put("cid", "1");
        config.label = server.getUrl();
    }

    /**
     * The next use of the weather manager makes a new one, as the first use in a new process does:
     * the JVM keeps the statics from test to test, and the previous test's cache records, load tasks
     * and request history would answer this test's requests, with its clock set earlier or later.
     */
    public static void newWeatherManager() {
        try {
            // The initializer calls WeatherManager's declared no-argument constructor reflectively
            // and wraps reflection failures, so it fits Function0.
            Constructor<WeatherManager> constructor = WeatherManager.class.getDeclaredConstructor();
            constructor.setAccessible(true);
            Function0<WeatherManager> initializer = () -> {
                try {
                    return constructor.newInstance();
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            };
            // instance$delegate is the static field holding the Kotlin lazy behind
            // WeatherManager's instance. Resetting its _value to UNINITIALIZED_VALUE makes the
            // next read run the initializer again.
            Field delegate = WeatherManager.class.getDeclaredField("instance$delegate");
            delegate.setAccessible(true);
            Object lazy = delegate.get(null);
            // Both fields are written because Kotlin's synchronized lazy drops its initializer
            // after the first computation; resetting only _value would leave nothing to build the
            // new manager.
            for (String name : new String[] {"initializer", "_value"}) {
                Field field = lazy.getClass().getDeclaredField(name);
                field.setAccessible(true);
                field.set(lazy, name.equals("_value") ? UNINITIALIZED_VALUE.INSTANCE : initializer);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs what the test left posted on the main looper, so the next test starts with no stale
     * deferred work, then stops the server.
     */
    public void stop() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        server.stop();
    }

    /**
     * Runs the main looper until the condition holds; network answers arrive on other threads.
     */
    public static void waitFor(BooleanSupplier condition) {
        // The deadline is 15 s of wall-clock time. idle() runs only work that is already due and
        // doesn't move the looper clock, so delayed posts don't run here.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            try {
                // The short sleep gives the network threads time to post their answers between
                // idles.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // A last idle after the condition holds runs whatever the final answer posted.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idleFor(long ms) {
        // Advances only the looper clock by ms and runs every post that falls due in that span;
        // WeatherUpdaterRetryTest's pass() moves DateUtil alongside it.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Like waitFor, but the main looper's clock runs on, so delayed posts run too.
     */
    public static void waitWithClock(BooleanSupplier condition) {
        // Each round moves the looper clock 50 ms but sleeps about 10 ms of real time. The 30 s
        // deadline therefore allows at most about 3000 rounds, or roughly 150 s of looper time.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            idleFor(50);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Reads a value on the thread that owns it, such as the stage's thread.
     */
    @SuppressWarnings("unchecked")
    public static <T> T readOn(Controller thread, Supplier<T> read) {
        // The result is wrapped in an array so that a null value still fills the box and ends the
        // wait.
        AtomicReference<Object[]> box = new AtomicReference<>();
        thread.postDeferred(() -> {
            box.set(new Object[] {read.get()});
            return Unit.INSTANCE;
        });
        // waitWithClock rather than waitFor, so work on the looper that falls due only later on
        // its clock can run as well.
        waitWithClock(() -> box.get() != null);
        return (T) box.get()[0];
    }
}
