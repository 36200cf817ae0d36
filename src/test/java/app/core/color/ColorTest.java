/*
 * Checks the color helpers on packed 0xRRGGBB ints. It covers HSL round trips, blending and
 * shading, and reading and blending gradients.
 */
package app.core.color;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.core.KeyFrame;
import app.core.color.gradient.GradientInterpolator;
import app.core.color.gradient.GradientStop;
import app.core.color.gradient.GradientUtils;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ColorTest {

    @Test
    public void hslConversionRoundTrips() {
        HslColor hsl = new HslColor();
        // Black, white, the primaries, grey and two mid colors must come back exactly after RGB to
        // HSL to RGB, with one hsl object reused as the output.
        for (int rgb : new int[] {0x000000, 0xffffff, 0xff0000, 0x00ff00, 0x0000ff, 0x264167, 0xf59363, 0x808080}) {
            assertEquals(rgb, HslConverter.toRgb(HslConverter.toHsl(rgb, hsl)));
        }
        HslConverter.toHsl(0xff0000, hsl);
        assertEquals(0, hsl.getHue(), 0.001);
        assertEquals(1, hsl.getSaturation(), 0.001);
        assertEquals(0.5, hsl.getLightness(), 0.001);
        // Full lightness gives white whatever the hue and saturation.
        hsl.setLightness(1);
        assertEquals(0xffffff, HslConverter.toRgb(hsl));
    }

    @Test
    public void colourArithmetic() {
        assertEquals(0x808080, ColorUtils.blend(0x000000, 0xffffff, 0.5f));
        // Each channel is multiplied and divided by 255: 0xff·0x80/255 = 0x80, 0x80·0x80/255 = 64
        // = 0x40, and 0x40·0x80/255 = 32 = 0x20.
        assertEquals(0x804020, ColorUtils.multiply(0xff8040, 0x808080));
        assertEquals(0x80ffffff, ColorUtils.setAlpha(0xffffff, 0.5f));
        assertEquals(0x808080, ColorUtils.overlay(0x000000, 0x80ffffff));
        // Shade darkens by the fraction: 64 × 0.8 = 51.2, which becomes 51 = 0x33.
        assertEquals(0x333333, ColorUtils.shade(0x404040, 0.2f));
        assertEquals(1, ColorUtils.luminance(0xffffff), 0.001);
    }

    @Test
    public void gradientIsReadBetweenStopsAndNotPastTheLast() {
        List<GradientStop> gradient = new ArrayList<>();
        gradient.add(new GradientStop(0x000000, 0, 0));
        gradient.add(new GradientStop(0xffffff, 200, 1));

        // Position 100 is halfway between the stops at 0 and 200, so both the color and the stops'
        // third value come out at the midpoint.
        AlphaColor c = GradientUtils.getColorAt(gradient, 100, null);
        assertEquals(0x808080, c.color);
        assertEquals(0.5, c.alpha, 0.001);
        // Past the last stop the result is null, even when a result object is passed in.
        assertNull(GradientUtils.getColorAt(gradient, 201, c));
    }

    @Test
    public void gradientsWithDifferentStopsAreBlendedStopByStop() {
        ArrayList<GradientStop> g0 = new ArrayList<>();
        g0.add(new GradientStop(0x000000, 0));
        g0.add(new GradientStop(0x000000, 255));
        ArrayList<GradientStop> g1 = new ArrayList<>();
        g1.add(new GradientStop(0xffffff, 0));
        g1.add(new GradientStop(0x000000, 100));
        g1.add(new GradientStop(0xffffff, 255));
        GradientInterpolator interpolator = new GradientInterpolator(new KeyFrame[] {new KeyFrame(0, g0), new KeyFrame(10, g1)});

        // Frame 5 is halfway between the key frames. The result has as many stops as the longer
        // gradient, and g0's last stop pairs with both of g1's later stops. Stop 1 sits at (255 +
        // 100) / 2 = 177.5 and is black from black and black. Stop 2 is grey from black and white.
        ArrayList<GradientStop> g = interpolator.getCopy(5);
        assertEquals(3, g.size());
        assertEquals(0, g.get(0).position, 0);
        assertEquals(0x808080, g.get(0).color);
        assertEquals(177.5f, g.get(1).position, 0);
        assertEquals(0x000000, g.get(1).color);
        assertEquals(0x808080, g.get(2).color);

        // The copy is the caller's: changing it leaves the key frames alone.
        interpolator.getCopy(10).get(0).color = 0x123456;
        assertEquals(0xffffff, interpolator.getCopy(10).get(0).color);
    }
}
