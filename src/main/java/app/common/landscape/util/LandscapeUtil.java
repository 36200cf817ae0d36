/*
 * Answers questions about landscapes by id from the shared LandscapeInfoCollection.
 */
package app.common.landscape.util;

import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;

public final class LandscapeUtil {

    private LandscapeUtil() {
    }

    /**
     * True for a premium landscape that the collection knows: one that a user without a
     * subscription may try for a few days.
     */
    public static boolean isTrialCandidate(String landscapeId) {
        // A null id, or one the collection doesn't know, gives false.
        if (landscapeId == null) return false;
        LandscapeInfo info = LandscapeInfoCollection.geti().get(landscapeId);
        return info != null && info.isPremium();
    }
}
