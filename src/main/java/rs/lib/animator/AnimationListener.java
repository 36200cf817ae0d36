/*
 * Callback set for the stages of an animator: start, end, cancel and repeat. A listener overrides
 * only the stages it needs.
 */
package rs.lib.animator;

/**
 * Hears the stages of an animator; each method does nothing unless overridden.
 */
public interface AnimationListener {
    default void onAnimationStart(AnimationEvent e) {
    }

    default void onAnimationEnd(AnimationEvent e) {
    }

    default void onAnimationCancel(AnimationEvent e) {
    }

    default void onAnimationRepeat(AnimationEvent e) {
    }
}
