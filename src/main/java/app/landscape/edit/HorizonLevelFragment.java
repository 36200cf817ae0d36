/*
 * Preview fragment variant that passes its own tag and selects preview mode 2.
 */
package app.landscape.edit;

public class HorizonLevelFragment extends ValdeRoPreviewFragment {
    public HorizonLevelFragment() {
        super("HorizonLevelFragment");
        setMode(2);
    }
}
