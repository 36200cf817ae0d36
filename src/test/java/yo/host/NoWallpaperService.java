package yo.host;

import android.app.WallpaperManager;
import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's wallpaper service (registered in robolectric.properties): Robolectric's
 * own WallpaperManager shadow needs a class that the Android 15 jar here lacks; in its place the
 * device has no wallpaper service, which the main menu checks for.
 */
@Implements(WallpaperManager.class)
public class NoWallpaperService {
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static WallpaperManager getInstance(Context context) {
        return null;
    }
}
