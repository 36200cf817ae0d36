/*
 * Runs the radar client against a StandInServer on a free local port and records analytics events
 * as "name:action", so sign-in and tile loads can be checked. One test signs in, builds the frame
 * list from the server's capabilities, and loads the same tile at the first and last frames
 * through RequestManager, waiting on the main looper for both. The other tests cover a sign-in
 * with a null provider id and frame selection across a gap in the times.
 */
package radar.tile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import app.map.Credentials;
import app.map.foreca.ForecaSession;
import app.map.foreca.ForecaWebClient;
import app.tile.base.TileWithParams;
import app.tile.render.TileMath;
import okhttp3.OkHttpClient;
import rs.lib.core.Analytics2;
import rs.lib.core.AnalyticsService;
import rs.lib.mp.net.HttpClientHolder;
import rs.lib.mp.time.TimerTest;
import rs.weather.radar.foreca.model.CapabilitiesData;
import server.StandInServer;
import weather.radar.manager.RequestFactory;
import weather.radar.manager.RequestManager;

/**
 * The radar signs in to the tile server with the ids it was given, builds its frames from the
 * server's capabilities and loads each frame's tiles on the request threads.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RadarTilesTest {
    private StandInServer server;
    /**
     * The list is synchronized because events may arrive from the request threads.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() throws Exception {
        TimerTest.initSystem();
        // This service records only events, as "name:action"; screen and user-property calls do
        // nothing.
        Analytics2.initialize(new AnalyticsService() {
            public void trackScreen(Activity activity, String name) {}
            public void setUserProperty(String key, String value) {}
            public void trackEvent(String name, Map<String, String> params) {
                events.add(name + ":" + params.get("action"));
            }
        });
        HttpClientHolder.client = new OkHttpClient();
        // Port 0 lets the system pick a free port.
        server = StandInServer.start(0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void framesOverTimeLoadTheirTiles() {
        Credentials.INSTANCE.setCredentials(server.getRadarUrl(), "network", "provider");
        ForecaSession session = new ForecaSession(new ForecaWebClient(server.getRadarUrl()));
        CapabilitiesData caps = session.getCapabilities();
        assertNotNull(caps);

        List<TimeMoment> frames = FrameListBuilder.instance.getFrames(RadarType.FORECA_EU_RADAR, caps);
        // There must be more than six frames, with times strictly increasing and exactly one frame
        // marked isNow.
        assertTrue(frames.size() > 6);
        int now = 0;
        for (int i = 0; i < frames.size(); i++) {
            if (i > 0) assertTrue(frames.get(i - 1).getTime() < frames.get(i).getTime());
            if (frames.get(i).isNow) now++;
        }
        assertEquals(1, now);

        // Berlin's tile at zoom 5, at the first and the last frame.
        TileCoord berlin = TileMath.findTile(new app.map.geo.GeoPoint(52.5, 13.4),
                new app.map.geo.GeoRegion(new app.map.geo.GeoPoint(40, 0), new app.map.geo.GeoPoint(60, 30)), 5);
        assertNotNull(berlin);
        TimeMoment first = frames.get(0);
        TimeMoment last = frames.get(frames.size() - 1);
        RequestManager manager = new RequestManager();
        RequestFactory factory = new RequestFactory(session, false);
        List<TileWithParams> done = Collections.synchronizedList(new ArrayList<>());
        // The listener may be called on the request threads, which is why the list is
        // synchronized.
        manager.setListener(done::add);
        manager.submitRequest(factory.loadTile(new TileParams(berlin, first, first.getRadarType())));
        manager.submitRequest(factory.loadTile(new TileParams(berlin, last, last.getRadarType())));
        waitFor(() -> done.size() == 2);

        for (TileWithParams request : done) {
            assertTrue(request.isSuccess());
            // Each response must decode as an image 256 pixels wide.
            Bitmap bitmap = BitmapFactory.decodeByteArray(request.getData(), 0, request.getData().length);
            assertEquals(256, bitmap.getWidth());
        }
        assertTrue(events.contains("radar_foreca:auth"));
        assertTrue(events.contains("radar_foreca:tile"));
    }

    @Test
    public void withoutTheHiddenIdsThereIsNoSignIn() {
        // With a null provider id, getCapabilities returns null and no "caps" event is recorded.
        Credentials.INSTANCE.setCredentials(server.getRadarUrl(), "network", null);
        ForecaSession session = new ForecaSession(new ForecaWebClient(server.getRadarUrl()));
        assertNull(session.getCapabilities());
        assertTrue(!events.contains("radar_foreca:caps"));
    }

    @Test
    public void aForecastGapOfMoreThanThreeHoursAddsNoFrameTwice() {
        // Hourly from 00:00 to 12:00, then a five-hour gap to 17:00.
        List<String> times = new ArrayList<>();
        // That is 13 hourly times from 00 to 12, plus 17:00, for 14 in all. Exactly 14 strictly
        // increasing frames means nothing was repeated across the gap.
        for (int h = 0; h <= 12; h++) times.add(String.format("2024-05-01T%02d:00:00", h));
        times.add("2024-05-01T17:00:00");
        List<TimeMoment> frames = FrameListBuilder.selectFrames(RadarType.FORECA_PRECIP_FORECAST_15MIN,
                new rs.weather.radar.foreca.model.TimesData(times, 0));
        assertEquals(14, frames.size());
        for (int i = 1; i < frames.size(); i++) {
            assertTrue(frames.get(i - 1).getTime() < frames.get(i).getTime());
        }
    }

    /** Runs the main looper until the condition holds; the tiles load on other threads. */
    private static void waitFor(java.util.function.BooleanSupplier condition) {
        // The limit is 15 seconds of wall-clock time. Each pass runs the main looper and then
        // sleeps 10 ms so the request threads can make progress.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt is rethrown unchecked, which ends the wait.
                throw new RuntimeException(e);
            }
        }
    }
}
