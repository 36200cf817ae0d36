/*
 * Converts an angle from degrees to radians through one shared instance.
 */
package rs.lib.mp.astro;

public final class AngleUtils {
    public static final AngleUtils instance = new AngleUtils();

    private AngleUtils() {
    }

    public final double toRadians(double degrees) {
        return (degrees * Math.PI) / 180;
    }
}
