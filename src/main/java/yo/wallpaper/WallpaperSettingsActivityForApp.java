package yo.wallpaper;

/**
 * The wallpaper settings as the app's own settings open them (extra "inApp"): a second entry of the
 * same screen, so it runs in the app's task rather than as the wallpaper picker's settings.
 */
public class WallpaperSettingsActivityForApp extends WallpaperSettingsActivity {
}
