/**
 * Stand-in for the app data server's landscape files: GET {base}/landscape/NAME/SEASON_VERSION.zip
 * answers a zip of the season's sprite tree (SEASON.png and SEASON.bin) read from the directory
 * named by the system property "standin.appdata" (stubs/server/appdata by default); 404 when the
 * landscape or season has no files there. GET {base}/landscape/cover/MD5.jpg answers the cover of
 * the built-in landscape whose id ("com.yowindow." + NAME) has that MD5 hex: its summer art over a
 * sky colour; 404 for a landscape without files there.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

final class LandscapeFilesStandIn {
    private static final Pattern FILE = Pattern.compile("/landscape/([a-z0-9_]+)/([a-z]+)_\\d+\\.zip");
    private static final Pattern COVER = Pattern.compile("/landscape/cover/([0-9a-f]{32})\\.jpg");
    private final Path root = Paths.get(System.getProperty("standin.appdata", "stubs/server/appdata"));

    LandscapeFilesStandIn(HttpServer http, String context) {
        http.createContext(context, this::handle);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Matcher cover = COVER.matcher(exchange.getRequestURI().getPath());
        if (cover.matches()) {
            sendCover(exchange, cover.group(1));
            return;
        }
        Matcher m = FILE.matcher(exchange.getRequestURI().getPath());
        Path dir = m.matches() ? root.resolve("landscape").resolve(m.group(1)) : null;
        if (dir == null || !Files.exists(dir.resolve(m.group(2) + ".bin"))) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String ext : new String[]{"png", "bin"}) {
                zip.putNextEntry(new ZipEntry(m.group(2) + "." + ext));
                zip.write(Files.readAllBytes(dir.resolve(m.group(2) + "." + ext)));
                zip.closeEntry();
            }
        }
        exchange.getResponseHeaders().set("Content-Type", "application/zip");
        exchange.sendResponseHeaders(200, bytes.size());
        try (OutputStream out = exchange.getResponseBody()) {
            bytes.writeTo(out);
        }
    }

    private void sendCover(HttpExchange exchange, String md5) throws IOException {
        try (Stream<Path> dirs = Files.list(root.resolve("landscape"))) {
            for (Path dir : (Iterable<Path>) dirs::iterator) {
                if (!md5.equals(md5("com.yowindow." + dir.getFileName())) || !Files.exists(dir.resolve("summer.png"))) continue;
                BufferedImage art = ImageIO.read(dir.resolve("summer.png").toFile());
                BufferedImage image = new BufferedImage(art.getWidth(), art.getHeight(), BufferedImage.TYPE_INT_RGB);
                Graphics2D g = image.createGraphics();
                g.setColor(new Color(0x7BAFD4));
                g.fillRect(0, 0, art.getWidth(), art.getHeight());
                g.drawImage(art, 0, 0, null);
                g.dispose();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                ImageIO.write(image, "jpg", bytes);
                exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
                exchange.sendResponseHeaders(200, bytes.size());
                try (OutputStream out = exchange.getResponseBody()) {
                    bytes.writeTo(out);
                }
                return;
            }
        }
        exchange.sendResponseHeaders(404, -1);
        exchange.close();
    }

    private static String md5(String text) throws IOException {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))));
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }
}
