/*
 * Checks tile rules with real bitmaps, since NATIVE graphics mode makes encoding, decoding and
 * pixel reads behave as on a device. quadrants gives a 256-pixel PNG with a known colour in each
 * quarter, so where scaled or stitched content ends up can be read from a single pixel. Other
 * tests cover the load-state tracker, which keeps its best state, and the mapping from timeline
 * positions in a RangeBucket to times between moments.
 */
package app.tile.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.util.List;

import app.map.core.range.RangeBucket;
import app.map.core.range.TimeRange;
import app.tile.render.TileRenderer;
import radar.tile.LoadState;
import radar.tile.LoadStateTracker;
import radar.tile.RadarType;
import radar.tile.TileParams;
import radar.tile.TimeMoment;
import rs.lib.mp.time.TimerTest;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TileRulesTest {
    private TimeMoment moment;

    @Before
    public void setUp() {
        TimerTest.initSystem();
        moment = new TimeMoment(1700000000000L, RadarType.FORECA_EU_RADAR, true);
    }

    private static byte[] quadrants() {
        // The colour by position is: top-left red, bottom-left green, top-right blue, bottom-right
        // white, with x < 128 meaning left and y < 128 meaning top.
        Bitmap bitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 256; y++) {
            for (int x = 0; x < 256; x++) {
                bitmap.setPixel(x, y, x < 128 ? (y < 128 ? Color.RED : Color.GREEN) : (y < 128 ? Color.BLUE : Color.WHITE));
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the four colours decode back exactly.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Test
    public void childTileIsTheMatchingQuarterOfItsParent() {
        TileParams parent = new TileParams(8, 5, 4, moment, RadarType.FORECA_EU_RADAR);
        // One zoom level deeper, (8, 5) splits into x 16..17 and y 10..11, four tiles in all. (17,
        // 11) is the lower-right one.
        List<TileParams> children = TileScaler.paramsAtZoom(parent, 5);
        assertEquals(4, children.size());
        TileParams lowerRight = new TileParams(17, 11, 5, moment, RadarType.FORECA_EU_RADAR);
        assertTrue(children.contains(lowerRight));
        // Going back to zoom 4 halves the coordinates: 17/2 = 8 and 11/2 = 5, which gives the
        // parent.
        assertEquals(parent, new TileScaler().parentParams(lowerRight, 4));

        // The lower-right child takes the parent's all-white quarter, scaled up to 256 pixels, so
        // the centre pixel (128, 128) is white.
        TileData scaled = new TileScaler().rescaleTile(lowerRight, new TileData(parent, quadrants()));
        Bitmap bitmap = BitmapFactory.decodeByteArray(scaled.data, 0, scaled.data.length);
        assertEquals(256, bitmap.getWidth());
        assertEquals(Color.WHITE, bitmap.getPixel(128, 128));
    }

    @Test
    public void stitchedTilesKeepTheirPlaces() {
        TileParams parent = new TileParams(0, 0, 0, moment, RadarType.FORECA_EU_RADAR);
        byte[] tile = quadrants();
        java.util.ArrayList<TileData> four = new java.util.ArrayList<>();
        for (TileParams child : TileScaler.paramsAtZoom(parent, 1)) four.add(new TileData(child, tile));
        byte[] stitched = TileRenderer.INSTANCE.stitchTiles(four);
        Bitmap bitmap = BitmapFactory.decodeByteArray(stitched, 0, stitched.length);
        // Each child is shrunk to a quarter: its red corner lands at the top left of its place.
        assertEquals(Color.RED, bitmap.getPixel(10, 10));
        // (138, 138) is 10 pixels into the place that starts at (128, 128), which is that child's
        // red corner.
        assertEquals(Color.RED, bitmap.getPixel(138, 138));
        // (250, 250) is 122 pixels into the last place. At half scale that maps to 244 in the
        // child, which is in its white quarter.
        assertEquals(Color.WHITE, bitmap.getPixel(250, 250));
    }

    @Test
    public void highResTileIsNeverDowngraded() {
        LoadStateTracker tracker = new LoadStateTracker();
        TileParams params = new TileParams(1, 2, 3, moment, RadarType.FORECA_EU_RADAR);
        // Once LOADED_HIGH_RES is set, the later LOADING and ERROR are expected to leave it
        // unchanged.
        tracker.setState(params, LoadState.LOADING);
        tracker.setState(params, LoadState.LOADED_HIGH_RES);
        tracker.setState(params, LoadState.LOADING);
        tracker.setState(params, LoadState.ERROR);
        assertEquals(LoadState.LOADED_HIGH_RES, tracker.getState(params));
    }

    @Test
    public void timelinePositionsMapToTimesBetweenMoments() {
        TimeRange range = new TimeRange();
        range.start = 0.5f;
        range.end = 1f;
        range.startMoment = moment;
        range.endMoment = new TimeMoment(moment.getTime() + 3600000L, RadarType.FORECA_EU_RADAR, false);
        RangeBucket bucket = new RangeBucket();
        bucket.add(range);
        // The range maps positions 0.5..1 to the hour between the two moments. Position 0.75 is
        // halfway, so the time is 1,800,000 ms after the start.
        assertEquals(moment.getTime() + 1800000L, bucket.getTimeAt(0.75f));
        // 0.25 lies in no range, which getTimeAt reports as -1.
        assertEquals(-1L, bucket.getTimeAt(0.25f));
        // The interval 0..0.4 ends before the range begins at 0.5.
        assertFalse(range.intersects(0f, 0.4f));
    }
}
