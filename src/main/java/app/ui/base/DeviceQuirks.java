/*
 * Lazily created singleton that checks Build.MODEL once, at construction, and sets htcOneM8 when
 * the model equals either of the two names tested.
 */
package app.ui.base;

import android.os.Build;

public class DeviceQuirks {
    private static DeviceQuirks instance;

    public boolean htcOneM8 = false;

    private DeviceQuirks() {
        detectDevice();
    }

    public static synchronized DeviceQuirks getInstance() {
        if (instance == null)
            instance = new DeviceQuirks();

        return instance;
    }

    private void detectDevice() {
        String model = Build.MODEL;
        String manufacturer = Build.MANUFACTURER;

        if ("HTC One_M8".equals(model) || "HTC One M8s".equals(model)) {
            htcOneM8 = true;
        }

    }

}
