/*
 * Checks the ongoing notification service from both sides of its option. With the option at its
 * default, the first test lets the host load and drains the services the application was asked to
 * start. It keeps the intent aimed at OngoingNotificationService, runs that intent through a real
 * service lifecycle and waits for notification id 30 to appear. The second test turns the option
 * off, writes the options out and expects the next stopped service to be that same service.
 */
package yo.host.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import yo.host.StandInSetting;
import yo.host.YoHost;
import yo.host.options.NotificationOptions;
import yo.lib.model.ModelTestEnv;
import yo.lib.model.repository.Options;

/**
 * The ongoing forecast notification: with its option on (the default) the loaded host starts the
 * service, which posts the notification; turned off, the host stops the service.
 */
@RunWith(RobolectricTestRunner.class)
public class OngoingNotificationServiceTest {
    @Rule
    public final StandInSetting standIn = new StandInSetting();

    @Test
    public void hostStartsTheServiceThatPostsTheNotification() {
        YoHost host = YoHost.geti();
        ModelTestEnv.waitFor(host::isLoadFinished);
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadowApp = shadowOf(app);
        Intent started = null;
        // The whole started-service queue is drained because other services may have been started
        // too; when several intents match, the last one wins.
        for (Intent intent; (intent = shadowApp.getNextStartedService()) != null; ) {
            if (OngoingNotificationService.class.getName().equals(intent.getComponent().getClassName())) started = intent;
        }
        assertNotNull(started);
        // Robolectric only records startService, so the service is created and handed the recorded
        // intent by hand, with startId 1 for a first start.
        Robolectric.buildService(OngoingNotificationService.class, started).create().startCommand(0, 1);
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // The notification is posted after onStartCommand returns, so the test polls until one
        // with id 30 exists.
        ModelTestEnv.waitFor(() -> shadowOf(manager).getNotification(30) != null);
    }

    @Test
    public void turningTheOptionOffStopsTheService() {
        YoHost host = YoHost.geti();
        ModelTestEnv.waitFor(host::isLoadFinished);
        NotificationOptions.setEnable(false);
        // The change is written out through apply() before the host gets 100 ms of idle time to
        // stop the service.
        Options.getWrite().apply();
        ModelTestEnv.idleFor(100);
        ShadowApplication shadowApp = shadowOf(RuntimeEnvironment.getApplication());
        Intent stopped = shadowApp.getNextStoppedService();
        assertNotNull(stopped);
        assertEquals(OngoingNotificationService.class.getName(), stopped.getComponent().getClassName());
    }
}
