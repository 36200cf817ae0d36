/*
 * An immutable pair of a day time and a name; both fields are set once, in the constructor.
 */
package rs.lib.time;

/**
 * A named moment of the local day, in hours (e.g. 22.5 is 22:30).
 */
public class TimeTrigger {
    public final float time;
    public final String name;

    public TimeTrigger(float time, String name) {
        this.time = time;
        this.name = name;
    }
}
