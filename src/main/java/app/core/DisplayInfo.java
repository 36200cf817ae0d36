/*
 * Measures the default display once in init and keeps the results in static fields: pixel size
 * (with DebugLog overrides), device-kind flags, density scale and dpi, touch slop, and uiDpiId, an
 * index into DisplayDensity's scale list. init must run before the getters or suggestUiDpiId give
 * meaningful values; SystemContext.init calls it. The dpi index is chosen by comparing the
 * display's shorter side with a threshold times each scale in turn.
 */
package app.core;

import android.annotation.TargetApi;
import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.os.Debug;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import app.util.DeviceUtils;
import rs.lib.core.DisplayDensity;

public class DisplayInfo {
    public static boolean dpiScalingEnabled = true;
	public static boolean isTablet;
    public static boolean isDesktop;
    public static boolean isTelevision;
	public static int originalDpi;
    public static float densityScale = Float.NaN;
    /**
     * Index into DisplayDensity.instance's density scales and names, set by init; 2 until then.
     */
    public static int uiDpiId = 2;
    private static int displayWidth;
    private static int displayHeight;
    public static boolean isXiaomi = false;
    private static Point displaySize;
    private static Point displaySizeMax;
    public static int touchSlop;

    public static void init(Context context) {

        boolean tracingRequested = false;
        if (tracingRequested) {
            Debug.startMethodTracing("/sdcard/host_start.trace", 80 * 1024 * 1024);
        }

        Display display = ((WindowManager)context.getSystemService("window")).getDefaultDisplay();

        String manufacturer = Build.MANUFACTURER.toLowerCase();
        String vendor = "Xiaomi".toLowerCase();
        // Matches when the lower-cased manufacturer string contains the lower-cased vendor literal
        // anywhere.
        isXiaomi = manufacturer.indexOf(vendor) != -1;

       	displayWidth = display.getWidth();
        displayHeight = display.getHeight();

        // The real size is logged before overrides replace it.
        DebugLog.logInfo("DisplayWidth=" + display.getWidth() + ", DisplayHeight=" + display.getHeight());
        if (DebugLog.overrideWidth != -1) {
            displayWidth = DebugLog.overrideWidth;
        }
        if (DebugLog.overrideHeight != -1) {
            displayHeight = DebugLog.overrideHeight;
        }
        int screenLayout = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        isDesktop = DeviceUtils.isTelevision(context);
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        isTelevision = uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
        // isTablet needs the resource flag and also requires isDesktop to be false.
        isTablet = context.getResources().getBoolean(ResourceIds.isTablet) && !isDesktop;

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        displaySize = new Point(displayWidth, displayHeight);
        displaySizeMax = new Point(displayWidth, displayHeight);
        int apiLevel = Build.VERSION.SDK_INT;
        // On API 16 and up, without overrides, displaySize and displaySizeMax receive the
        // display's current smallest and largest sizes instead of the plain size.
        if (apiLevel >= 16) {
            if (DebugLog.overrideWidth == -1 && DebugLog.overrideHeight == -1) {
                readSizeRange(display, displaySize, displaySizeMax);
            }
        }
        DebugLog.logInfo("metrics.density=" + metrics.density);
        densityScale = metrics.density;
        String model = Build.MODEL;
        // For one manufacturer and model pair the reported density is replaced with a fixed value.
        if ("Xiaomi".equalsIgnoreCase(Build.MANUFACTURER) && "Mi A1".equalsIgnoreCase(model)) {
            densityScale = 2.51875f;
        }
        // Density 2.75 gives 160 × 2.75 = 440; the cast drops any fraction.
        originalDpi = (int)(160 * densityScale);
        DebugLog.logInfo("original dpi=" + originalDpi);
        if (DebugLog.overrideDpi != -1) {
            originalDpi = DebugLog.overrideDpi;
        }

        // Must be set before suggestUiDpiId, which branches on it first; only devices that are
        // neither tablet nor desktop get the 460 portrait rule.
        dpiScalingEnabled = !(isTablet || isDesktop);
        uiDpiId = suggestUiDpiId(context);
        DebugLog.logInfo("suggested uiDpiId=" + DisplayDensity.instance.getDensityNames()[uiDpiId]);

        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

		if (tracingRequested) {
			Debug.stopMethodTracing();
		}
    }

    public static int suggestUiDpiId(Context context) {
        // Example with scales 1, 2, 3: a 1080-pixel short side fails 460 and 920 and passes 1380,
        // so index 2.
        if (dpiScalingEnabled) {
            return suggestUiDpiIdForPortrait(460);
        }

        if (isDesktop || DebugLog.isTestBuild) {
            return suggestUiDpiIdFallback(context);
        }

        // Remaining tablets under 8 inches diagonally use the portrait rule with 780 for squarer
        // screens and 700 for ratios of 1.5 or more, so 1600 × 2560 has ratio 1.6 and uses 700.
        double screenDiagonalInches = DeviceUtils.getScreenDiagonalInches(context);
        if (screenDiagonalInches < 8) {
            double aspectRatio = Math.max(displayWidth/(double)displayHeight, displayHeight/(double)displayWidth);
            return suggestUiDpiIdForPortrait(aspectRatio < 1.5 ? 780 : 700);
        }

        return suggestUiDpiIdFallback(context);
    }

    private static int suggestUiDpiIdFallback(Context context) {
        // Uses a threshold of 950 per scale step; returns 5 when the short side reaches every
        // threshold.
        float size = Math.min(displayWidth, displayHeight);
        int n = DisplayDensity.instance.getDensityScales().length;
        for (int i = 0; i < n; i++) {
            if (size < 950 * DisplayDensity.instance.getDensityScales()[i]) {
                return i;
            }
        }
        return 5;
    }

    public static int getMaxDisplaySize() {
        return Math.max(displayWidth, displayHeight);
    }

    public static int getDisplayWidth() {
        return displayWidth;
    }

    public static int getDisplayHeight() {
        return displayHeight;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private static void readSizeRange(Display display, Point outSmallestSize, Point outLargestSize) {
            display.getCurrentSizeRange(outSmallestSize, outLargestSize);
    }

    private static int suggestUiDpiIdForPortrait(float minPortraitSizeUnit) {
        float size = Math.min(displayWidth, displayHeight);
        int n = DisplayDensity.instance.getDensityScales().length;
        for (int i = 0; i < n; i++) {
            float dpiScale = DisplayDensity.instance.getDensityScales()[i];
            if (size < minPortraitSizeUnit * dpiScale) {
                DebugLog.logInfo("suggestUiDpiIdForPortraitOrientation() dpi=" + i + ", portraitWidth=" + size + ", widthThreshold=" + minPortraitSizeUnit + ", dpiScale=" + dpiScale);
                return i;
            }
        }
        return 5;
    }

    public static boolean isNotXiaomi() {
        return !isXiaomi;
    }
}
