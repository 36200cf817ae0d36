/*
 * Plain result holder. compute writes into this one object each time, through its final
 * AzimuthAltitude references, so anyone holding it sees the values change with every compute.
 */
package rs.lib.mp.astro;

/**
 * Sun and moon state at one moment and place, filled by SunMoonCalculator.compute().
 * sun and sunPosition, moon and moonPosition name the same objects.
 */
public final class TwilightState {
    public final AzimuthAltitude sunPosition = new AzimuthAltitude();
    public final AzimuthAltitude sun = sunPosition;
    public final AzimuthAltitude moonPosition = new AzimuthAltitude();
    public final AzimuthAltitude moon = moonPosition;
    /**
     * Place in the lunar cycle, 0 new moon, 0.5 full moon, up to 1.
     */
    public double moonPhase;
    /**
     * Lit part of the moon disc, 0..1.
     */
    public double illuminatedFraction;
    /**
     * Angle of the moon's bright limb, degrees.
     */
    public double moonAngle;
    /**
     * True while the moon is waxing.
     */
    public boolean visible;
    /**
     * Same as visible.
     */
    public boolean moonGrowing;

    /**
     * Prints the positions and moonPhase only; the fraction, the angle and the flags are left out.
     */
    @Override
    public String toString() {
        return "sun: " + sunPosition + ", moon: " + moonPosition + ", moonPhase=" + moonPhase;
    }
}
