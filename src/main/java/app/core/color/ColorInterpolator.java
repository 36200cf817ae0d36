/*
 * Interpolator2 subclass whose keyframe values are Integer colours.
 */
package app.core.color;

import app.core.Interpolator2;
import app.core.KeyFrame;

/**
 * Blends Integer colour keyframes byte by byte.
 */
public class ColorInterpolator extends Interpolator2 {

    public ColorInterpolator(KeyFrame[] keyFrames) {
        super(keyFrames);
    }

    @Override
    protected Object doInterpolate(float t, Object y0, Object y1) {
        // t 0 gives y0 and t 1 gives y1; values that aren't Integer throw ClassCastException.
        return ColorUtils.blend((Integer) y0, (Integer) y1, t);
    }
}
