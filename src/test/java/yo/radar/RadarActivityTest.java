package yo.radar;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.SeekBar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import radar.tile.LocationCategory;
import yo.app.R;
import yo.host.StandInSetting;
import yo.host.YoHost;
import yo.lib.model.ModelTestEnv;
import yo.radar.view.RadarTimeControlBar;

/**
 * The radar opens on a location, as the main screen starts it, signs in to the tile server with
 * the ids it was given and lays the server's frames out on its timeline.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RadarActivityTest {
    @Rule
    public final StandInSetting standIn = new StandInSetting();

    @Test
    public void opensOnTheLocationAndLoadsTheFramesFromTheStandIn() {
        YoHost host = YoHost.geti();
        ModelTestEnv.waitFor(host::isLoadFinished);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RadarActivity.class)
                .putExtra("extra_lat", 52.52)
                .putExtra("extra_long", 13.40)
                .putExtra("extra_loc_cat", LocationCategory.EU.getCode())
                .putExtra("extra_api", 1)
                .putExtra("extra_base_url", standIn.server.getRadarUrl())
                .putExtra("extra_network_id", "network")
                .putExtra("extra_content_provider_id", "provider");
        RadarActivity activity = Robolectric.buildActivity(RadarActivity.class, intent).setup().get();

        RadarTimeControlBar bar = activity.findViewById(R.id.control_bar);
        SeekBar timeline = bar.getTimeLineSeekBar().getSeekBarWithLabel().getSeekBar();
        // the EU radar: a frame every five minutes over the last two hours
        ModelTestEnv.waitFor(() -> timeline.getMax() >= 24);
        assertTrue(timeline.getProgress() <= timeline.getMax());
    }
}
