/*
 * Contract for an editing session that exposes its photo data, its landscape helper and setters
 * for result and mask options. Both default getters simply return getEraserState, so an
 * implementer only supplies that one method.
 */
package app.valdero.editor;

import yo.valdero.core.PhotoData;
import yo.valdero.core.PhotoLandscapeHelper;

public interface LandscapeSession {
    interface Callback {
        void onStateReady(PhotoData eraserState);
    }

    void setOptions(PhotoLandscapeHelper.ResultCallback callback);
    void setMaskParams(int blurRadius, boolean lowRes, Callback callback);
    PhotoLandscapeHelper getPhotoEditor();
    PhotoData getEraserState();

    /** The session's photo data, as the screens that show it name it. */
    default PhotoData getData() {
        return getEraserState();
    }

    /**
     * Second alias of getEraserState, so it always returns the same object as getData.
     */
    default PhotoData getPhotoData() {
        return getEraserState();
    }
}
