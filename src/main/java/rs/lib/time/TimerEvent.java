package rs.lib.time;

abstract public class TimerEvent {

    public long delay = 0;
    // scheduled fire time in milliseconds, with paused time left out
    public long ms = 0;

    public TimerEvent(long delay) {
        this.delay = delay;
    }

    /**
     * Called once, either when the event fires or with canceled true when it is removed or
     * cleared.
     */
    abstract public void run(boolean canceled);
}
