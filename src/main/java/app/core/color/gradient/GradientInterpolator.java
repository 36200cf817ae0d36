/*
 * Interpolator2 subclass for gradient keyframes; getCopy returns a detached list built from the
 * interpolated value.
 */
package app.core.color.gradient;

import java.util.ArrayList;
import java.util.List;

import app.core.Interpolator2;
import app.core.KeyFrame;
import app.core.color.ColorUtils;

/**
 * Blends gradient keyframes (lists of GradientStop) stop by stop: the n-th stops of both are
 * blended in colour, alpha and position, and the shorter gradient repeats its last stop, so the
 * result has as many stops as the longer one.
 */
public class GradientInterpolator extends Interpolator2 {

    public GradientInterpolator(KeyFrame[] keyFrames) {
        super(keyFrames);
    }

    @Override
    protected Object doInterpolate(float t, Object y0, Object y1) {
        // Unchecked casts: keyframe values must be lists of GradientStop with at least one stop
        // each, since size() - 1 indexes the last one.
        List<GradientStop> g0 = (List<GradientStop>) y0;
        List<GradientStop> g1 = (List<GradientStop>) y1;
        int n = Math.max(g0.size(), g1.size());
        ArrayList<GradientStop> result = new ArrayList<GradientStop>(n);
        for (int i = 0; i < n; i++) {
            // With 2 stops against 3, at i 2 the first gradient's stop 1 is blended with the
            // second's stop 2.
            GradientStop a = g0.get(Math.min(i, g0.size() - 1));
            GradientStop b = g1.get(Math.min(i, g1.size() - 1));
            result.add(new GradientStop(ColorUtils.blend(a.color, b.color, t), a.position + (b.position - a.position) * t,
                    a.alpha + (b.alpha - a.alpha) * t));
        }
        // A new list with new stops on every call.
        return result;
    }

    /**
     * The gradient at x as new stops, which the caller may change.
     */
    public ArrayList<GradientStop> getCopy(float x) {
        // Each stop is copied, so changes to the result don't reach the list that get returned.
        List<GradientStop> gradient = (List<GradientStop>) get(x);
        ArrayList<GradientStop> copy = new ArrayList<GradientStop>(gradient.size());
        for (GradientStop stop : gradient) {
            copy.add(stop.copy());
        }
        return copy;
    }
}
