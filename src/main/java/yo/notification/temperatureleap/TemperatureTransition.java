/*
 * Immutable record of one temperature change: a start time and temperature, and an end time and
 * temperature.
 */
package yo.notification.temperatureleap;

public final class TemperatureTransition {

    public TemperatureTransition(long fromTime, float fromTemp, long toTime, float toTemp) {
        this.fromTime = fromTime;
        this.fromTemp = fromTemp;
        this.toTime = toTime;
        this.toTemp = toTemp;
    }

    public final long getToTime() {
        return this.toTime;
    }

    public final float getToTemp() {
        return this.toTemp;
    }

    public final long getFromTime() {
        return this.fromTime;
    }

    public final float getFromTemp() {
        return this.fromTemp;
    }

    /**
     * Example: 5 to 12 and 12 to 5 both give 7, so compare fromTemp and toTemp to find the
     * direction.
     */
    public final float getTempDelta() {
        return Math.abs(this.fromTemp - this.toTemp);
    }

    private final long fromTime;
    private final float fromTemp;
    private final long toTime;

    private final float toTemp;
}
