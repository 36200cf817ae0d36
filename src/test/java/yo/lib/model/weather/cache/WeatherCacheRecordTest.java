/*
 * Checks how the weather cache records judge freshness from their last successful download time,
 * against a clock pinned with DateUtil.setFixedTime. Each test builds CurrentWeatherRecord or
 * ForecastWeatherRecord objects, sets download times as offsets from NOW, and asserts isUpdated,
 * isExpired and the next download time. setUp pins the clock before any record is made. tearDown
 * sets the fixed time to 0 and stops the ModelTestEnv, so one test's clock does not carry into the
 * next.
 */
package yo.lib.model.weather.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import rs.lib.mp.time.DateUtil;
import yo.lib.model.ModelTestEnv;

/**
 * When a cached record is up to date, when the next download is due, and when it is too old.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class WeatherCacheRecordTest {
    /**
     * The pinned clock for every test; all times below are millisecond offsets from it.
     */
    private static final long NOW = DateUtil.parseDateTime("2024-03-01T12:00:00Z");
    private ModelTestEnv env;

    @Before
    public void setUp() throws Exception {
        env = new ModelTestEnv();
        DateUtil.setFixedTime(NOW);
    }

    @After
    public void tearDown() {
        DateUtil.setFixedTime(0);
        env.stop();
    }

    @Test
    public void nextDownloadFollowsTheServersMaxAge() {
        CurrentWeatherRecord record = new CurrentWeatherRecord("gn:2640729", "current", null);
        // A record that never had a successful download is neither updated nor fresh.
        assertFalse(record.isUpdated());
        assertTrue(record.isExpired());

        record.setSuccessfulDownloadTime(NOW - 10 * 60000L);
        record.expireAgeSec = 1800;
        // max age plus 65 s
        assertEquals(NOW - 10 * 60000L + 1865000L, record.getNextDownloadGmt());
        assertTrue(record.isUpdated());
        assertFalse(record.isExpired());

        // With a 300 s max age the next download is 600000 ms ago + 365000 ms, which is 235000 ms
        // before NOW, so the record is no longer updated.
        record.expireAgeSec = 300;
        assertFalse(record.isUpdated());
        // Without a max age the next download is 30 minutes later.
        record.expireAgeSec = -1;
        assertEquals(1800L, record.getNextDownloadIntervalSec());
    }

    @Test
    public void currentRecordsExpireAfterAnHourForecastsAfterEight() {
        CurrentWeatherRecord current = new CurrentWeatherRecord("gn:2640729", "current", null);
        ForecastWeatherRecord forecast = new ForecastWeatherRecord("gn:2640729", "forecast", null);
        // 61 minutes is just past the current record's hour, while 5 hours is inside the
        // forecast's eight; 9 hours then puts the forecast past it too.
        current.setSuccessfulDownloadTime(NOW - 61 * 60000L);
        forecast.setSuccessfulDownloadTime(NOW - 5 * 3600000L);
        assertTrue(current.isExpired());
        assertFalse(forecast.isExpired());
        forecast.setSuccessfulDownloadTime(NOW - 9 * 3600000L);
        assertTrue(forecast.isExpired());
    }

    @Test
    public void aDownloadTimeInTheFutureIsTakenAsNow() {
        CurrentWeatherRecord record = new CurrentWeatherRecord("gn:2640729", "current", null);
        // Set one hour ahead of the pinned clock; the read back is clamped to NOW.
        record.setDownloadTime(NOW + 3600000L);
        assertEquals(NOW, record.getDownloadTimeAsDate());
    }
}
