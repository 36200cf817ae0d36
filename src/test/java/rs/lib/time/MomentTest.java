/*
 * Checks that a new Moment reads the present, shifted by its zone: 2 hours adds 7,200,000 ms,
 * within a 5 s tolerance.
 */
package rs.lib.time;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import rs.lib.mp.time.DateUtil;

public class MomentTest {
    @Test
    public void liveMomentReadsThePresentLocalTime() {
        Moment moment = new Moment();
        moment.setTimeZone(2f);
        assertEquals(DateUtil.now() + 7200000L, moment.getLocalTime(), 5000L);
    }
}
