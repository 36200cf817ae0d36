/**
 * Stand-in for the landscape server (the real one can't be had): its photo landscapes are the
 * landscapes under the directory named by the system property "standin.appdata"
 * (stubs/server/appdata by default), sorted by name. Photo landscape N is landscape number N (a
 * larger N counts round again); its photo is that landscape's summer art over a sky colour worked
 * out from its name, its mask the art's outline, and it was taken at the gazetteer's place number N
 * counted from the end. GET /api/showcase: one group listing landscapes 1 to the count, its version the time of the
 * newest landscape (only the version with version_only=true); GET
 * /api/randomize_landscape?current=ID&counter=C: a landscape other than current, picked by the
 * counter; GET /l/N/landscape.ywlj, photo.jpg, mask.png or thumb.jpg.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

/**
 * Every request lists the landscape directory again, so ids follow the sorted folder names at that
 * moment, and adding a folder can renumber the others. landscapesOf ranks all ids by
 * Gazetteer.distanceKm from the place and keeps the ten nearest. takenAt indexes the gazetteer
 * list backwards with floorMod, so any id maps to some place. handleFile reads summer.png again on
 * each request. It builds the photo or the mask pixel by pixel from that image's alpha, and it
 * answers 404 before any lookup when the path doesn't match or no folders exist.
 */
final class PhotoLandscapesStandIn {
    private static final Pattern FILE = Pattern.compile("/l/(\\d+)/(landscape\\.ywlj|photo\\.jpg|mask\\.png|thumb\\.jpg)");
    private final Path root = Paths.get(System.getProperty("standin.appdata", "stubs/server/appdata")).resolve("landscape");
    private final Gazetteer gazetteer;

    PhotoLandscapesStandIn(HttpServer http, Gazetteer gazetteer) {
        this.gazetteer = gazetteer;
        http.createContext("/api/showcase", this::handleShowcase);
        http.createContext("/api/randomize_landscape", this::handleRandomize);
        http.createContext("/l/", this::handleFile);
    }

    /**
     * The "landscapes" field of a place's location info: the photo landscapes nearest the place, at
     * most ten, nearest first, each with the place where it was taken.
     */
    List<Object> landscapesOf(Gazetteer.Place place) {
        List<Integer> ids = new ArrayList<>();
        for (int id = 1; id <= names().size(); id++) ids.add(id);
        ids.sort(Comparator.comparingDouble(id -> Gazetteer.distanceKm(place.latitude, place.longitude, takenAt(id).latitude, takenAt(id).longitude)));
        List<Object> result = new ArrayList<>();
        for (int id : ids.subList(0, Math.min(10, ids.size()))) {
            result.add(Json.obj("id", String.valueOf(id), "name", title(id), "geoname_id", takenAt(id).id, "v", 1));
        }
        return result;
    }

    private Gazetteer.Place takenAt(long id) {
        List<Gazetteer.Place> all = gazetteer.all();
        return all.get((int) Math.floorMod(all.size() - id, (long) all.size()));
    }

    private List<String> names() {
        try (Stream<Path> dirs = Files.list(root)) {
            return dirs.filter(Files::isDirectory).map(d -> d.getFileName().toString()).sorted().collect(Collectors.toList());
        } catch (IOException e) {
            return new ArrayList<>();
        }
    }

    private String name(long id) {
        List<String> names = names();
        return names.get((int) Math.floorMod(id - 1, (long) names.size()));
    }

    private String title(long id) {
        String name = name(id);
        return Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

    private void handleShowcase(HttpExchange exchange) throws IOException {
        List<String> names = names();
        long newest = 0;
        List<Object> landscapes = new ArrayList<>();
        for (int id = 1; id <= names.size(); id++) {
            newest = Math.max(newest, Files.getLastModifiedTime(root.resolve(name(id))).toMillis());
            landscapes.add(Json.obj("id", id, "name", title(id), "version", 1));
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        boolean versionOnly = "version_only=true".equals(exchange.getRequestURI().getRawQuery());
        send(exchange, Json.write(Json.obj("versionTimestamp", format.format(new Date(newest)), "totalGroupCount", 1,
                "groups", versionOnly ? null : List.of(Json.obj("id", 1, "name", "Landscapes", "isPremium", false, "landscapes", landscapes)))));
    }

    private void handleRandomize(HttpExchange exchange) throws IOException {
        Matcher current = Pattern.compile("current=(\\d+)").matcher(exchange.getRequestURI().getRawQuery());
        Matcher counter = Pattern.compile("counter=(\\d+)").matcher(exchange.getRequestURI().getRawQuery());
        int count = names().size();
        long id = 1 + (counter.find() ? Long.parseLong(counter.group(1)) : 0) % count;
        if (current.find() && Math.floorMod(Long.parseLong(current.group(1)) - 1, count) == id - 1) {
            id = 1 + id % count;
        }
        send(exchange, Json.write(Json.obj("id", String.valueOf(id))));
    }

    private void handleFile(HttpExchange exchange) throws IOException {
        Matcher m = FILE.matcher(exchange.getRequestURI().getPath());
        if (!m.matches() || names().isEmpty()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        long id = Long.parseLong(m.group(1));
        BufferedImage art = ImageIO.read(root.resolve(name(id)).resolve("summer.png").toFile());
        int w = art.getWidth();
        int h = art.getHeight();
        byte[] body;
        if (m.group(2).equals("landscape.ywlj")) {
            body = Json.write(Json.obj("type", "picture", "name", title(id), "version", 1, "width", w, "height", h)).getBytes(StandardCharsets.UTF_8);
        } else {
            boolean mask = m.group(2).equals("mask.png");
            int sky = 0xFF000000 | name(id).hashCode() * 0x9E3779B1 >>> 8;
            BufferedImage image = new BufferedImage(w, h, mask ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int p = art.getRGB(x, y);
                    boolean land = p >>> 24 != 0;
                    image.setRGB(x, y, mask ? (land ? 0xFFFFFFFF : 0) : (land ? p : sky));
                }
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ImageIO.write(image, mask ? "png" : "jpg", bytes);
            body = bytes.toByteArray();
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void send(HttpExchange exchange, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }
}
