/*
 * Builds a preview fragment with the name string "CropFragment" and sets its mode to 3.
 */
package app.landscape.edit;

public class CropFragment extends ValdeRoPreviewFragment {
    public CropFragment() {
        super("CropFragment");
        setMode(3);
    }
}
