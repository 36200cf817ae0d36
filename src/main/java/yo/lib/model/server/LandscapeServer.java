/*
 * Builds addresses and local paths for landscape resources. Fixed constants give the default host,
 * while serverUrl, replaceable at runtime, is the base for photo file and thumbnail addresses.
 * resolvePhotoLandscapeUrl and isLandscapeUrl use the fixed host instead. Local files live under
 * the device cache directory.
 */
package yo.lib.model.server;

import java.io.File;
import java.util.Iterator;

import app.core.SystemContext;
import app.util.DeviceUtils;

import rs.lib.mp.collection.InsertionOrderMap;

public class LandscapeServer {
    public static final String DOMAIN = "scenery.weatherhost.example";
    public static final String LANDSCAPE_BASE_URL = "http://scenery.weatherhost.example/l";
    public static final String LOCAL_LANDSCAPE_ROOT_PATH = "landscape";
    public static final String RANDOMISE_LANDSCAPE_SCRIPT_URL = "http://scenery.weatherhost.example/api/randomize_landscape";
    public static final String THUMB_FILE_NAME = "thumb.jpg";
    public static final String URL = "http://scenery.weatherhost.example";
    /**
     * Query parameters that addBaseParams appends in insertion order; this must be set before that
     * call.
     */
    public static InsertionOrderMap defaultParams = null;
    /**
     * Where the files, the showcase and the randomize script are asked for: URL, or the server
     * address setting (HostConfig.configureServers).
     */
    public static String serverUrl = URL;

    /**
     * Appends each default parameter as key=value. Each step rechecks the growing url, so the
     * first separator is ? when none is present and & after that. E.g. url a with params x=1, y=2
     * gives a?x=1&y=2. Keys and values are appended as given, without URL encoding.
     */
    public static String addBaseParams(String url) {
        Iterator keys = defaultParams.getOrder().iterator();

        while(keys.hasNext()) {
            Object key = keys.next();
            Object value = defaultParams.get(key);
            StringBuilder builder = new StringBuilder();
            builder.append(url);
            String separator;
            if (url.contains("?")) {
                separator = "&";
            } else {
                separator = "?";
            }

            builder.append(separator);
            builder.append(key);
            builder.append("=");
            builder.append(value);
            url = builder.toString();
        }

        return url;
    }

    public static File getRepoDir() {
        return DeviceUtils.getCacheDirectory(SystemContext.getInstance().getContext());
    }

    /**
     * Returns the text after the last slash, e.g. abc/def/ghi gives ghi. An id without a slash
     * throws, and a trailing slash yields an empty string.
     */
    public static String getShortId(String id) {
        int slashIndex = id.lastIndexOf("/");
        if (slashIndex != -1) {
            return id.substring(slashIndex + 1);
        } else {
            throw new IllegalStateException("/ not found in " + id);
        }
    }

    /**
     * True only for a non-null url that begins with the fixed host under http or https; a
     * configured serverUrl is not considered.
     */
    public static boolean isLandscapeUrl(String url) {
        boolean defaultResult = false;
        if (url == null) {
            return false;
        } else {
            boolean result = defaultResult;
            if (!url.startsWith("http://scenery.weatherhost.example")) {
                result = defaultResult;
                if (!url.startsWith("https://scenery.weatherhost.example")) {
                    return result;
                }
            }

            result = true;
            return result;
        }
    }

    /**
     * The path is taken relative to the cache directory.
     */
    public static File resolveFile(String path) {
        return new File(getRepoDir(), path);
    }

    /**
     * Produces serverUrl/l/landscapeId/fileName.
     */
    public static String resolvePhotoFileUrl(String landscapeId, String fileName) {
        StringBuilder builder = new StringBuilder();
        builder.append(serverUrl + "/l/");
        builder.append(landscapeId);
        builder.append("/");
        builder.append(fileName);
        return builder.toString();
    }

    public static String resolvePhotoLandscapeUrl(String landscapeId) {
        return "http://scenery.weatherhost.example/l/" + landscapeId;
    }

    public static String resolvePhotoThumbnailUrl(String landscapeId) {
        StringBuilder builder = new StringBuilder();
        builder.append(serverUrl + "/l/");
        builder.append(landscapeId);
        builder.append("/");
        builder.append("thumb.jpg");
        return builder.toString();
    }
}
