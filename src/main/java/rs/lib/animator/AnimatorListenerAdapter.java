/*
 * Bridges event callbacks to animator callbacks: the final AnimationEvent methods pass e.animator
 * on to the overridable methods. Repeat keeps the interface's no-op.
 */
package rs.lib.animator;

/**
 * Listener given the animator itself; each method does nothing unless overridden.
 */
public abstract class AnimatorListenerAdapter implements AnimationListener {
    public void onAnimationStart(Animator animator) {
    }

    public void onAnimationEnd(Animator animator) {
    }

    public void onAnimationCancel(Animator animator) {
    }

    @Override
    public final void onAnimationStart(AnimationEvent e) {
        onAnimationStart(e.animator);
    }

    @Override
    public final void onAnimationEnd(AnimationEvent e) {
        onAnimationEnd(e.animator);
    }

    @Override
    public final void onAnimationCancel(AnimationEvent e) {
        onAnimationCancel(e.animator);
    }
}
