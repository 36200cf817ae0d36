/*
 * Reaches the radar through the same path as a user. openRadar waits for the host, builds
 * MainActivity, waits for its MainFragment to be ready, opens the overflow menu popup, and clicks
 * the entry whose text is "item id=12". It then builds RadarActivity from the intent that the
 * click started. The tests read the timeline SeekBar inside RadarTimeControlBar and the list of
 * tiles the server's radar reports as served. Each tile path ends with a frame time after its last
 * slash, which times() collects.
 */
package yo.radar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static yo.lib.model.ModelTestEnv.waitWithClock;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import yo.activity.MainActivity;
import yo.activity.MainFragment;
import yo.app.R;
import yo.host.StandInSetting;
import yo.host.YoHost;
import yo.radar.view.RadarTimeControlBar;
import yo.radar.view.SeekBarWithLabel;

/**
 * The user opens the menu on the main screen and taps Radar: the radar signs in at the stand-in,
 * lays the stand-in's frames out on its timeline and loads the tiles of the map's view around the
 * home place; play steps through the frames and loads the tiles of each.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RadarActivityTest {
    @Rule
    public final StandInSetting standIn = new StandInSetting();

    @Test
    public void radarFromTheMenuShowsTheStandInsFramesAndLoadsTheirTiles() {
        RadarActivity activity = openRadar();
        RadarTimeControlBar bar = activity.findViewById(R.id.control_bar);
        SeekBar timeline = bar.getTimeLineSeekBar().getSeekBarWithLabel().getSeekBar();
        // A live list from the server that grows as tiles are requested, so each poll below sees
        // new entries.
        List<String> tiles = standIn.server.getRadar().getServedTiles();
        // the home place (Oxford) lies in tile 31, 21 at the map's zoom 6
        waitWithClock(() -> tiles.stream().anyMatch(tile -> tile.startsWith("6/31/21/")));
        // The SeekBar's max is the last frame index, so frames is max + 1, and at most 21 frames
        // are expected.
        int frames = timeline.getMax() + 1;
        assertTrue(frames > 1 && frames <= 21);
        // The progress the timeline rests on before play starts.
        int live = timeline.getProgress();

        activity.findViewById(R.id.top_button).performClick();
        // Play has started once the thumb leaves the starting frame.
        waitWithClock(() -> timeline.getProgress() != live);
        // Passes when the thumb is back on the starting frame and the served tiles cover exactly
        // as many distinct times as there are frames, which means every frame loaded its tiles.
        waitWithClock(() -> timeline.getProgress() == live && times(tiles).size() == frames);
    }

    @Test
    public void theTimelineShowsTheTimeLabelAboveItsThumb() {
        RadarActivity activity = openRadar();
        SeekBarWithLabel bar = ((RadarTimeControlBar) activity.findViewById(R.id.control_bar)).getTimeLineSeekBar().getSeekBarWithLabel();
        ViewGroup badges = bar.findViewById(R.id.badge_section);
        // Waits until the timeline has more than one position and exactly one badge child exists.
        waitWithClock(() -> bar.getSeekBar().getMax() > 0 && badges.getChildCount() == 1);

        TextView badge = (TextView) badges.getChildAt(0);
        assertEquals(View.VISIBLE, badges.getVisibility());
        assertEquals(View.VISIBLE, badge.getVisibility());
        // The badge shows the same label the bar computes for its current progress.
        assertEquals(bar.getLabelForProgress(), badge.getText().toString());
    }

    @Test
    public void tappingATimeUnderTheTimelineSeeksThere() {
        RadarActivity activity = openRadar();
        SeekBar timeline = ((RadarTimeControlBar) activity.findViewById(R.id.control_bar)).getTimeLineSeekBar().getSeekBarWithLabel().getSeekBar();
        ViewGroup times = activity.findViewById(R.id.time_line);
        // The time views under the timeline are found by their integer tag; tag 0 must exist
        // before it can be tapped.
        waitWithClock(() -> timeline.getMax() > 0 && times.findViewWithTag(0) != null);
        int live = timeline.getProgress();
        // Must be above 0 so a tap on an earlier time can move the thumb back.
        assertTrue(live > 0);

        // the first time under the timeline lies before the live frame
        times.findViewWithTag(0).performClick();
        waitWithClock(() -> timeline.getProgress() != live);
        assertTrue(timeline.getProgress() < live);
    }

    private RadarActivity openRadar() {
        waitWithClock(YoHost.geti()::isLoadFinished);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitWithClock(() -> main.getCurrentFragment() instanceof MainFragment);
        MainFragment fragment = (MainFragment) main.getCurrentFragment();
        waitWithClock(fragment::isAppReady);

        fragment.getOverflowMenuController().showMenu();
        PopupWindow popup = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = popup.getContentView().findViewById(R.id.overflow_menu_list);
        // Stays -1 if no entry matches; if several match, the last one is used.
        int radar = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (String.valueOf(list.getAdapter().getItem(i)).equals("item id=12")) radar = i;
        }
        list.performItemClick(null, radar, radar);
        // Takes the intent that the menu click started; the assertion requires it to target
        // RadarActivity.
        Intent opened = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(RadarActivity.class.getName(), opened.getComponent().getClassName());
        return Robolectric.buildActivity(RadarActivity.class, opened).setup().get();
    }

    /**
     * Keeps the text after the last slash of each tile path; for example, a/b/c/x gives x. The set
     * removes duplicates across tiles and zooms.
     */
    private static Set<String> times(List<String> tiles) {
        Set<String> times = new HashSet<>();
        for (String tile : tiles) times.add(tile.substring(tile.lastIndexOf('/') + 1));
        return times;
    }
}
