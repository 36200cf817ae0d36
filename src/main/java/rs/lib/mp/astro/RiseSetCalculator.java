/*
 * All the work happens in the constructor. It samples the altitude every hour across the day and
 * takes the first upward and first downward crossing of the threshold. It refines each crossing by
 * bisection, then shifts both by the time zone.
 */
package rs.lib.mp.astro;

/**
 * Rise and set of the sun or the moon during one day, for an event of SolarEvents ("sunRiseSet",
 * "humanDark", "moonRiseSet", ...): the moments the body crosses the event's altitude.
 * Times are local (GMT plus the time zone), 0 when the crossing doesn't happen that day.
 */
public final class RiseSetCalculator {
    private static final long STEP_MS = 3600000L;

    private final long riseMillis;
    private final long setMillis;
    private final String eventId;

    /**
     * @param gmt start of the day, GMT
     * @param timeZone hours
     */
    public RiseSetCalculator(GeoPosition position, long gmt, float timeZone, String eventId) {
        this.eventId = eventId;
        // An event id starting with "moon" tracks the moon; every other id tracks the sun.
        boolean moon = eventId.startsWith("moon");
        // The value from getAngle is used as a sine: asin turns it into h0, the threshold altitude
        // in degrees.
        double h0 = Math.asin(SolarEvents.getAngle(eventId)) * 180 / Math.PI;
        long rise = 0;
        long set = 0;
        double prev = altitude(moon, position, gmt) - h0;
        // Takes 25 samples from gmt to gmt + 24 h; a sign change of altitude − h0 between
        // neighbours marks a crossing within that hour.
        for (long t = gmt + STEP_MS; t <= gmt + 24 * STEP_MS; t += STEP_MS) {
            double next = altitude(moon, position, t) - h0;
            // rise == 0 keeps only the first upward crossing. A body that is up all day, or down
            // all day, never changes sign and keeps 0.
            if (prev < 0 && next >= 0 && rise == 0) rise = crossing(moon, position, h0, t - STEP_MS, t);
            if (prev >= 0 && next < 0 && set == 0) set = crossing(moon, position, h0, t - STEP_MS, t);
            prev = next;
        }
        // Hours to ms: 5.5 gives 19,800,000. A 0 result stays 0, so "no crossing" never becomes a
        // time.
        long offset = (long) (timeZone * 3600000L);
        riseMillis = rise == 0 ? 0 : rise + offset;
        setMillis = set == 0 ? 0 : set + offset;
    }

    private static double altitude(boolean moon, GeoPosition position, long t) {
        SunMoonCalculator c = new SunMoonCalculator();
        c.setTime(t);
        return (moon ? c.moonPositionAt(position) : c.sunPositionAt(position)).altitude;
    }

    /**
     * Bisects to a minute the moment between a and b where the altitude crosses h0.
     */
    private static long crossing(boolean moon, GeoPosition position, double h0, long a, long b) {
        double fa = altitude(moon, position, a) - h0;
        // The bracket always holds one side below h0 and one at or above it. Six halvings take
        // 3,600,000 ms down to 56,250, using seven altitude calls in all.
        while (b - a > 60000L) {
            long m = (a + b) / 2;
            double fm = altitude(moon, position, m) - h0;
            if ((fa < 0) == (fm < 0)) {
                a = m;
                fa = fm;
            } else {
                b = m;
            }
        }
        // The midpoint of the last bracket is within about 28 s of the crossing.
        return (a + b) / 2;
    }

    public final long getRiseMillis() {
        return riseMillis;
    }

    public final long getSetMillis() {
        return setMillis;
    }

    public final long getRiseTime() {
        return riseMillis;
    }

    public final long getSetTime() {
        return setMillis;
    }

    @Override
    public String toString() {
        return eventId + ": rise=" + riseMillis + ", set=" + setMillis;
    }
}
