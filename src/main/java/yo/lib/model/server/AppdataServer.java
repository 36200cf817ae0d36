package yo.lib.model.server;

import yo.app.landscape.path.NativeLandscapePath;

public class AppdataServer {
    public static final String FLAG_256_PATH = "flag/256";
    public static final String LANDSCAPE_ROOT_URL = "http://assets.weatherhost.example/landscape";
    public static final String LOCAL_DIR_NAME = "appdata";
    public static final String LOCAL_LANDSCAPE_ROOT_PATH = "appdata/landscape";
    public static final String SERVER_URL = "http://assets.weatherhost.example";
    /**
     * Where the landscapes' covers, season files and country flags are asked for: SERVER_URL, or
     * the server address setting (HostConfig.configureServers).
     */
    public static String serverUrl = SERVER_URL;

    /**
     * Example: "a/b" becomes "landscape/a/b", a path relative to the server root or the local
     * appdata directory.
     */
    public static String buildRelativePathForLandscapeResource(String path) {
        return "landscape/" + path;
    }

    public static String resolveNativeLandscapePath(String path) {
        return NativeLandscapePath.resolve(path);
    }
}
