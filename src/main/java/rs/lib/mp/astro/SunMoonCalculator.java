/*
 * Its only state is the time in ms and the shared result object. sunPositionAt and moonPositionAt
 * return fresh objects, while compute overwrites the same TwilightState on every call. Each path
 * turns the time into days with toDays and takes right ascension and declination from sunCoords or
 * moonCoords. horizontal then turns these into azimuth and altitude at the place.
 */
package rs.lib.mp.astro;

/**
 * Sun and moon positions from the usual low-precision formulas (ecliptic coordinates from the
 * mean anomaly, then hour angle at the place). Set the time with setTime(), then ask positions.
 */
public final class SunMoonCalculator {
    private static final double RAD = Math.PI / 180;
    private static final double OBLIQUITY = RAD * 23.4397;
    private static final double SUN_DISTANCE_KM = 149598000;

    /**
     * One object per calculator, reused by compute; copy any values that must outlast the next
     * call.
     */
    public final TwilightState result = new TwilightState();
    private long time;

    public final void setTime(long gmt) {
        time = gmt;
    }

    public final long getTime() {
        return time;
    }

    public final AzimuthAltitude sunPositionAt(GeoPosition p) {
        AzimuthAltitude result = new AzimuthAltitude();
        double d = toDays(time);
        double[] c = sunCoords(d);
        horizontal(d, p, c[0], c[1], result);
        return result;
    }

    public final AzimuthAltitude getSunPositionAt(GeoPosition p) {
        return sunPositionAt(p);
    }

    public final AzimuthAltitude moonPositionAt(GeoPosition p) {
        AzimuthAltitude result = new AzimuthAltitude();
        double d = toDays(time);
        double[] c = moonCoords(d);
        horizontal(d, p, c[0], c[1], result);
        return result;
    }

    /**
     * Fills result with sun and moon positions and the moon's phase for the place, and returns it.
     */
    public final TwilightState compute(GeoPosition p) {
        double d = toDays(time);
        double[] s = sunCoords(d);
        double[] m = moonCoords(d);
        horizontal(d, p, s[0], s[1], result.sunPosition);
        horizontal(d, p, m[0], m[1], result.moonPosition);

        // phi is the angle on the sky between the sun and the moon.
        double phi = Math.acos(Math.sin(s[1]) * Math.sin(m[1]) + Math.cos(s[1]) * Math.cos(m[1]) * Math.cos(s[0] - m[0]));
        // inc is the moon's phase angle: 0 when fully lit, π when dark. It weighs the moon
        // distance m[2] against the sun distance, both in km.
        double inc = Math.atan2(SUN_DISTANCE_KM * Math.sin(phi), m[2] - SUN_DISTANCE_KM * Math.cos(phi));
        double angle = Math.atan2(Math.cos(s[1]) * Math.sin(s[0] - m[0]),
                Math.sin(s[1]) * Math.cos(m[1]) - Math.cos(s[1]) * Math.sin(m[1]) * Math.cos(s[0] - m[0]));
        // inc 0 gives 1, inc π/2 gives 0.5, inc π gives 0.
        result.illuminatedFraction = (1 + Math.cos(inc)) / 2;
        // The sign of angle picks the half of the cycle: inc π/2 gives 0.25 when angle is negative
        // and 0.75 otherwise; inc 0 gives 0.5.
        result.moonPhase = 0.5 + 0.5 * inc * (angle < 0 ? -1 : 1) / Math.PI;
        result.moonAngle = angle / RAD;
        // Both flags are true just when moonPhase is below 0.5, which needs a negative angle.
        result.visible = result.moonPhase < 0.5;
        result.moonGrowing = result.visible;
        return result;
    }

    private static double toDays(long ms) {
        // ms to days from a fixed origin: 0 gives −10,957.5 and 946,728,000,000 gives 0; the
        // fraction keeps the time of day.
        return ms / 86400000.0 + 2440587.5 - 2451545;
    }

    /**
     * Right ascension and declination of the sun, radians.
     */
    static double[] sunCoords(double d) {
        // m is the mean anomaly and c the correction added to it. l is the sun's ecliptic
        // longitude, and its ecliptic latitude is taken as 0.
        double m = RAD * (357.5291 + 0.98560028 * d);
        double c = RAD * (1.9148 * Math.sin(m) + 0.02 * Math.sin(2 * m) + 0.0003 * Math.sin(3 * m));
        double l = m + c + RAD * 102.9372 + Math.PI;
        return new double[]{rightAscension(l, 0), declination(l, 0)};
    }

    /**
     * Right ascension, declination (radians) and distance (km) of the moon.
     */
    static double[] moonCoords(double d) {
        // Mean longitude and anomaly, plus the main periodic terms, give ecliptic l and b. dist
        // then ranges from 364,096 to 405,906 km.
        double lon = RAD * (218.316 + 13.176396 * d);
        double m = RAD * (134.963 + 13.064993 * d);
        double f = RAD * (93.272 + 13.229350 * d);
        double l = lon + RAD * 6.289 * Math.sin(m);
        double b = RAD * 5.128 * Math.sin(f);
        double dist = 385001 - 20905 * Math.cos(m);
        return new double[]{rightAscension(l, b), declination(l, b), dist};
    }

    /**
     * rightAscension and declination rotate ecliptic l and b by OBLIQUITY into equatorial
     * coordinates, all in radians.
     */
    private static double rightAscension(double l, double b) {
        return Math.atan2(Math.sin(l) * Math.cos(OBLIQUITY) - Math.tan(b) * Math.sin(OBLIQUITY), Math.cos(l));
    }

    private static double declination(double l, double b) {
        return Math.asin(Math.sin(b) * Math.cos(OBLIQUITY) + Math.cos(b) * Math.sin(OBLIQUITY) * Math.sin(l));
    }

    static void horizontal(double d, GeoPosition p, double ra, double dec, AzimuthAltitude out) {
        double phi = RAD * p.getLatitude();
        // Local sidereal time in radians; adding the longitude makes east positive. h is the hour
        // angle.
        double siderealTime = RAD * (280.16 + 360.9856235 * d) + RAD * p.getLongitude();
        double h = siderealTime - ra;
        double altitude = Math.asin(Math.sin(phi) * Math.sin(dec) + Math.cos(phi) * Math.cos(dec) * Math.cos(h));
        // atan2 gives −π..π, and adding π moves the azimuth to 0..2π, read from north; set then
        // receives 0..360 degrees.
        double azimuth = Math.atan2(Math.sin(h), Math.cos(h) * Math.sin(phi) - Math.tan(dec) * Math.cos(phi)) + Math.PI;
        out.set(azimuth / RAD, altitude / RAD);
    }
}
