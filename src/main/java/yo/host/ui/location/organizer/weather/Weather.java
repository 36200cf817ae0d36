/*
 * Value object for a row's weather: temperature text, icon resource id and an updated flag, fixed
 * at construction since no setter exists. equals compares all three fields, with a null
 * temperature equal only to null. hashCode combines the same fields, so equal objects hash alike.
 */
package yo.host.ui.location.organizer.weather;

import kotlin.jvm.internal.Intrinsics;

public final class Weather {
    private int iconResId;
    private final boolean isUpdated;
    private String temperature;

    public Weather(String temperature, int iconResId, boolean isUpdated) {
        this.temperature = temperature;
        this.iconResId = iconResId;
        this.isUpdated = isUpdated;
    }

    public final int getIconResId() {
        return this.iconResId;
    }

    public final String getTemperature() {
        return this.temperature;
    }

    public final boolean isUpdated() {
        return this.isUpdated;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Weather)) {
            return false;
        }
        Weather weather = (Weather) obj;
        return Intrinsics.areEqual(this.temperature, weather.temperature) && this.iconResId == weather.iconResId && this.isUpdated == weather.isUpdated;
    }

    @Override
    public int hashCode() {
        String str = this.temperature;
        // Example: temperature null, iconResId 7 and isUpdated true give ((0 * 31) + 7) * 31 + 1 =
        // 218.
        int hashCode = (((str != null ? str.hashCode() : 0) * 31) + this.iconResId) * 31;
        return hashCode + (this.isUpdated ? 1 : 0);
    }

    @Override
    public String toString() {
        return "Weather(temperature=" + this.temperature + ", iconResId=" + this.iconResId + ", isUpdated=" + this.isUpdated + ")";
    }
}
