/*
 * Single-method interface, which lets StartupCondition.request pass runnable::run as one.
 */
package rs.lib.mp;

/**
 * Called once a ReadyCondition or StartupCondition is met.
 */
public interface ReadyCallback {
    void run();
}
