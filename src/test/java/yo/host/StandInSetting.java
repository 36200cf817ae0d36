/*
 * A JUnit rule for tests that run the app's Application. before starts a StandInServer, writes its
 * URL as debug.serverUrl into options.json in the files directory, and sets Debug2.useBetaServer.
 * after waits for the host's load, drives every tracked activity through pause, stop and destroy
 * in lifecycle order, and idles the main looper. It then resets the flag and stops the server.
 * Tests read the server's URL and data through the public server field.
 */
package yo.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Instrumentation;
import android.os.Looper;
import android.view.View;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitor;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ActivityReflector;

import rs.lib.core.Debug2;
import server.StandInServer;
import yo.lib.model.ModelTestEnv;

/**
 * For tests that run the manifest's Application: starts the stand-in server and points the app at
 * it through its server address setting, the stored debug.serverUrl option that the host reads
 * (with Debug2.useBetaServer) while it loads the options. After the test it lets the host's load
 * finish and ends the app as Android does: the activities still open are paused, stopped and
 * destroyed (their windows removed, so the GL threads end), and what the app posted meanwhile runs
 * before the next test's Application starts; then it stops the server.
 */
public final class StandInSetting extends ExternalResource {
    public StandInServer server;

    @Override
    protected void before() throws Exception {
        server = StandInServer.start(0);
        // Overwrites any existing options.json, so the file holds only this one option.
        File options = new File(RuntimeEnvironment.getApplication().getFilesDir(), "options.json");
        try (FileWriter writer = new FileWriter(options)) {
            writer.write(new JSONObject().put("debug", new JSONObject().put("serverUrl", server.getUrl())).toString());
        }
        Debug2.useBetaServer = true;
    }

    @Override
    protected void after() {
        // Teardown starts only once isLoadFinished holds, with the clock advancing while it waits.
        ModelTestEnv.waitWithClock(YoHost.geti()::isLoadFinished);
        Instrumentation host = InstrumentationRegistry.getInstrumentation();
        ActivityLifecycleMonitor monitor = ActivityLifecycleMonitorRegistry.getInstance();
        // Each stage's list is copied before the loop, because the lifecycle calls move activities
        // between stages while it runs.
        for (Activity activity : new ArrayList<>(monitor.getActivitiesInStage(Stage.RESUMED))) {
            host.callActivityOnPause(activity);
        }
        // Activities that are started, restarted or paused are stopped through
        // Activity.performStop, reached by reflection. This includes the ones just paused above.
        for (Stage stage : new Stage[] {Stage.STARTED, Stage.RESTARTED, Stage.PAUSED}) {
            for (Activity activity : new ArrayList<>(monitor.getActivitiesInStage(stage))) {
                reflector(ActivityReflector.class, activity).performStop(false, "stop");
            }
        }
        // Activities that are still created or are stopped are then destroyed. A decor view still
        // attached to a window is removed from the window manager at once.
        for (Stage stage : new Stage[] {Stage.CREATED, Stage.STOPPED}) {
            for (Activity activity : new ArrayList<>(monitor.getActivitiesInStage(stage))) {
                host.callActivityOnDestroy(activity);
                View window = activity.getWindow().peekDecorView();
                if (window != null && window.isAttachedToWindow()) activity.getWindowManager().removeViewImmediate(window);
            }
        }
        // Runs whatever the teardown posted to the main looper, before the flag is reset and the
        // server stops.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        Debug2.useBetaServer = false;
        server.stop();
    }
}
