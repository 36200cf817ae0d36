/*
 * A Script subclass that adds up ticked milliseconds until they reach the delay.
 */
package app.core.script;

/**
 * Waits for a delay of ticked time, in milliseconds, then finishes; each start waits the whole
 * delay again.
 */
public class DelayScript extends Script {
    private long delay;
    private long elapsed = 0;

    public DelayScript(long delay) {
        this.delay = delay;
    }

    public long getDelay() {
        return delay;
    }

    public void setDelay(long value) {
        delay = value;
    }

    @Override
    protected void doStart() {
        elapsed = 0;
        // A zero or negative delay finishes inside start().
        if (delay <= 0) finish();
    }

    @Override
    protected void doTick(long deltaMs) {
        elapsed += deltaMs;
        // Time is summed, so a delay changed mid-run is compared with the total so far.
        if (elapsed >= delay) finish();
    }
}
