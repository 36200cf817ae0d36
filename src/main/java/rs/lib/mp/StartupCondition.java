/*
 * isDone, isSatisfied and whenDone are aliases of isReady and whenReady, so subclasses implement
 * only those two.
 */
package rs.lib.mp;

/**
 * The condition that screens wait for before they set up their content: done once the host has
 * loaded. Asking for it (whenDone, request) starts the load when it has not started.
 */
public abstract class StartupCondition extends ReadyCondition {

    public boolean isDone() {
        return isReady();
    }

    public boolean isSatisfied() {
        return isReady();
    }

    public void whenDone(ReadyCallback onDone) {
        whenReady(onDone);
    }

    public void request(MpRunnable runnable) {
        // runnable::run is evaluated at once, so a null runnable throws NullPointerException here
        // and not later, when the condition is ready.
        whenReady(runnable::run);
    }
}
