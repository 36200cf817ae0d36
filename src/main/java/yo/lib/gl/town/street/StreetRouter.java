/*
 * Builds the list of locations that a man walks in order. findStreet maps each end to a street
 * through its road, then its lane, then the street whose depth holds its z. When the two streets
 * differ, findAvenue searches the host's intersections for an avenue that both streets meet. Two
 * points on that avenue, at the start depth and the finish depth, then go between the ends.
 */
package yo.lib.gl.town.street;

import java.util.ArrayList;

/**
 * Finds the way between two street locations: along the street when both are on it, otherwise to
 * an avenue that crosses both streets, along the avenue in depth and on to the finish.
 */
public class StreetRouter {
    private final StreetLife myHost;

    public StreetRouter(StreetLife streetLife) {
        myHost = streetLife;
    }

    public ArrayList<StreetLocation> buildRoute(StreetLocation start, StreetLocation finish) {
        ArrayList<StreetLocation> route = new ArrayList<>();
        buildRoute(start, finish, route);
        return route;
    }

    /**
     * The route always begins with start. It is [start] for a null finish, and [start, finish]
     * when either street is unknown, the streets are the same or no avenue joins them. Otherwise
     * it is [start, a, b, finish].
     */
    public void buildRoute(StreetLocation start, StreetLocation finish, ArrayList<StreetLocation> route) {
        route.add(start);
        if (finish == null) return;
        Street startStreet = findStreet(start);
        Street finishStreet = findStreet(finish);
        if (startStreet != null && finishStreet != null && startStreet != finishStreet) {
            // An unset x falls back to the middle of its street, so a street from 0 to 100 gives
            // 50. findAvenue then looks for the avenue nearest the average of the two x values.
            float x0 = Float.isNaN(start.x) ? (startStreet.x1 + startStreet.x2) / 2 : start.x;
            float x1 = Float.isNaN(finish.x) ? (finishStreet.x1 + finishStreet.x2) / 2 : finish.x;
            Avenue avenue = findAvenue(startStreet, finishStreet, (x0 + x1) / 2);
            if (avenue != null) {
                float fromZ = Float.isNaN(start.z) ? startStreet.randomiseZ() : start.z;
                float toZ = Float.isNaN(finish.z) ? finishStreet.randomiseZ() : finish.z;
                // Direction is 3 when the walk goes to a greater z, and 4 otherwise, equal depths
                // included. Both avenue points pass the same direction to getXForZ.
                int direction = toZ > fromZ ? 3 : 4;
                StreetLocation a = new StreetLocation();
                a.road = avenue;
                a.z = fromZ;
                a.x = avenue.getXForZ(fromZ, direction);
                route.add(a);
                StreetLocation b = new StreetLocation();
                b.road = avenue;
                b.z = toZ;
                b.x = avenue.getXForZ(toZ, direction);
                route.add(b);
            }
        }
        route.add(finish);
    }

    /**
     * The street of the location: its road or lane, or else the street whose depth holds it.
     */
    public Street findStreet(StreetLocation location) {
        if (location.road instanceof Street) return (Street) location.road;
        if (location.lane != null) return location.lane.street;
        if (Float.isNaN(location.z)) return null;
        Street nearest = null;
        float best = Float.MAX_VALUE;
        for (Street street : myHost.streets) {
            // Inside the depth range the distance is 0; outside it is the gap to the nearer edge.
            // The strict less-than keeps the first street when two distances tie.
            float d = street.containsZ(location.z) ? 0 : Math.min(Math.abs(street.z1 - location.z), Math.abs(street.z2 - location.z));
            if (d < best) {
                best = d;
                nearest = street;
            }
        }
        return nearest;
    }

    /**
     * The avenue nearest to x among those that cross both streets, or null.
     */
    private Avenue findAvenue(Street s1, Street s2, float x) {
        int i1 = myHost.streets.indexOf(s1);
        int i2 = myHost.streets.indexOf(s2);
        Avenue best = null;
        float bestDistance = Float.MAX_VALUE;
        for (Intersection a : myHost.intersections) {
            if (a.streetIndex != i1) continue;
            for (Intersection b : myHost.intersections) {
                if (b.streetIndex != i2 || b.avenueIndex != a.avenueIndex) continue;
                if (a.avenueIndex < 0 || a.avenueIndex >= myHost.avenues.size()) continue;
                Avenue avenue = myHost.avenues.get(a.avenueIndex);
                float d = Math.abs((avenue.x1 + avenue.x2) / 2 - x);
                if (d < bestDistance) {
                    bestDistance = d;
                    best = avenue;
                }
            }
        }
        return best;
    }
}
