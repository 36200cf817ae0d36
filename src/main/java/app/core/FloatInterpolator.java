package app.core;

/**
 * Blends Float keyframe values linearly.
 */
public class FloatInterpolator extends Interpolator2 {

	public FloatInterpolator(KeyFrame[] keyFrames) {
		super(keyFrames);
		// Whole-number keyframe values come in as Integer; every value is kept as a Float.
		java.util.ArrayList<Object> values = getYVector();
		for (int i = 0; values != null && i < values.size(); i++) {
			values.set(i, ((Number) values.get(i)).floatValue());
		}
	}
	
	@Override
	protected Object doInterpolate(float t, Object y0, Object y1) {
		float z0 = (float)((Float)y0);
		float z1 = (float)((Float)y1);
		return z0 + t*(z1 - z0);
	}

}
