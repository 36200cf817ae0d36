/*
 * Answers questions about the device, its screen, permissions, location, notifications and
 * installed packages, and builds the intents that open the matching system screens. Every method
 * is static and reads system services afresh on each call; only the version flags are fixed, when
 * the class loads. The navigation bar methods share one idea: the real display size includes the
 * system bars while the app size leaves them out, so the difference between the two tells where
 * the bar is and how thick it is.
 */
package app.util;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;

import java.io.File;

import app.core.SystemContext;

public class DeviceUtils {
    /**
     * A device counts as a television either by its current UI mode or by declaring the leanback
     * feature, so a TV box in another mode still matches.
     */
    public static boolean isTelevision(Context context) {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        if (uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            return true;
        }
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
    }

    public static boolean isKitKatOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static double getScreenDiagonalInches(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(metrics);
        // Each side in inches is pixels over dots per inch: 1080 x 1920 px at 480 dpi gives 2.25
        // and 4, so a diagonal of about 4.59.
        double width = metrics.widthPixels / (double) metrics.xdpi;
        double height = metrics.heightPixels / (double) metrics.ydpi;
        return Math.sqrt(width * width + height * height);
    }

    public static android.view.animation.Interpolator getFastOutSlowInInterpolator(Context context) {
        return android.view.animation.AnimationUtils.loadInterpolator(context, android.R.interpolator.fast_out_slow_in);
    }

    public static long getAvailableHeapMb() {
        Runtime runtime = Runtime.getRuntime();
        // Free heap is the maximum heap minus what is in use (total minus free): a maximum of 256,
        // total of 100 and free of 20 MB give 176.
        return (runtime.maxMemory() - runtime.totalMemory() + runtime.freeMemory()) / (1024 * 1024);
    }

    public static boolean isScreenOn(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return powerManager.isInteractive();
    }

    /**
     * The installed app's version code, -1 when the package is not found.
     */
    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

    /**
     * Opens the system settings page of this app.
     */
    public static Intent getAppSettingsIntent(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
        return intent;
    }

