/*
 * Carries the animator with the event type string so that listeners can tell which animator fired.
 */
package rs.lib.animator;

import rs.lib.mp.event.Event;

/**
 * Start, end, cancel or repeat of an animator; the animator is the event's source.
 */
public class AnimationEvent extends Event {
    public final Animator animator;

    public AnimationEvent(String type, Animator animator) {
        super(type);
        this.animator = animator;
    }
}
