/*
 * Makes WallpaperManager.getInstance return null for every context and gives the class an empty
 * static initializer, so its own static setup never runs here.
 */
package app.view;

import android.app.WallpaperManager;
import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for WallpaperManager under Robolectric (registered in robolectric.properties):
 * Robolectric's own shadow needs a class that the Android 15 jar here lacks; in its place the
 * device has no wallpaper service, which the menu checks for.
 */
@Implements(WallpaperManager.class)
public class NoWallpaperServiceShadow {
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static WallpaperManager getInstance(Context context) {
        return null;
    }
}
