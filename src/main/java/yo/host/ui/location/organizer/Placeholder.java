/*
 * Its fail method always throws a NullPointerException, because throwing null raises one.
 */
package yo.host.ui.location.organizer;

public class Placeholder {
    public void fail() {
        throw null;
    }
}
