/*
 * Checks AnthropoUtil's age scales: the scale is 1 at 16 and above, about 0.75 at 8 and smaller
 * still at 4, and the head scale stays above the body scale at the same age.
 */
package yo.lib.gl.town.man;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Children are drawn smaller than the 16 year old figures, with heads that shrink much less than
 * their bodies.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AnthropoUtilTest {
    @Test
    public void childrenAreSmallerWithRelativelyLargerHeads() {
        AnthropoUtil util = AnthropoUtil.INSTANCE;
        assertEquals(1f, util.getInfantScaleForAge(16f), 0.001f);
        assertEquals(1f, util.getInfantScaleForAge(30f), 0.001f);
        float body = util.getInfantScaleForAge(8f);
        float head = util.getInfantHeadScaleForAge(8f);
        // With a tolerance of 0.02, any body scale from 0.73 to 0.77 passes.
        assertEquals(0.75f, body, 0.02f);
        assertTrue(head > body);
        // Below 16 the scale grows with age, so age 4 must give less than age 8.
        assertTrue(util.getInfantScaleForAge(4f) < body);
    }
}
