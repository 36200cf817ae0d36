/*
 * Drives one float property of a target through reflection: a progress value is mapped between a
 * start and an end and written through the setter that PropertyHolder resolved. The start is taken
 * from the getter when the animator is built, and the end stays 1 until it is set.
 */
package app.animation;

import app.core.DebugLog;

import java.lang.reflect.InvocationTargetException;

/**
 * Animates a float property on the target by name, finding its setter and getter automatically.
 */

public class FloatPropertyAnimator extends PropertyHolder {

    private float startValue = 0;
    private float endValue = 1;

    public FloatPropertyAnimator (Object target, String propertyName) {
        super (target, propertyName, Float.class);
        try {
            // Reading the current value makes an animation begin where the property already is;
            // reflection failures are only logged, and the start then stays 0.
            setStartValue((Float)getter.invoke(this.target));
        } catch (IllegalAccessException e) {
            DebugLog.logThrowable(e);
        } catch (InvocationTargetException e) {
            DebugLog.logThrowable(e);
        }
    }

    @Override
    protected void applyValue (float v) {
        // Linear mapping: a start of 10, an end of 30 and v of 0.25 give 10 + 0.25 * 20 = 15, and
        // a v outside 0..1 extrapolates.
        float p = startValue + v * (endValue - startValue);
        args[0] = p;
        try {
            setter.invoke(target, args);
        } catch (IllegalAccessException e) {
            DebugLog.logThrowable(e);
        } catch (InvocationTargetException e) {
            DebugLog.logThrowable(e);
        }
    }

    public void setEndValue (float v) {
        if (endValue == v) return;
        endValue = v;
    }

    public void setStartValue (float v) {
        if (startValue == v) return;
        startValue = v;
    }

}
