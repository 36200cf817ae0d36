/*
 * Pairs a LandscapeInfo with a view manifest that is set later; the view id and the night test
 * both come from that manifest.
 */
package yo.lib.gl.stage.landscape;

public class LandscapeViewInfo {
    private final LandscapeInfo myInfo;
    private LandscapeViewManifest myManifest;

    public static String ID_NIGHT = "night";

    public LandscapeViewInfo(LandscapeInfo info) {
        myInfo = info;
    }

    /**
     * Requires setManifest to have been called first; with a null manifest this throws
     * NullPointerException.
     */
    public String getId() {
        return myManifest.getId();
    }

    public LandscapeInfo getLandscapeInfo() {
        return myInfo;
    }

    public LandscapeViewManifest getManifest() {
        return myManifest;
    }

    public boolean isNight() {
        String id = getId();
        return ID_NIGHT.equals(id);
    }

    public void setManifest(LandscapeViewManifest manifest) {
        myManifest = manifest;
    }

    public static class OrientationInfo {
        public LandscapeTransform transform;

        /**
         * Deep copy: the transform is duplicated into a new object, and a null transform stays
         * null.
         */
        public OrientationInfo copy() {
            OrientationInfo result = new OrientationInfo();
            if (transform != null) {
                result.transform = new LandscapeTransform(transform);
            }
            return result;
        }
    }
}
