/*
 * Tracks the lowest and highest temperature samples seen, each as a timed value. The range grows
 * one sample at a time. It can later move the stored times into local time by a GMT offset,
 * shifting each distinct bound object once.
 */
package yo.lib.model.location.weather;

import java.util.Objects;

import rs.lib.mp.time.DateUtil;
import rs.lib.time.TimedValue;

public final class TemperaturePointRange {

    public TimedValue max;

    public TimedValue min;

    public TemperaturePointRange(TimedValue min, TimedValue max) {
        this.min = min;
        this.max = max;
    }

    /**
     * Folds one sample into the range. NaN is ignored, and a null bound is created from the
     * sample. Otherwise a bound is overwritten in place only on a strictly lower or higher value.
     * E.g. with min 3 and max 7, sample 9 at t moves only max to (t, 9). A second 9 later keeps
     * the earlier time.
     */
    public final void expand2(long time, float value) {
        if (Float.isNaN(value)) {
            return;
        }
        TimedValue minVar = this.min;
        if (minVar != null) {
            if (value < minVar.value) {
                minVar.time = time;
                minVar.value = value;
            }
        } else {
            this.min = new TimedValue(time, value);
        }
        TimedValue maxVar = this.max;
        if (maxVar != null) {
            if (value > maxVar.value) {
                maxVar.time = time;
                maxVar.value = value;
            }
        } else {
            this.max = new TimedValue(time, value);
        }
    }

    public final void toLocalTime(float gmtOffset) {
        TimedValue minVar = this.min;
        if (minVar != null) {
            minVar.time = DateUtil.applyGmtOffset(minVar.time, gmtOffset);
        }
        TimedValue minVar2 = this.min;
        Long minTime = minVar2 != null ? Long.valueOf(minVar2.time) : null;
        TimedValue maxVar = this.max;
        // max is shifted only when it is not the same instance as min, which is already shifted
        if (maxVar != minVar2) {
            TimedValue maxVar2 = this.max;
            if (maxVar2 != null) {
                maxVar2.time = DateUtil.applyGmtOffset(maxVar2.time, gmtOffset);
            }
        }
    }

    public String toString() {
        return "min...\n" + this.min + "\nmax....\n" + this.max;
    }
}
