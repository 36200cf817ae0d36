/*
 * Computes, once per process, a density figure for the device. The figure is a fixed value from a
 * table of model names, some of which also check the manufacturer; if no entry matches, it is
 * derived from the display metrics. The singleton is built lazily under the class lock, and
 * computeDpi stores both the figure and a quirk flag that only some of the listed models set.
 */
package app.ui.base;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import app.core.SystemContext;
import app.util.DeviceUtils;

public class DeviceDpi {
    private static DeviceDpi instance;
    /**
     * True only for table entries that set isQuirk; entries that only assign a value leave it
     * false, and so does the computed fallback.
     */
    private boolean quirk;
    private int dpi;

    private DeviceDpi() {
        dpi = -1;
        quirk = false;

        computeDpi();
    }

    public static synchronized DeviceDpi getInstance() {
        if (instance == null)
            instance = new DeviceDpi();

        return instance;
    }

    /**
     * The checks run in order and none of them returns early, so a later match overwrites an
     * earlier one; a model that passes several tests gets the last value assigned.
     */
    private int computeDpi() {
        String model = Build.MODEL;
        String manufacturer = Build.MANUFACTURER;
        int dpi = -1;

        // Per-model overrides for devices whose reported density is not usable.

        boolean isQuirk = false;

        if (model.equals("HTC Incredible S")) {
            dpi = 78;
            isQuirk=true;
        }
        if (model.equals("HTC One X")) {
            dpi = 110;
            isQuirk=true;
        }

        if (model.equals("HTC One_M8")) {
            dpi = 310;
            isQuirk=true;
        }

        if (model.equals("ME173X")) {
            dpi = 130;
        }

        if (model.equals("SPH-M820-BST")) {
            dpi = 80;
            isQuirk=true;
        }

        if (model.equals("SPH-L720")) {
            dpi = 170;
            isQuirk=true;
        }

        if (model.equals("SM-A510")) {
            dpi = 270;
        }

        if (model.equals("SM-G930F")) {
            dpi = 460;
        }

        if (model.equals("SM-P601")) {
            dpi =60;
        }
        if (model.equals("SM-N900") ||
                model.equals("SM-N900A"))
            dpi =400;

        if (model.equals("SM-N910F"))
            dpi =520;

        if (model.equals("SM-N9005"))
            dpi =320;

        if (model.equals("SM-S890L"))
            dpi = 130;

        if (model.equals("SM-T705"))
            dpi =175;

        if (model.equals("C5170") || model.equals("C5155"))
            dpi = 66;

        if (model.equals("\u04216603")) // starts with a Cyrillic capital Es
            dpi = 340;

        if (model.equalsIgnoreCase("GT-I9190"))
            dpi = 150;

        // This tests whether the model contains "GT-I930", so it matches every model name in that
        // family, such as "GT-I9300" and "GT-I9305".
        if (model.indexOf("GT-I930") != -1) {
            dpi = 210;
        }

        if (model.equalsIgnoreCase("GT-I9505"))
            dpi = 290;


        if (model.equalsIgnoreCase("GT-N7000"))
            dpi = 200;


        if (model.equalsIgnoreCase("GT-N7100"))
            dpi = 170;

        if (model.equals("IQ238")) {
            dpi = 90;
            isQuirk = true;
        }

        // These entries match only when the manufacturer matches too; the same model string from
        // another maker falls through to the computed value.
        if (model.equals("M1") && "HT".equals(manufacturer)) {
            dpi = 90;
        }

        if (model.equals("ALCATEL ONE TOUCH 7047D")) {
            if ("TCT".equals(manufacturer))
                dpi = 100;
        }
        if (model.equals("Philips W3500")) {
            if ("Philips".equals(manufacturer))
                dpi = 100;
        }

        if (model.equals("K01A")) {
            if ("asus".equals(manufacturer))
                dpi = 120;
        }

        if (model.equals("MT13")) {
            dpi = 190;
        }

        if (model.equalsIgnoreCase("Lenovo K900_ROW")) {
            dpi = 260;
        }
        if (model.equalsIgnoreCase("Lenovo A7000-a")) {
            dpi = 200;
        }
        if (model.equals("A1-840FHD")) {
            dpi = 285;
        }
        if (model.equals("D6653")) {
            dpi = 105;
        }

        if (model.equals("D6503")) {
            dpi = 420;
        }

        if (model.equals("ZTE V807")) {
            dpi = 70;
        }

        if (model.equals("LG-D802")) {
            dpi = 400;
        }

        if (model.equals("7043K")) {
            dpi = 100;
        }

        if (model.equals("M353")) {
            dpi = 200;
        }

        // The exact name is tested before the prefix branch because that name also starts with the
        // prefix; the else keeps its 470 from being overwritten with 400.
        if (model.equals("Pixel XL")) {
            dpi = 470;
            isQuirk = true;
        } else if (model.equals("Pixel") || model.startsWith("Pixel")) {
            dpi = 400;
            isQuirk = true;
        }

        if (model.equals("Android SDK built for x86")) {
            dpi = 400;
            isQuirk=true;
        }

        if (model.equals("Nexus 5")) {
            dpi = 460;
        }

        // No override: half the reported density, plus the navigation bar when it is shown on screen.
        if (dpi == -1) {
            // Needs SystemContext to hold a context. For example, a densityDpi of 480 gives 240,
            // and when the navigation bar is drawn on screen, DeviceUtils' bar height is added to
            // that.
            Context context = SystemContext.getInstance().getContext();
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            dpi = (int) (0.5f * metrics.densityDpi);
            if (DeviceUtils.hasSoftwareNavigation(context)) {
                dpi += DeviceUtils.getNavigationBarHeight(context);
            }

        }

        // Both fields are written only here, during construction, so getDpi and isQuirk always
        // return the values from this one computation.
        this.dpi = dpi;

        this.quirk = isQuirk;

        return dpi;
    }

    public int getDpi() {
        return dpi;
    }

    public boolean isQuirk() {
        return quirk;
    }
}
