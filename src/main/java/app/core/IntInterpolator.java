/*
 * Interpolates Integer keyframe values linearly, truncating toward zero: 0 to 3 at t=0.5 gives 1.
 */
package app.core;

public class IntInterpolator extends Interpolator2 {

	public IntInterpolator(KeyFrame[] keyFrames) {
		super(keyFrames);
	}
	
	@Override
	protected Object doInterpolate(float t, Object y0, Object y1) {
		int z0 = (int)((Integer)y0);
		int z1 = (int)((Integer)y1);
		int dx = z1-z0;
		return (int)(z0 + t*dx);
	}

}
