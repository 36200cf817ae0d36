/*
 * Mutable result holder that SunMoonCalculator.horizontal fills through set.
 */
package rs.lib.mp.astro;

/**
 * A point on the sky in degrees: azimuth from north, clockwise, and altitude above the horizon
 * (also read as elevation).
 */
public final class AzimuthAltitude {
    public double azimuth;
    public double altitude;
    public double elevation;

    /**
     * Only this method copies altitude into elevation; writing the public fields directly can
     * leave the two apart.
     */
    public final void set(double azimuth, double altitude) {
        this.azimuth = azimuth;
        this.altitude = altitude;
        this.elevation = altitude;
    }

    @Override
    public String toString() {
        return "azimuth=" + azimuth + ", altitude=" + altitude;
    }
}
