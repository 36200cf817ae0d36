package app.core.color.gradient;

import java.util.ArrayList;
import java.util.List;

import app.core.Interpolator2;
import app.core.KeyFrame;
import app.core.color.AlphaColor;
import app.core.color.ColorUtils;

/**
 * Blends gradient keyframes (lists of GradientStop). Two gradients may have different stops: the
 * result has a stop at every position of either, with the colours of both at that position
 * blended.
 */
public class GradientInterpolator extends Interpolator2 {

    public GradientInterpolator(KeyFrame[] keyFrames) {
        super(keyFrames);
    }

    @Override
    protected Object doInterpolate(float t, Object y0, Object y1) {
        List<GradientStop> g0 = (List<GradientStop>) y0;
        List<GradientStop> g1 = (List<GradientStop>) y1;
        ArrayList<GradientStop> result = new ArrayList<GradientStop>();
        AlphaColor c0 = new AlphaColor();
        AlphaColor c1 = new AlphaColor();
        int i0 = 0;
        int i1 = 0;
        while (i0 < g0.size() || i1 < g1.size()) {
            float p;
            if (i1 == g1.size() || (i0 < g0.size() && g0.get(i0).position <= g1.get(i1).position)) {
                p = g0.get(i0).position;
            } else {
                p = g1.get(i1).position;
            }
            while (i0 < g0.size() && g0.get(i0).position == p) i0++;
            while (i1 < g1.size() && g1.get(i1).position == p) i1++;
            AlphaColor a = colorAt(g0, p, c0);
            AlphaColor b = colorAt(g1, p, c1);
            GradientStop stop = new GradientStop(ColorUtils.blend(a.color, b.color, t), p,
                    a.alpha + (b.alpha - a.alpha) * t);
            result.add(stop);
        }
        return result;
    }

    private static AlphaColor colorAt(List<GradientStop> gradient, float position, AlphaColor out) {
        AlphaColor c = GradientUtils.getColorAt(gradient, position, out);
        if (c != null) return c;
        // Past the last stop the gradient keeps the last stop's colour.
        GradientStop last = gradient.get(gradient.size() - 1);
        out.color = last.color;
        out.alpha = last.alpha;
        return out;
    }

    /**
     * The gradient at x as new stops, which the caller may change.
     */
    public ArrayList<GradientStop> getCopy(float x) {
        List<GradientStop> gradient = (List<GradientStop>) get(x);
        ArrayList<GradientStop> copy = new ArrayList<GradientStop>(gradient.size());
        for (GradientStop stop : gradient) {
            copy.add(stop.copy());
        }
        return copy;
    }
}
