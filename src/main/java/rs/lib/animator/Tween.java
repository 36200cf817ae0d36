/*
 * Subclass of Animator2 whose factories return a Tween. ofFloat sets float values. ofObject sets
 * the evaluator and then the object values, which is all an object animation needs before start().
 */
package rs.lib.animator;

import android.animation.TypeEvaluator;

/**
 * Property animator made for a target by the value kind: floats, or objects through an evaluator.
 */
public class Tween extends Animator2 {
    public Tween(Object target, String property) {
        super(target, property);
    }

    public static Tween ofFloat(Object target, String property, float... values) {
        Tween tween = new Tween(target, property);
        tween.setFloatValues(values);
        return tween;
    }

    public static Tween ofObject(Object target, String property, TypeEvaluator evaluator, Object... values) {
        Tween tween = new Tween(target, property);
        tween.setEvaluator(evaluator);
        tween.setObjectValues(values);
        return tween;
    }
}
