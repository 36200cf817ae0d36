package app.landscape;

import android.net.Uri;

import java.io.File;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import app.core.DebugLog;
import app.core.SystemContext;

import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeManifest;
import yo.lib.utils.IoUtils;
import yo.valdero.core.image.InputStreamHelper;

public class LandscapeInfoLoader {

    /**
     * Any other scheme throws RuntimeException before the try, so that exception reaches the
     * caller. Returns null when the manifest entry or its stream is missing, or when opening or
     * parsing fails.
     */
    public LandscapeInfo loadFromPath(String path) {
        LandscapeInfo info = null;
        if (!path.startsWith("file://")) throw new RuntimeException("NOT implemented: " + path);

        String filePath = path.replace("file://", "");
        File file = new File(filePath);
        InputStream manifestStream = null;
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(file);
            ZipEntry oneEntry = zipFile.getEntry("landscape.ywlj");
            if (oneEntry == null) {
                DebugLog.logSevere("LandscapeInfoHelper" + "manifest missing, " + "name=" + file.getName() + ", skipped");
                return null;
            }
            manifestStream = zipFile.getInputStream(oneEntry);
            if (manifestStream == null) {
                DebugLog.logDebugChunked("LandscapeInfoHelper" + "problem reading %s", "landscape.ywlj");
                return null;
            }
            String id = "file://" + file.getAbsolutePath();
            LandscapeManifest manifest = LandscapeManifest.loadJson(manifestStream);
            info = new LandscapeInfo(id, SystemContext.getInstance().mainThreadDispatcher);

            info.setManifest(manifest);
        } catch (Exception e) {
            DebugLog.logSevere("LandscapeInfoHelper" + "loadItems: error " + e);
            e.printStackTrace();
        } finally {
            IoUtils.closeSilently(manifestStream);
            IoUtils.closeSilently(zipFile);
        }

        return info;
    }

    public LandscapeInfo loadFromUri(InputStreamHelper inputStreamHelper, Uri uri) {
        ZipInputStream zis = null;
        LandscapeInfo info = null;
        try {
            zis = new ZipInputStream(inputStreamHelper.openInputStream(uri));
            while (true) {
                ZipEntry ze = zis.getNextEntry();
                if (ze == null) {
                    break;
                }

                String entryName = ze.getName();
                // The name must match exactly, so a manifest stored in a sub-folder of the archive
                // is not found.
                if (entryName.equals("landscape.ywlj")) {
                    // loadJson reads from zis, which stops at the end of the current entry; the
                    // break then skips the rest of the archive.
                    LandscapeManifest manifest = LandscapeManifest.loadJson(zis);
                    String id = uri.toString();
                    info = new LandscapeInfo(id, SystemContext.getInstance().mainThreadDispatcher);
                    info.setManifest(manifest);
                    break;
                }
            }

        } catch (Exception e) {
            DebugLog.logSevereWithException("LandscapeInfoHelper" + "loadItems: error %s", e);
            e.printStackTrace();
        } finally {
            IoUtils.closeSilently(zis);
        }

        return info;
    }
}
