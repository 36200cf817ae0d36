/**
 * The radar part of the stand-in server (the real tile server can't be had): StandInServer mounts
 * it under {@link StandInServer#RADAR}, the radar's base url being {@link StandInServer#getRadarUrl()}
 * (the app takes it from the server address setting). The three calls the radar
 * makes, relative to that base:
 * POST authorize/token (form user, password: any pair, empty ones too, signs in and gets a token),
 * GET api/v1/capabilities and GET api/v1/image/tile/{z}/{x}/{y}/{time}/{id} (both with
 * "Authorization: Bearer token"). Capabilities list the radar layers (5, 10, 20, 21: every five
 * minutes over the last two hours) and the forecast layers (22: every 15 minutes from an hour ago
 * to six hours ahead, then hourly to a day; 1: hourly from three hours ago to three days), times
 * in GMT. A tile is a 256 px PNG whose precipitation is computed for each pixel from its latitude,
 * longitude and the requested time: bands of rain that drift east as time goes on.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Tokens from handleToken stay in a concurrent set for the server's lifetime; authorized() checks
 * them before capabilities and tiles are served. Each tile request is recorded as z/x/y/time in a
 * copy-on-write list that getServedTiles exposes. tilePixels maps each pixel centre through
 * inverse Web Mercator to a latitude and longitude, then through precipitation and color. png
 * encodes the result by hand as a single-IDAT RGBA image with CRC32-checked chunks. Capability
 * times are written by format without a zone letter, while parse accepts only strings ending in Z.
 */
public final class RadarStandIn {
    static final int TILE_SIZE = 256;
    private static final long FIVE_MINUTES = 300000L;
    private static final long QUARTER = 900000L;
    private static final long HOUR = 3600000L;

    private final String prefix;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final List<String> served = new CopyOnWriteArrayList<>();

    /**
     * Serves the radar calls on the server under the prefix (like "/radar", no trailing slash).
     */
    RadarStandIn(HttpServer http, String prefix) {
        this.prefix = prefix;
        http.createContext(prefix + "/authorize/token", this::handleToken);
        http.createContext(prefix + "/api/v1/capabilities", this::handleCapabilities);
        http.createContext(prefix + "/api/v1/image/tile/", this::handleTile);
    }

