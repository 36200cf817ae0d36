/**
 * Stand-in of the app's server (the real one can't be had): an HTTP server on the loopback
 * interface that answers the requests the app makes, each answer computed from the request and
 * the gazetteer. Weather: {serverUrl}/cgi-bin/wimo/server/index.pl?request=current|forecast;
 * location info: request=world (id, id=auto or lat/lon); station list: request=station_list;
 * location search: /cgi-bin/location_suggestion_search/index.pl/autocomplete?term=...;
 * radar tiles: under /radar (RadarStandIn), the radar's base url being getRadarUrl();
 * country flags: /flag/SIZE/CODE.png.
 * Start: java -cp target/classes server.StandInServer [port]; the app reaches it through
 * ServerConfig.initialize(url) (the server url setting) and ServerConfig.label (location search).
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The constructor binds to the loopback address and mounts every handler on one HttpServer before
 * starting it. The handlers are the script, autocomplete, radar, landscape files, photo landscapes
 * and flags. Only the script, autocomplete and flag handlers call failed(). So only they are
 * counted by getRequestCount, and only they use up the failNext budget; radar and landscape
 * requests never fail this way. Weather values come from WeatherModel for the place at a time
 * rounded down to the half hour or the hour. Location info embeds the nearest photo landscapes and
 * a digest hashed from the rest of the node. main starts on port 8765 when no port is given and
 * leaves the server running.
 */
public final class StandInServer {
    public static final String SCRIPT = "/cgi-bin/wimo/server/index.pl";
    public static final String AUTOCOMPLETE = "/cgi-bin/location_suggestion_search/index.pl/autocomplete";
    public static final String RADAR = "/radar";
    public static final String FLAG = "/flag";

    private final HttpServer http;
    private final Gazetteer gazetteer;
    private final PhotoLandscapesStandIn photoLandscapes;
    private final AtomicInteger failures = new AtomicInteger();
    private final AtomicInteger requests = new AtomicInteger();
    private final RadarStandIn radar;

    private StandInServer(int port, Gazetteer gazetteer) throws IOException {
        this.gazetteer = gazetteer;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext(SCRIPT, this::handleScript);
        http.createContext(AUTOCOMPLETE, this::handleAutocomplete);
        radar = new RadarStandIn(http, RADAR);
        new LandscapeFilesStandIn(http, "/landscape");
        photoLandscapes = new PhotoLandscapesStandIn(http, gazetteer);
        http.createContext(FLAG, this::handleFlag);
        http.start();
    }

    /**
     * Starts on the port (0 picks a free one) with the gazetteer named by the system property
     * "standin.gazetteer", stubs/server/gazetteer.tsv by default.
     */
    public static StandInServer start(int port) throws IOException {
        Path file = Paths.get(System.getProperty("standin.gazetteer", "stubs/server/gazetteer.tsv"));
        return new StandInServer(port, new Gazetteer(file));
    }

