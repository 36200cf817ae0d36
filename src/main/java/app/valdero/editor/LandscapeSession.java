package app.valdero.editor;

import yo.valdero.core.PhotoData;
import yo.valdero.core.PhotoLandscapeHelper;

/**
 * Session holding the photo editor and eraser state; setMaskParams reports back through Callback.
 */
public interface LandscapeSession {
    interface Callback {
        void onStateReady(PhotoData eraserState);
    }

    void setOptions(PhotoLandscapeHelper.ResultCallback callback);
    void setMaskParams(int blurRadius, boolean lowRes, Callback callback);
    PhotoLandscapeHelper getPhotoEditor();
    PhotoData getEraserState();
}
