/*
 * Loads the americana landscape through the shared NativeLandscapesTest harness after moving the
 * moment to a chosen day, collects every Pumpkin in the display tree and taps each one just inside
 * the right edge of its measured art. The moment is applied before the landscape is selected, and
 * the stage is pumped before the tree is searched. Pumpkin hit testing is checked directly through
 * hitTest, with no motion events involved.
 */
package yo.lib.gl.stage.landscape;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.core.DisplayInfo;
import rs.lib.gl.display.DisplayUtil;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.display.Point2;
import rs.lib.time.Moment;
import yo.lib.gl.effects.halloween.Pumpkin;

/**
 * Americana at Halloween, loaded by its id as the app loads it: its pumpkins answer a tap anywhere
 * on their art.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HalloweenPumpkinsTest {
    /**
     * The harness is built with the landscape id; this class forwards setUp and tearDown to it.
     */
    private final NativeLandscapesTest stage = new NativeLandscapesTest("americana");

    @Before
    public void setUp() throws Exception {
        stage.setUp();
        // as the host reads the display at start-up
        DisplayInfo.init(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        stage.tearDown();
    }

    /**
     * A Pumpkin is collected without searching inside it; the search descends into other
     * containers only.
     */
    private static void findPumpkins(DisplayObjectContainer parent, List<Pumpkin> out) {
        for (DisplayObject child : parent.getChildren()) {
            if (child instanceof Pumpkin) out.add((Pumpkin) child);
            else if (child instanceof DisplayObjectContainer) findPumpkins((DisplayObjectContainer) child, out);
        }
    }

    @Test
    public void aTapAtTheEdgeOfAPumpkinsArtHitsIt() {
        Moment moment = stage.yoStage.getModel().momentModel.moment;
        // The day is given as epoch milliseconds at the start of that day in UTC.
        moment.setLocalDay(LocalDate.of(2025, 10, 31).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli());
        moment.apply();
        Landscape landscape = stage.select();
        stage.pump();
        List<Pumpkin> pumpkins = new ArrayList<>();
        findPumpkins(landscape, pumpkins);
        // Guards against the loop below passing with no pumpkins to check.
        assertFalse(pumpkins.isEmpty());
        for (Pumpkin pumpkin : pumpkins) {
            Point2 art = new Point2();
            // measureBounds writes into art; halving its x and stepping back half a pixel gives
            // the point tested, so an x of 40 taps at 19.5, with y at 0.
            DisplayUtil.measureBounds(pumpkin, art);
            // a tap at the right edge of its art, half a pixel in
            assertTrue(pumpkin.hitTest(art.getX() / 2 - 0.5f, 0));
        }
    }
}
