/*
 * Preview fragment variant that passes its own tag and selects preview mode 1.
 */
package app.landscape.edit;

public class EditorPreviewFragment extends ValdeRoPreviewFragment {
    public EditorPreviewFragment() {
        super("EditorPreviewFragment");
        setMode(1);
    }

}