    public String getUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** The radar tile server's base url (the server url setting's, under /radar), ending with a slash. */
    public String getRadarUrl() {
        return getUrl() + RADAR + "/";
    }

    public RadarStandIn getRadar() {
        return radar;
    }

    public Gazetteer getGazetteer() {
        return gazetteer;
    }

    /**
     * The next n requests fail with HTTP 500, as an overloaded server does.
     */
    public void failNext(int n) {
        failures.set(n);
    }

    public int getRequestCount() {
        return requests.get();
    }

    public void stop() {
        http.stop(0);
    }

    private void handleScript(HttpExchange exchange) throws IOException {
        Map<String, String> q = query(exchange);
        if (failed(exchange)) return;
        String request = q.get("request");
        Object answer;
        if ("current".equals(request)) answer = current(q);
        else if ("forecast".equals(request)) answer = forecast(q);
        else if ("world".equals(request)) answer = world(q, exchange);
        else if ("station_list".equals(request)) answer = stations(q);
        else answer = Json.obj("result", "failure");
        send(exchange, 200, Json.write(answer));
    }

    private void handleAutocomplete(HttpExchange exchange) throws IOException {
        Map<String, String> q = query(exchange);
        if (failed(exchange)) return;
        String term = q.get("term");
        int max = q.containsKey("max_response_count") ? Integer.parseInt(q.get("max_response_count")) : 10;
        List<Object> items = new ArrayList<>();
        if (term != null && term.length() > 0) {
            for (Gazetteer.Place p : gazetteer.search(term, max)) {
                items.add(Json.obj("geoname_id", p.id, "value", p.name + ", " + p.countryCode, "name", p.name, "feature_code", p.featureCode));
            }
        }
        send(exchange, 200, Json.write(items));
    }

    /**
     * A country's flag, GET /flag/SIZE/CODE.png: a plain square of the country's own colour,
     * worked out from its code.
     */
    private void handleFlag(HttpExchange exchange) throws IOException {
        Matcher m = Pattern.compile(FLAG + "/\\d+/([A-Za-z]+)\\.png").matcher(exchange.getRequestURI().getPath());
        if (failed(exchange)) return;
        if (!m.matches()) {
            send(exchange, 404, "Not found");
            return;
        }
        int[] pixels = new int[RadarStandIn.TILE_SIZE * RadarStandIn.TILE_SIZE];
        Arrays.fill(pixels, 0xFF000000 | m.group(1).toLowerCase().hashCode() * 0x9E3779B1 >>> 8);
        byte[] png = RadarStandIn.png(pixels);
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, png.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(png);
        }
    }

    private Object current(Map<String, String> q) {
        Gazetteer.Place place = gazetteer.byId(q.get("location"));
        if (place == null) return notFound();
        String provider = q.containsKey("provider") ? q.get("provider") : "metar";
        long observed = Math.floorDiv(System.currentTimeMillis(), 1800000L) * 1800000L;
        Map<String, Object> weather = new WeatherModel(place, observed).toJson();
        weather.put("updateTime", Json.value(WeatherModel.formatTime(observed)));
        weather.put("provider", Json.obj("id", provider));
        Gazetteer.Place airport = q.containsKey("station") ? gazetteer.byIcao(q.get("station"))
                : "metar".equals(provider) && place.icao != null ? place : null;
        if (airport != null) weather.put("station", stationNode(airport));
        return Json.obj("weather", weather, "location", Json.obj("digest", Json.value(locationNode(place).get("e_digest"))),
                "httpHeaders", Json.obj("maxAge", "1800"), "serverTime", WeatherModel.formatTime(System.currentTimeMillis()));
    }

    /**
     * Hourly intervals for two days from the current hour, then six-hourly to ten days.
     */
    private Object forecast(Map<String, String> q) {
        Gazetteer.Place place = gazetteer.byId(q.get("location"));
        if (place == null) return notFound();
        String provider = q.containsKey("provider") ? q.get("provider") : "yrno";
        long start = Math.floorDiv(System.currentTimeMillis(), 3600000L) * 3600000L;
        long end = start + 10 * 86400000L;
        List<Object> intervals = new ArrayList<>();
        long t = start;
        while (t < end) {
            long step = t < start + 2 * 86400000L ? 3600000L : 6 * 3600000L;
            Map<String, Object> interval = Json.obj("start", WeatherModel.formatTime(t));
            interval.putAll(new WeatherModel(place, t + step / 2).toJson());
            if (t + step >= end) interval.put("finish", WeatherModel.formatTime(end));
            intervals.add(interval);
            t += step;
        }
        Map<String, Object> weather = Json.obj(
                "url", "https://weather.example/forecast/" + place.id,
                "provider", Json.obj("id", provider),
                "link", Json.obj("url", "https://weather.example/forecast/" + place.id),
                "updateTime", Json.value(WeatherModel.formatTime(start)),
                "intervals", Json.obj("interval", intervals, "finish", WeatherModel.formatTime(end)));
        return Json.obj("weather", weather, "httpHeaders", Json.obj("maxAge", "3600"));
    }

    /**
     * Location info by id, by coordinates, or "auto" for the caller's address: a loopback caller
     * gets the place named by the system property "standin.ip.place", the first place by default.
     */
    private Object world(Map<String, String> q, HttpExchange exchange) {
        String id = q.get("id");
        Gazetteer.Place place;
        if ("auto".equals(id)) {
            InetAddress address = exchange.getRemoteAddress().getAddress();
            List<Gazetteer.Place> all = gazetteer.all();
            place = address.isLoopbackAddress()
                    ? gazetteer.byId(System.getProperty("standin.ip.place", all.get(0).id))
                    : all.get(Math.floorMod(address.hashCode(), all.size()));
        } else if (id != null) {
            place = gazetteer.byId(id);
        } else if (q.containsKey("lat") && q.containsKey("lon")) {
            place = gazetteer.nearest(Double.parseDouble(q.get("lat")), Double.parseDouble(q.get("lon")));
        } else {
            place = null;
        }
        if (place == null) return notFound();
        return Json.obj("location", locationNode(place));
    }

    /**
     * A place's location info; its digest (e_digest) changes with its content, as when a landscape
     * near it is added.
     */
    private Map<String, Object> locationNode(Gazetteer.Place place) {
        String seasons = place.latitude >= 0
                ? "03.10:spring/06.01:summer/09.15:autumn/11.20:winter"
                : "03.15:autumn/05.20:winter/09.10:spring/11.25:summer";
        Map<String, Object> node = Json.obj(
                "id", place.id,
                "name", place.name,
                "path", place.countryId + "/" + place.regionId + "/" + place.id,
                "latitude", String.valueOf(place.latitude),
                "longitude", String.valueOf(place.longitude),
                "e_time_zone", place.timeZone,
                "season_map", seasons,
                "icao_id", place.icao,
                "feature_code", place.featureCode,
                "landscapes", Json.obj("l", photoLandscapes.landscapesOf(place)));
        node.put("e_digest", Integer.toHexString(Json.write(node).hashCode()));
        return node;
    }

    /**
     * Airport stations of the places within 500 km of the point, nearest first.
     */
    private Object stations(Map<String, String> q) {
        double lat = Double.parseDouble(q.get("lat"));
        double lon = Double.parseDouble(q.get("lon"));
        List<Gazetteer.Place> near = new ArrayList<>();
        for (Gazetteer.Place p : gazetteer.all()) {
            if (p.icao != null && Gazetteer.distanceKm(lat, lon, p.latitude, p.longitude) < 500) near.add(p);
        }
        near.sort((a, b) -> Double.compare(Gazetteer.distanceKm(lat, lon, a.latitude, a.longitude), Gazetteer.distanceKm(lat, lon, b.latitude, b.longitude)));
        List<Object> list = new ArrayList<>();
        List<String> seen = new ArrayList<>();
        for (Gazetteer.Place p : near) {
            if (seen.contains(p.icao)) continue;
            seen.add(p.icao);
            list.add(stationNode(p));
        }
        return Json.obj("station", list);
    }

    /**
     * The airport station of a place: its ICAO code, the place's name and position.
     */
    private static Map<String, Object> stationNode(Gazetteer.Place p) {
        return Json.obj("id", p.icao, "name", p.name, "type", "metar",
                "latitude", String.valueOf(p.latitude), "longitude", String.valueOf(p.longitude));
    }

    private static Object notFound() {
        return Json.obj("error", Json.obj("$t", "Location not found"));
    }

    private boolean failed(HttpExchange exchange) throws IOException {
        requests.incrementAndGet();
        if (failures.get() <= 0) return false;
        failures.decrementAndGet();
        send(exchange, 500, "Internal Server Error");
        return true;
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> result = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null) return result;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq == -1 ? pair : pair.substring(0, eq);
            String value = eq == -1 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            result.putIfAbsent(key, value);
        }
        return result;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        StandInServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("Stand-in server at " + s.getUrl());
    }
}
