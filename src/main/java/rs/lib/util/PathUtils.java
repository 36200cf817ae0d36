/*
 * Provides string helpers for file paths and URLs. A query after "?" is dropped, and both slash
 * kinds count as separators, except in getLastSegment, which splits on "/" only.
 */
package rs.lib.util;

public class PathUtils {
    public static String getFileName(String path) {
        if (path == null) return null;

        int i = path.indexOf("?");
        if (i != -1) {
            path = path.substring(0, i);
        }

        i = Math.max(path.lastIndexOf("/"), path.lastIndexOf("\\"));

        if (i != -1) {
            path = path.substring(i + 1);
        }

        return path;
    }

    public static String getFileExtension(String path) {
        if (path == null) return null;

        String filename = getFileName(path);

        int i = filename.lastIndexOf(".");
        // A name with no dot gives null; "a.tar.gz" gives "gz".
        if (i == -1) return null;

        return filename.substring(i + 1);
    }

    public static String getLastSegment(String path) {
        if (path == null) return null;

        int i = path.lastIndexOf("/");
        if (i == -1) return path;

        return path.substring(i + 1);
    }

    public static String getParentPath(String path) {
        if (path == null) return null;

        int i = path.indexOf("?");
        if (i != -1) {
            path = path.substring(0, i);
        }

        i = Math.max(path.lastIndexOf("/"), path.lastIndexOf("\\"));
        // A trailing separator is trimmed once first, so "a/b/" gives "a"; "/a" gives an empty
        // string, and a path with no separator gives null.
        if (i == path.length() - 1) {
            path = path.substring(0, i);
            i = Math.max(path.lastIndexOf("/"), path.lastIndexOf("\\"));
        }

        if (i != -1) {
            return path.substring(0, i);
        }

        return null;
    }


}
