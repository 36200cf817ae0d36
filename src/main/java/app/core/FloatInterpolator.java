package app.core;

/**
 * Blends Float keyframe values linearly.
 */
public class FloatInterpolator extends Interpolator2 {

	public FloatInterpolator(KeyFrame[] keyFrames) {
		super(keyFrames);
	}
	
	@Override
	protected Object doInterpolate(float t, Object y0, Object y1) {
		float z0 = (float)((Float)y0);
		float z1 = (float)((Float)y1);
		return z0 + t*(z1 - z0);
	}

}
