/*
 * Drives one property of a target by reflection. When a single target value is given, doStart
 * reads the current value through the public getter. applyFraction computes the value for the
 * fraction and calls the public setter with it. Float and object value lists exclude each other:
 * setting one clears the other. Object values need an evaluator before the animation runs.
 */
package rs.lib.animator;

import android.animation.TypeEvaluator;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Animates a named property of a target object through its setter ("alpha" uses setAlpha). With
 * one value the animation runs from the property's value at start (read through its getter) to
 * that value; with more, through all of them. Float values are interpolated linearly, object
 * values through the evaluator.
 */
public class Animator2 extends Animator {
    private Object target;
    private final String property;
    private float[] floatValues;
    private Object[] objectValues;
    private TypeEvaluator evaluator;
    /**
     * Start values read in doStart; they are used only when one target value is given.
     */
    private float startFloat;
    private Object startObject;

    public Animator2(Object target, String property) {
        this.target = target;
        this.property = property;
    }

    public static Animator2 ofFloat(Object target, String property, float... values) {
        Animator2 animator = new Animator2(target, property);
        animator.setFloatValues(values);
        return animator;
    }

    public static Animator2 create(Object target, String property) {
        return new Animator2(target, property);
    }

    public void setTarget(Object target) {
        this.target = target;
    }

    public void setFloatValues(float... values) {
        floatValues = values;
        objectValues = null;
    }

    public void setTargets(float[] values) {
        setFloatValues(values);
    }

    public void setEvaluator(TypeEvaluator evaluator) {
        this.evaluator = evaluator;
    }

    public void setObjectValues(Object... values) {
        objectValues = values;
        floatValues = null;
    }

    @Override
    protected void doStart() {
        if (floatValues != null && floatValues.length == 1) {
            // The getter's result is cast to Float, so for float values the getter must return a
            // float.
            startFloat = (Float) invoke(getter(), new Object[0]);
        }
        if (objectValues != null && objectValues.length == 1) {
            startObject = invoke(getter(), new Object[0]);
        }
    }

    @Override
    protected void applyFraction(float fraction) {
        // An empty or absent value list leaves the property untouched.
        if (floatValues != null && floatValues.length != 0) {
            float value;
            if (floatValues.length == 1) {
                value = startFloat + (floatValues[0] - startFloat) * fraction;
            } else {
                // Several values split the fraction into equal segments. With 0, 10, 20 at
                // fraction 0.75, position is 1.5, the segment i is 1 and the value is 15. At
                // fraction 1, position is 2 and min keeps i at 1, which gives 20 without reading
                // past the array.
                float position = fraction * (floatValues.length - 1);
                int i = Math.min((int) position, floatValues.length - 2);
                value = floatValues[i] + (floatValues[i + 1] - floatValues[i]) * (position - i);
            }
            invoke(setter(float.class), new Object[]{value});
            return;
        }
        if (objectValues != null && objectValues.length != 0) {
            Object value;
            if (objectValues.length == 1) {
                value = evaluator.evaluate(fraction, startObject, objectValues[0]);
            } else {
                float position = fraction * (objectValues.length - 1);
                int i = Math.min((int) position, objectValues.length - 2);
                value = evaluator.evaluate(position - i, objectValues[i], objectValues[i + 1]);
            }
            // getMethod matches parameter types exactly. Integer and Long values therefore look
            // for setters taking int and long, and any other value looks for a setter taking its
            // own runtime class. The setter is looked up again on every frame.
            invoke(setter(value instanceof Integer ? int.class : value instanceof Long ? long.class : value.getClass()), new Object[]{value});
        }
    }

    private String capitalized() {
        // alpha becomes Alpha; an empty property name throws here.
        return Character.toUpperCase(property.charAt(0)) + property.substring(1);
    }

    private Method getter() {
        try {
            // Only public methods are found, inherited ones included.
            return target.getClass().getMethod("get" + capitalized());
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException("No getter for property " + property + " in " + target.getClass().getName(), e);
        }
    }

    private Method setter(Class<?> type) {
        try {
            return target.getClass().getMethod("set" + capitalized(), type);
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException("No setter for property " + property + " in " + target.getClass().getName(), e);
        }
    }

    private Object invoke(Method method, Object[] args) {
        try {
            return method.invoke(target, args);
        } catch (IllegalAccessException | InvocationTargetException e) {
            // An exception thrown by the getter or setter arrives wrapped in
            // InvocationTargetException and leaves as IllegalStateException.
            throw new IllegalStateException("Property " + property + " not accessible", e);
        }
    }

    /**
     * Animates a long property, for example a time in milliseconds.
     */
    public void setLongValues(long... values) {
        // Values are boxed to Long, so applyFraction looks for a setter taking long.
        Object[] objects = new Object[values.length];
        for (int i = 0; i < values.length; i++) {
            objects[i] = values[i];
        }
        setObjectValues(objects);
        // Replaces any evaluator set before. From 1000 to 2000 at fraction 0.25 it gives 1000 +
        // 250 = 1250, computed in double and truncated toward zero.
        setEvaluator((TypeEvaluator<Long>) (fraction, start, end) -> start + (long) ((end - start) * (double) fraction));
    }

    public static Animator2 to(Object target, String property, float... values) {
        return ofFloat(target, property, values);
    }
}
