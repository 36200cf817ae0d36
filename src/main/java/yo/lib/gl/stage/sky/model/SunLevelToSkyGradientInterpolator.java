/*
 * Builds the sky gradient keyframes for GradientInterpolator at seven sun levels, from -15 up to
 * 25. Each level is paired with two to four colour stops whose positions run from 0 to 255. Frames
 * are added in ascending sun level, and stops gets a new list for every frame.
 */
package yo.lib.gl.stage.sky.model;

import java.util.ArrayList;

import app.core.KeyFrame;
import app.core.color.gradient.ColorStop;
import app.core.color.gradient.GradientInterpolator;

public final class SunLevelToSkyGradientInterpolator extends GradientInterpolator {
	
	public SunLevelToSkyGradientInterpolator() {
		super(createInput());
	}
	
	private static KeyFrame[] createInput() {
    	
    	ArrayList<KeyFrame> frames = new ArrayList<>();
		ArrayList<ColorStop> stops;
    	
    	stops = new ArrayList<ColorStop>();
    	// Each ColorStop takes a colour and then a position. Within a frame, positions never
    	// decrease, and some positions repeat with the same colour.
    	stops.add(new ColorStop(0x0a19, 0));
		stops.add(new ColorStop(0x1964, 255));
		stops.add(new ColorStop(0x1964, 255));
		frames.add(new KeyFrame(-15, stops));

    	stops = new ArrayList<ColorStop>();
    	stops.add(new ColorStop(0x0a19, 0));
		stops.add(new ColorStop(0x195f, 125));
		stops.add(new ColorStop(0x4b7d, 255));
		stops.add(new ColorStop(0x4b7d, 255));
		frames.add(new KeyFrame(-8, stops));

    	stops = new ArrayList<ColorStop>();
    	stops.add(new ColorStop(0x51423, 0));
		stops.add(new ColorStop(0xa2341, 84));
		stops.add(new ColorStop(0x19285e, 168));
		stops.add(new ColorStop(0x9b3737, 255));
		// The -6 frame is the only one with four distinct positions: 0, 84, 168 and 255.
		frames.add(new KeyFrame(-6, stops));

    	stops = new ArrayList<ColorStop>();
    	stops.add(new ColorStop(0x13764, 0));
		stops.add(new ColorStop(0x204664, 96));
		stops.add(new ColorStop(0x204664, 96));
		stops.add(new ColorStop(0xf9825f, 255));
		frames.add(new KeyFrame(-1, stops));

    	stops = new ArrayList<ColorStop>();
    	stops.add(new ColorStop(0x486e95, 0));
		stops.add(new ColorStop(0xf59363, 255));
		stops.add(new ColorStop(0xf59363, 255));
		frames.add(new KeyFrame(3, stops));

    	stops = new ArrayList<ColorStop>();
    	stops.add(new ColorStop(0x55ab4, 0));
		stops.add(new ColorStop(0x87c3c3, 255));
		frames.add(new KeyFrame(6, stops));

    	stops = new ArrayList<ColorStop>();
    	stops.add(new ColorStop(0x669cb, 0));
		stops.add(new ColorStop(0x90d8ff, 255));
		frames.add(new KeyFrame(25, stops));

    	// The sized array is filled in list order, so the result stays sorted by sun level.
    	return frames.toArray(new KeyFrame[frames.size()]);
    }

}
