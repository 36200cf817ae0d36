/*
 * Builds an air colour interpolator from the sky gradient table. It reads each altitude keyframe
 * of a fresh SunLevelToSkyGradientInterpolator and keys that altitude to the colour of the
 * gradient's last stop.
 */
package yo.lib.gl.stage.sky.model;

import java.util.ArrayList;

import app.core.Interpolator2;
import app.core.KeyFrame;
import app.core.color.ColorInterpolator;
import app.core.color.gradient.GradientStop;

public class SunLevelToAirColorInterpolator extends ColorInterpolator {

	public SunLevelToAirColorInterpolator() {
		super(createInput());
	}

	private static KeyFrame[] createInput() {
		Interpolator2 gradInterpolator = new SunLevelToSkyGradientInterpolator();
		ArrayList<Float> xVec = gradInterpolator.getXVector();
		ArrayList yVec = gradInterpolator.getYVector();
		int count = xVec.size();
		KeyFrame[] result = new KeyFrame[count];
		for(int i = 0; i < count; ++i){
			float elevation = xVec.get(i);
			ArrayList<GradientStop> gradient = (ArrayList)yVec.get(i);
			// An empty gradient makes this index -1, and the get below would throw.
			int colorIndex = gradient.size() - 1;
			int color = gradient.get(colorIndex).color;
			result[i] = new KeyFrame(elevation, color);
		}
		return result;
	}
}
