/*
 * One delta object per changed info; the same info can appear in many deltas inside a collection
 * delta.
 */
package yo.lib.gl.stage.landscape;

/**
 * Change of one LandscapeInfo; `all` means the info changed as a whole.
 */
public class LandscapeInfoDelta {
    public final LandscapeInfo info;
    public boolean all = false;

    public LandscapeInfoDelta(LandscapeInfo info) {
        this.info = info;
    }

    @Override
    public String toString() {
        return "id=" + info.getId() + ", all=" + all;
    }
}
