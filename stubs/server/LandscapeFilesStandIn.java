/**
 * Stand-in for the app data server's landscape files: GET {base}/landscape/NAME/SEASON_VERSION.zip
 * answers a zip of the season's sprite tree (SEASON.png and SEASON.bin) read from the directory
 * named by the system property "standin.appdata" (stubs/server/appdata by default); 404 when the
 * landscape or season has no files there.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class LandscapeFilesStandIn {
    private static final Pattern FILE = Pattern.compile("/landscape/([a-z0-9_]+)/([a-z]+)_\\d+\\.zip");
    private final Path root = Paths.get(System.getProperty("standin.appdata", "stubs/server/appdata"));

    LandscapeFilesStandIn(HttpServer http, String context) {
        http.createContext(context, this::handle);
    }

    private void handle(HttpExchange exchange) throws IOException {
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
}
