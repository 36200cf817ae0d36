/*
 * Copies the server's landscape data into a temporary directory once per class and publishes its
 * path as the standin.appdata system property. The single test then drives the host's jobs in
 * three stages. First it runs them until the show_whats_new work succeeds. Next it adds a
 * landscape folder, idles past a day, and runs them until the landscape collection knows the new
 * photo landscape. Finally it opens MainActivity and waits for a notification on the landscapes
 * channel with the expected title. The copied directory is static state shared by the whole class
 * and is not deleted afterwards; only the property is cleared.
 */
package yo.notification;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static yo.lib.model.ModelTestEnv.idleFor;
import static yo.lib.model.ModelTestEnv.waitWithClock;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Stream;

import com.squareup.picasso.PicassoProvider;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import yo.activity.MainActivity;
import yo.host.HostJobs;
import yo.host.StandInSetting;
import yo.host.YoHost;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.lib.model.server.LandscapeServer;

/**
 * The landscape server gets a new landscape near the user's home: a day later the showcase job
 * finds it, and when the home's location info arrives with it the new-landscapes notification is
 * posted. The showcase check and WorkManager read the host's clock here (their packages
 * instrumented), which the test runs on by a day.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"yo.lib.model.landscape", "androidx.work"})
public class NewLandscapesNotificationTest {
    // Static because it is created in @BeforeClass; tests write new folders into it.
    private static Path appdata;
    @Rule
    public final StandInSetting standIn = new StandInSetting();

    @BeforeClass
    public static void copyServerData() throws IOException {
        appdata = Files.createTempDirectory("appdata");
        copy(Paths.get("stubs/server/appdata/landscape"), appdata.resolve("landscape"));
        // Set after the copy finishes, so anything reading the property finds complete data.
        System.setProperty("standin.appdata", appdata.toString());
    }

    @AfterClass
    public static void forgetServerData() {
        System.clearProperty("standin.appdata");
    }

    // Files.walk lists the source root first and every directory before its contents, so the
    // matching target directories exist before their files are copied. The root maps to the target
    // itself through an empty relative path. Files.copy without options throws if a target already
    // exists, so the target must be new.
    private static void copy(Path from, Path to) throws IOException {
        try (Stream<Path> files = Files.walk(from)) {
            for (Path f : (Iterable<Path>) files::iterator) Files.copy(f, to.resolve(from.relativize(f).toString()));
        }
    }

    // Only the first WorkInfo of the unique work is checked; an empty list counts as not
    // succeeded.
    private static boolean succeeded(Context context, String uniqueWork) {
        try {
            List<WorkInfo> infos = WorkManager.getInstance(context).getWorkInfosForUniqueWork(uniqueWork).get();
            return !infos.isEmpty() && infos.get(0).getState() == WorkInfo.State.SUCCEEDED;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    // Returns the first posted notification on the landscapes channel, or null.
    private static Notification newLandscapesNotification(NotificationManager manager) {
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            if ("landscapes".equals(n.getChannelId())) return n;
        }
        return null;
    }

    @Test
    public void landscapeAddedNearHomeIsNotified() throws IOException {
        waitWithClock(YoHost.geti()::isLoadFinished);
        // Registers Picasso's initializing provider under the app's authority before any activity
        // is built.
        Robolectric.setupContentProvider(PicassoProvider.class, "yo.app.com.squareup.picasso");
        Context context = RuntimeEnvironment.getApplication();
        // the showcase job that the host scheduled, and the new-landscapes check that it enqueues
        HostJobs jobs = new HostJobs();
        // This first pass only has to see the showcase work succeed once, before any landscape is
        // added.
        waitWithClock(() -> {
            jobs.runDue();
            return succeeded(context, "show_whats_new");
        });

        // the server gets a new landscape, windmill: photo landscape 4, taken in New York; a day
        // later the showcase job runs again and finds it
        copy(appdata.resolve("landscape/airport"), appdata.resolve("landscape/windmill"));
        // 25 hours is 90000000 ms, just over a day, so the daily job is due again.
        idleFor(25 * 3600 * 1000L);
        waitWithClock(() -> {
            jobs.runDue();
            // Stops as soon as the collection holds info for photo landscape 4.
            return LandscapeInfoCollection.geti().get(LandscapeServer.resolvePhotoLandscapeUrl("4")) != null;
        });

        // the user opens the app: the location info of the home, which lists the landscapes near
        // it, arrives and the new one is notified
        Robolectric.buildActivity(MainActivity.class).setup();
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        waitWithClock(() -> newLandscapesNotification(manager) != null);
        // The title starts with the home place's name.
        assertEquals("Oxford. New landscapes added", String.valueOf(newLandscapesNotification(manager).extras.getCharSequence(Notification.EXTRA_TITLE)));
    }
}
