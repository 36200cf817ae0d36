/**
 * Stand-in of the app's server (not the real service): the places it knows, read from
 * gazetteer.tsv (id, name, country id, country code, region id, latitude, longitude, time zone,
 * ICAO, feature code).
 */
package server;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class Gazetteer {
    public static final class Place {
        public String id;
        public String name;
        public String countryId;
        public String countryCode;
        public String regionId;
        public double latitude;
        public double longitude;
        public String timeZone;
        public String icao;
        public String featureCode;

        /**
         * Standard offset from GMT in hours, e.g. "-03:30" gives -3.5.
         */
        public double timeZoneHours() {
            int sign = timeZone.startsWith("-") ? -1 : 1;
            String[] hm = timeZone.substring(1).split(":");
            return sign * (Integer.parseInt(hm[0]) + Integer.parseInt(hm[1]) / 60.0);
        }
    }

    private final List<Place> places = new ArrayList<>();

    public Gazetteer(Path file) throws IOException {
        try (BufferedReader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            String line;
            while ((line = r.readLine()) != null) {
                if (line.isEmpty() || line.startsWith("#")) continue;
                String[] c = line.split("\t");
                Place p = new Place();
                p.id = c[0];
                p.name = c[1];
                p.countryId = c[2];
                p.countryCode = c[3];
                p.regionId = c[4];
                p.latitude = Double.parseDouble(c[5]);
                p.longitude = Double.parseDouble(c[6]);
                p.timeZone = c[7];
                p.icao = "-".equals(c[8]) ? null : c[8];
                p.featureCode = c[9];
                places.add(p);
            }
        }
    }

    public List<Place> all() {
        return places;
    }

    /**
     * The place with this geoname id ("gn:" prefix allowed), or null.
     */
    public Place byId(String id) {
        if (id == null) return null;
        if (id.startsWith("gn:")) id = id.substring(3);
        for (Place p : places) {
            if (p.id.equals(id)) return p;
        }
        return null;
    }

    /**
     * The first place whose airport has this ICAO code, or null.
     */
    public Place byIcao(String icao) {
        for (Place p : places) {
            if (icao.equals(p.icao)) return p;
        }
        return null;
    }

    /**
     * The place nearest to the point.
     */
    public Place nearest(double lat, double lon) {
        Place best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Place p : places) {
            double d = distanceKm(lat, lon, p.latitude, p.longitude);
            if (d < bestDistance) {
                bestDistance = d;
                best = p;
            }
        }
        return best;
    }

    /**
     * Places whose name starts with the term (case-insensitive), then those that contain it.
     */
    public List<Place> search(String term, int max) {
        String t = term.toLowerCase(Locale.ROOT);
        List<Place> result = new ArrayList<>();
        for (Place p : places) {
            if (result.size() < max && p.name.toLowerCase(Locale.ROOT).startsWith(t)) result.add(p);
        }
        for (Place p : places) {
            if (result.size() < max && !result.contains(p) && p.name.toLowerCase(Locale.ROOT).contains(t)) result.add(p);
        }
        return result;
    }

    public static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * 6371 * Math.asin(Math.sqrt(a));
    }
}