    /**
     * True when the permission is denied and the system will not ask for it any more ("don't ask
     * again"): the rationale was due once, after the first denial, and no longer is. Before the
     * first request the rationale is not due either, so that state is remembered.
     */
    public static boolean isPermissionPermanentlyDenied(Activity activity, String permission) {
        // A granted permission is never counted as denied, whatever the stored flag says.
        if (SystemServices.hasPermission(activity, permission)) return false;
        SharedPreferences prefs = activity.getSharedPreferences("permission_rationale", Context.MODE_PRIVATE);
        // A due rationale means the user has denied once; this is stored under the permission's
        // name so a later call can tell a permanent denial from never having asked.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            prefs.edit().putBoolean(permission, true).apply();
            return false;
        }
        // With no rationale due now, the result is true only if one was due before, so a
        // permission never asked for stays false.
        return prefs.getBoolean(permission, false);
    }

    public static boolean hasPermission(Context context, String permission) {
        return SystemServices.hasPermission(context, permission);
    }

    /**
     * True when the user has location turned on, with at least one provider enabled.
     */
    public static boolean isLocationEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) return false;
        // From API 28 the manager has one master switch; before that, either the network or the
        // GPS provider being on counts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) return manager.isLocationEnabled();
        return manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) || manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * True when the device has a network or GPS location provider at all, enabled or not.
     */
    public static boolean isLocationProviderAvailable(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) return false;
        // Checks only presence among all providers, so it is true even with location switched off.
        return manager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER) || manager.getAllProviders().contains(LocationManager.GPS_PROVIDER);
    }

    public static void openLocationSettings(Activity activity) {
        activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    public static boolean isEmulator() {
        // Emulators are recognised only by strings in the build properties.
        return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator")
                || Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for")
                || Build.PRODUCT.contains("sdk");
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean canHandleIntent(Context context, Intent intent) {
        // resolveActivity returns null when no installed activity accepts the intent.
        return intent.resolveActivity(context.getPackageManager()) != null;
    }

    /**
     * Opens the url in the browser, in a new task.
     */
    public static void openUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // The app context is not an activity, so starting an activity from it needs
        // FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        SystemContext.getInstance().getContext().startActivity(intent);
    }

    /**
     * The external cache directory, or the internal one when external storage is missing.
     */
    public static File getCacheDirectory(Context context) {
        File dir = context.getExternalCacheDir();
        // getExternalCacheDir returns null when shared storage is unavailable, hence the fallback.
        return dir != null ? dir : context.getCacheDir();
    }

    public static File getCacheFile(Context context, String path) {
        return new File(getCacheDirectory(context), path);
    }

    public static boolean isInstalledOnExternalStorage(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0;
    }

    public static boolean areNotificationsEnabled(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /**
     * False when the user blocked the channel; channels exist from API 26, earlier every channel
     * counts as enabled.
     */
    public static boolean isNotificationChannelEnabled(Context context, String channelId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = manager.getNotificationChannel(channelId);
        // A channel not created yet (null) counts as enabled; only importance NONE counts as
        // disabled.
        return channel == null || channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
    }

    public static void openAppNotificationSettings(Activity activity) {
        Intent intent;
        // App notification settings exist from API 26; before that, the general app details page
        // is opened instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
        } else {
            intent = getAppSettingsIntent(activity);
        }
        activity.startActivity(intent);
    }

    /**
     * The display size in pixels including the system bars.
     */
    public static Point getRealDisplaySize(Context context) {
        Point size = new Point();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealSize(size);
        return size;
    }

    /**
     * Evaluated once when the class loads; 21 is the API level of Lollipop.
     */
    public static final boolean hasLollipop = Build.VERSION.SDK_INT >= 21;

    /**
     * Opens the device's alarm list.
     */
    public static Intent getAlarmIntent() {
        Intent intent = new Intent(android.provider.AlarmClock.ACTION_SHOW_ALARMS);
        // setFlags replaces any other flags; NEW_TASK lets callers without an activity start it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    @SuppressWarnings("deprecation")
    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        android.app.ActivityManager manager = (android.app.ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Matches by class name against all running services the system reports; Integer.MAX_VALUE
        // removes the limit on the list.
        for (android.app.ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(info.service.getClassName())) return true;
        }
        return false;
    }

    /**
     * Where the navigation bar is: 0 none, 1 at the bottom, 2 at the side (phones in landscape).
     */
    public static int getNavBarPosition(Context context) {
        // The side is checked first: in landscape a bar at the side makes only the width differ,
        // so a real size of 2340 x 1080 against an app size of 2214 x 1080 gives 2.
        Point real = getRealDisplaySize(context);
        Point app = getAppDisplaySize(context);
        if (real.x > app.x) return 2;
        if (real.y > app.y) return 1;
        return 0;
    }

    /**
     * Thickness in pixels of the navigation bar wherever it is, 0 when there is none.
     */
    public static int getNavigationBarHeight(Context context) {
        Point real = getRealDisplaySize(context);
        Point app = getAppDisplaySize(context);
        // Only one dimension differs, so the larger difference is the bar: a real size of 1080 x
        // 2340 against an app size of 1080 x 2214 gives 126.
        return Math.max(real.x - app.x, real.y - app.y);
    }

    private static Point getAppDisplaySize(Context context) {
        Point size = new Point();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(size);
        return size;
    }

    /**
     * From Android 6 dangerous permissions are asked at run time.
     */
    public static final boolean runtimePermissionsRequired = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;

    /**
     * True when the navigation bar is drawn on the screen rather than made of hardware keys.
     */
    public static boolean hasSoftwareNavigation(Context context) {
        // Any gap between the real size and the app size counts as an on-screen bar.
        return getNavBarPosition(context) != 0;
    }
}
