/*
 * Reports availability; isAvailable always returns true and checks no state.
 */
package yo.host.state;

public class Availability {
    public boolean isAvailable() {
        return true;
    }
}