    private void handleToken(HttpExchange exchange) throws IOException {
        Map<String, String> form = parseQuery(readBody(exchange));
        String user = form.get("user");
        String password = form.get("password");
        if (!"POST".equals(exchange.getRequestMethod())) {
            send(exchange, 405, "text/plain", "POST required".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String token = Integer.toHexString((user + ":" + password).hashCode()) + Long.toHexString(System.nanoTime());
        tokens.add(token);
        String json = "{\"access_token\":\"" + token + "\",\"expires_in\":3600,\"token_type\":\"bearer\"}";
        send(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    private boolean authorized(HttpExchange exchange) throws IOException {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header != null && header.startsWith("Bearer ") && tokens.contains(header.substring(7))) {
            return true;
        }
        send(exchange, 401, "text/plain", "Unauthorized".getBytes(StandardCharsets.UTF_8));
        return false;
    }

    private void handleCapabilities(HttpExchange exchange) throws IOException {
        if (!authorized(exchange)) return;
        long now = System.currentTimeMillis();
        List<String> images = new ArrayList<>();
        for (int id : new int[]{5, 10, 20, 21}) {
            long current = Math.floorDiv(now, FIVE_MINUTES) * FIVE_MINUTES;
            images.add(layer(id, "Radar " + id, 3, 9, times(current - 2 * HOUR, current, FIVE_MINUTES, current, current), current));
        }
        long quarter = Math.floorDiv(now, QUARTER) * QUARTER;
        List<Long> nowcast = times(quarter - HOUR, quarter + 6 * HOUR, QUARTER, quarter + 6 * HOUR + HOUR, quarter + 24 * HOUR);
        images.add(layer(22, "Precipitation forecast 15 min", 1, 9, nowcast, quarter));
        long hour = Math.floorDiv(now, HOUR) * HOUR;
        images.add(layer(1, "Precipitation forecast", 1, 9, times(hour - 3 * HOUR, hour + 72 * HOUR, HOUR, hour, hour), hour));
        send(exchange, 200, "application/json", ("{\"images\":[" + String.join(",", images) + "]}").getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Times from start to end by step, then hourly from hourlyFrom to hourlyTo.
     */
    private static List<Long> times(long start, long end, long step, long hourlyFrom, long hourlyTo) {
        List<Long> list = new ArrayList<>();
        for (long t = start; t <= end; t += step) list.add(t);
        for (long t = hourlyFrom; t <= hourlyTo && t > end; t += HOUR) list.add(t);
        return list;
    }

    private static String layer(int id, String title, int minZoom, int maxZoom, List<Long> times, long current) {
        List<String> available = new ArrayList<>();
        for (Long t : times) available.add("\"" + format(t) + "\"");
        return "{\"id\":" + id + ",\"title\":\"" + title + "\""
                + ",\"extent\":{\"minZoom\":" + minZoom + ",\"maxZoom\":" + maxZoom + "}"
                + ",\"times\":{\"available\":[" + String.join(",", available) + "],\"current\":" + times.indexOf(current) + "}}";
    }

    private void handleTile(HttpExchange exchange) throws IOException {
        if (!authorized(exchange)) return;
        String[] parts = exchange.getRequestURI().getPath().substring((prefix + "/api/v1/image/tile/").length()).split("/");
        if (parts.length != 5) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        long time;
        try {
            time = parse(URLDecoder.decode(parts[3], "UTF-8"));
        } catch (ParseException e) {
            send(exchange, 400, "text/plain", ("Invalid date format: " + parts[3]).getBytes(StandardCharsets.UTF_8));
            return;
        }
        int z = Integer.parseInt(parts[0]);
        int x = Integer.parseInt(parts[1]);
        int y = Integer.parseInt(parts[2]);
        served.add(z + "/" + x + "/" + y + "/" + time);
        send(exchange, 200, "image/png", png(tilePixels(z, x, y, time)));
    }

    /** The tiles served so far, each as z/x/y/time (time in ms). */
    public List<String> getServedTiles() {
        return served;
    }

    /**
     * Precipitation intensity 0..1 at a place and time.
     */
    public static double precipitation(double latitude, double longitude, long time) {
        double hours = time / (double) HOUR;
        double band = Math.sin(Math.toRadians(latitude) * 9 + Math.toRadians(longitude - hours * 4) * 6);
        double cell = Math.cos(Math.toRadians(longitude) * 5 - hours * 0.7 + Math.toRadians(latitude) * 3);
        return Math.max(0, band * cell - 0.25) / 0.75;
    }

    static int[] tilePixels(int z, int x, int y, long time) {
        int[] pixels = new int[TILE_SIZE * TILE_SIZE];
        double n = Math.pow(2, z);
        for (int py = 0; py < TILE_SIZE; py++) {
            double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * (y + (py + 0.5) / TILE_SIZE) / n))));
            for (int px = 0; px < TILE_SIZE; px++) {
                double longitude = (x + (px + 0.5) / TILE_SIZE) / n * 360 - 180;
                pixels[py * TILE_SIZE + px] = color(precipitation(latitude, longitude, time));
            }
        }
        return pixels;
    }

    /** Transparent where dry; green, then yellow, then red as it rains harder. */
    private static int color(double intensity) {
        if (intensity <= 0) return 0;
        if (intensity < 0.5) return 0xFF00C855;
        if (intensity < 0.8) return 0xFFFFEB00;
        return 0xFFEB008C;
    }

    static byte[] png(int[] argb) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int row = 0; row < TILE_SIZE; row++) {
            raw.write(0);
            for (int col = 0; col < TILE_SIZE; col++) {
                int c = argb[row * TILE_SIZE + col];
                raw.write((c >> 16) & 0xff);
                raw.write((c >> 8) & 0xff);
                raw.write(c & 0xff);
                raw.write((c >>> 24) & 0xff);
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        while (!deflater.finished()) {
            compressed.write(buffer, 0, deflater.deflate(buffer));
        }
        deflater.end();

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(header);
        h.writeInt(TILE_SIZE);
        h.writeInt(TILE_SIZE);
        h.write(new byte[]{8, 6, 0, 0, 0});
        chunk(out, "IHDR", header.toByteArray());
        chunk(out, "IDAT", compressed.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        d.writeInt(data.length);
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        d.write(typeBytes);
        d.write(data);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        d.writeInt((int) crc.getValue());
    }

    private static SimpleDateFormat gmtFormat(String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        f.setLenient(false);
        return f;
    }

    /** Capabilities times are written without a zone suffix; they are GMT. */
    static String format(long time) {
        return gmtFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date(time));
    }

    static long parse(String text) throws ParseException {
        if (!text.matches("\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}Z")) {
            throw new ParseException(text, 0);
        }
        return gmtFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").parse(text).getTime();
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
            return out.toString("UTF-8");
        }
    }

    private static Map<String, String> parseQuery(String text) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (text == null || text.isEmpty()) return map;
        for (String pair : text.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) map.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
        }
        return map;
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
