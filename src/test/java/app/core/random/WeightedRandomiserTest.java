/*
 * Draws 4000 picks from the weights 0, 3 and 1, and checks that a zero weight is never picked and
 * that "often" gets close to its 3/4 share.
 */
package app.core.random;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import kotlin.Pair;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class WeightedRandomiserTest {

    @Test
    public void picksFollowTheWeights() {
        WeightedRandomiser<String> r = new WeightedRandomiser<>(new Pair<>(0f, "never"), new Pair<>(3f, "often"), new Pair<>(1f, "seldom"));
        Map<String, Integer> counts = new HashMap<>();
        for (int i = 0; i < 4000; i++) {
            counts.merge(r.pick(), 1, Integer::sum);
        }
        // merge counts only items that were picked, so a value never picked reads as null rather
        // than 0.
        assertEquals(null, counts.get("never"));
        int often = counts.get("often");
        // The expected count is 4000 × 3/4 = 3000, and the ±300 window allows for random spread.
        assertTrue("often=" + often, often > 2700 && often < 3300);
    }
}
