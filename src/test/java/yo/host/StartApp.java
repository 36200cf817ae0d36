/*
 * Runs a start of the app under Robolectric on a 360x640 dp xhdpi screen with native graphics, and
 * saves a screenshot. It starts a StandInServer, stores its URL as debug.serverUrl and sets
 * useBetaServer, then steps the main looper until the host has loaded or time runs out, and prints
 * the load state. After that it builds the named activity, keeps stepping until the same deadline,
 * and draws the decor view into a PNG. Printing the log, resetting the flag and stopping the
 * server always happen in the finally block.
 */
package yo.host;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import app.server.config.ServerConfig;
import rs.lib.core.Debug2;
import server.StandInServer;

/**
 * The app's start (not a test; run it by name): the manifest's Application starts YoHost, the
 * stand-in server answers through the stored server address setting, then the screen given by
 * -Dstart.activity opens, the main looper runs for -Dstart.seconds and the window is saved to
 * -Dstart.png (MainActivity, 5 s, target/start.png by default). The log is printed at the end.
 * A screen that is not in the build yet is reported, and the start ends with the host loaded.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    private static final Looper MAIN = Looper.getMainLooper();

    @Test
    public void start() throws Exception {
        // Each value comes from a system property with a default; for example, -Dstart.seconds=10
        // gives a budget of 10 000 ms.
        String activityName = System.getProperty("start.activity", "yo.activity.MainActivity");
        long seconds = Long.parseLong(System.getProperty("start.seconds", "5"));
        File png = new File(System.getProperty("start.png", "target/start.png"));
        StandInServer server = StandInServer.start(0);
        try {
            // The server address setting as the debug menu stores it, read when the host loads
            // the options.
            File options = new File(RuntimeEnvironment.getApplication().getFilesDir(), "options.json");
            try (FileWriter writer = new FileWriter(options)) {
                writer.write(new JSONObject().put("debug", new JSONObject().put("serverUrl", server.getUrl())).toString());
            }
            Debug2.useBetaServer = true;
            YoHost host = YoHost.geti();
            // One deadline covers both loops. If the load takes 4 of 5 s, the activity runs for
            // about 1 s before the screenshot. If the deadline passes first, the activity still
            // opens and is captured immediately.
            long end = System.currentTimeMillis() + seconds * 1000;
            while (!host.isLoadFinished() && System.currentTimeMillis() < end) {
                step();
            }
            System.out.println("START host loaded=" + host.isLoadFinished() + ", error=" + host.startupError
                    + ", server=" + (host.isLoadFinished() ? ServerConfig.requireInstance().getServerUrl() : null));
            Class<? extends Activity> type = findActivity(activityName);
            if (type != null) {
                // setup drives the activity through create, start, postCreate, resume and visible.
                Activity activity = Robolectric.buildActivity(type).setup().get();
                while (System.currentTimeMillis() < end) {
                    step();
                }
                View decor = activity.getWindow().getDecorView();
                // The bitmap takes the decor view's current pixel size; a width or height of zero
                // makes createBitmap throw.
                Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
                decor.draw(new Canvas(bitmap));
                // getAbsoluteFile is needed because a bare name such as start.png would otherwise
                // have a null parent.
                png.getAbsoluteFile().getParentFile().mkdirs();
                try (FileOutputStream out = new FileOutputStream(png)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("START " + activityName + " saved to " + png.getAbsolutePath());
            }
        } finally {
            // Runs even when the start throws, so the log always shows what happened.
            for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
                System.out.println(item.tag + ": " + item.msg + (item.throwable != null ? " " + item.throwable : ""));
            }
            Debug2.useBetaServer = false;
            server.stop();
        }
    }

    private static Class<? extends Activity> findActivity(String name) {
        try {
            return Class.forName(name).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            // Returning null skips the screen, while the load report and the log are still
            // printed.
            System.out.println("START " + name + " is not in the build");
            return null;
        }
    }

    /**
     * Runs the main looper for 50 ms of its clock; answers of the stand-in arrive on other threads.
     */
    private static void step() throws InterruptedException {
        // idleFor advances the main looper's clock by 50 ms and runs what falls due. The 10 ms
        // real sleep gives replies on other threads time to post their results.
        Shadows.shadowOf(MAIN).idleFor(Duration.ofMillis(50));
        Thread.sleep(10);
    }
}
