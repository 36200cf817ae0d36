/*
 * Checks PressurePart.findArrowAngle, which turns a pressure change rate into an arrow angle in
 * degrees, with -90 for no change.
 */
package yo.lib.gl.ui.inspector.phone;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PressurePartTest {
    @Test
    public void theArrowTiltsMoreTheFasterThePressureChanges() {
        // steady pressure points the arrow right (-90)
        assertEquals(-90f, PressurePart.findArrowAngle(0f), 0f);
        // A change of 0.2 still gives -90, so small rates leave the arrow level.
        assertEquals(-90f, PressurePart.findArrowAngle(0.2f), 0f);
        // rising tilts it up, falling tilts it down
        assertEquals(-115f, PressurePart.findArrowAngle(0.5f), 0f);
        assertEquals(-65f, PressurePart.findArrowAngle(-0.5f), 0f);
        // Rising from 0.5 to 0.8 moves the angle from -115 to -160, and falling to -1 gives -20,
        // so the tilt grows with the rate in both directions.
        assertEquals(-160f, PressurePart.findArrowAngle(0.8f), 0f);
        assertEquals(-20f, PressurePart.findArrowAngle(-1f), 0f);
    }
}
