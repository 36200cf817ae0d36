package app.landscape.edit;

/**
 * The editor passes 3 once area selection and erasing pass.
 */
public interface SceneChangeListener {
    /** Notify scene was selected. */
    void onSceneSelected(int sceneId);
}
