/*
 * Base for animations driven by a progress value; the value passes through the optional
 * interpolator before subclasses apply it.
 */
package app.animation;

import android.view.animation.Interpolator;

public abstract class Tween {

    protected Interpolator interpolator;

    public void setProgress (float v) {
        if (interpolator != null) {
            applyValue(interpolator.getInterpolation(v));
        }
        else {
            applyValue(v);
        }
    }

    protected abstract void applyValue (float v);
}
