package rs.lib.mp.astro;

public final class AngleUtils {
    public static final AngleUtils instance = new AngleUtils();

    private AngleUtils() {
    }

    /**
     * Converts degrees to radians, so 90 gives π/2.
     */
    public final double toRadians(double d) {
        double d2 = ((double) 180);
        Double.isNaN(d2);
        return (d * 3.141592653589793d) / d2;
    }
}
