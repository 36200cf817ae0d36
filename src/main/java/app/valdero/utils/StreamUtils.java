/*
 * Stream and file helpers for copying, reading a stream fully, saving it to a file, creating temp
 * files in a camera cache folder and deleting directory trees. Each method reports failure in its
 * own way: copyStream rethrows IOException unchecked, readAll declares it, saveToFile returns
 * false and createCacheFile returns null. Only readAll with closeAfter set closes the input
 * stream.
 */
package app.valdero.utils;

import android.content.Context;

import app.core.DebugLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StreamUtils {
    /**
     * Copies in 4 KB chunks until read returns -1, then flushes out; neither stream is closed.
     */
    public static void copyStream(InputStream in, OutputStream out) {
        try {
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1)
                out.write(buffer, 0, count);

            out.flush();
        } catch (IOException e) {
            // The throw keyword is here only for the compiler; sneakyThrow itself throws the
            // original IOException.
            throw sneakyThrow(e);
        }
    }

    public static void copy(InputStream in, OutputStream out) {
        copyStream(in, out);
    }

    public static File createCacheFile(Context context, String prefix, String extension) {
        File cameraCacheDir = new File(context.getCacheDir(), "camera");
        if (!cameraCacheDir.exists())
            //noinspection ResultOfMethodCallIgnored
            cameraCacheDir.mkdirs();
        File cacheFile = null;
        try {
            // createTempFile puts a generated number between prefix and extension; a prefix
            // shorter than three characters throws IllegalArgumentException, which is not caught
            // here.
            cacheFile = File.createTempFile(prefix, extension, cameraCacheDir);
        } catch (IOException e) {
            DebugLog.logThrowable(e);
        }
        // null when the temp file could not be created.
        return cacheFile;
    }

    public static boolean deleteRecursively(File fileOrDirectory) {
        // Children go first because a non-empty directory cannot be deleted; the result reports
        // only the top-level delete, so a path that never existed gives false.
        if (fileOrDirectory.exists()) {
            File[] files = fileOrDirectory.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    if (files[i].isDirectory()) {
                        deleteRecursively(files[i]);
                    } else {
                        //noinspection ResultOfMethodCallIgnored
                        files[i].delete();
                    }
                }
            }
        }

        return fileOrDirectory.delete();
    }

    public static byte[] readAll(InputStream is) throws IOException {
        return readAll(is, false);
    }

    public static byte[] readBytes(InputStream is, boolean closeAfter) throws IOException {
        return readAll(is, closeAfter);
    }

    /**
     * Reads to the end of the stream in 1 KB steps into memory; the stream is closed only when
     * closeAfter is set and reading completed without an exception.
     */
    public static byte[] readAll(InputStream is, boolean closeAfter) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        byte[] buf = new byte[1024];

        while (true) {
            int count = is.read(buf);
            if (-1 == count)
                break;

            out.write(buf, 0, count);
        }

        byte[] ret = out.toByteArray();

        if (closeAfter)
            is.close();

        return ret;
    }

    public static boolean saveToFile(InputStream in, File directory, String filename) {
        AppLog.logInfo("FileUtils", "saveToFile: %s", filename);
        File file = new File(directory, filename);
        // Any existing file is removed before writing.
        if (file.exists()) {
            //noinspection ResultOfMethodCallIgnored
            file.delete();
        }

        AppLog.logInfo("FileUtils", "saveToFile: path %s", file.getAbsolutePath());
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf, 0, buf.length)) != -1) {
                out.write(buf, 0, len);
            }
            out.flush();
            AppLog.logInfo("FileUtils", "saveToFile: finished");
            // true is returned after the flush; the close in finally runs afterwards, and a
            // failure there is ignored.
            return true;
        } catch (IOException e) {
            AppLog.logWarning("FileUtils", "saveToFile: error " + e);
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so thrown is rethrown unchanged while the compiler
        // treats it as unchecked; the method never actually returns.
        throw (T) thrown;
    }
}
