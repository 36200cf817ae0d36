/*
 * Loads every archive in a folder as a LandscapeInfo, newest first by modification time, and keeps
 * only those whose manifest was read. Each file is handed to LandscapeInfoLoader.loadFromPath
 * under the id built by LandscapeInfo.buildLocalLandscapeId; files that can't be read are logged
 * and skipped.
 */
package app.landscape;

import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import app.core.DebugLog;

import yo.lib.gl.stage.landscape.LandscapeInfo;

public class LocalLandscapeLoader {
    /**
     * Holds each file's modification time, read once up front, so the sort compares fixed values
     * instead of querying the file system for each comparison.
     */
    private class FileEntry {
        public File file;
        public long lastModified;
    }

    public List<LandscapeInfo> loadItems(File inFolder) {
        List<LandscapeInfo> result = new LinkedList<LandscapeInfo>();
        List<File> mailformed = new LinkedList<File>();

        File[] files = inFolder.listFiles();
        // listFiles returns null when the folder is not a directory or can't be read. The empty
        // list returned then is immutable, unlike the LinkedList returned otherwise.
        if (files == null) return Collections.emptyList();

        DebugLog.logDebugFormat("LocalLandscapeHelper", "loadItems: files %d", files.length);
        List<FileEntry> fileList = new ArrayList<FileEntry>(files.length);
        for (int i = 0; i < files.length; i++) {
            FileEntry entry = new FileEntry();
            entry.file = files[i];
            entry.lastModified = files[i].lastModified();
            fileList.add(entry);
        }
        // newest first
        Collections.sort(fileList, (fileEntry1, fileEntry2) -> {
            long lastModified1 = fileEntry1.lastModified;
            long lastModified2 = fileEntry2.lastModified;
            if (lastModified1 < lastModified2) {
                return 1;
            } else if (lastModified1 == lastModified2) {
                return 0;
            } else {
                return -1;
            }
        });

        LandscapeInfoLoader landscapeInfoHelper = new LandscapeInfoLoader();
        for (FileEntry entry : fileList) {
            File file = entry.file;

            DebugLog.logDebugFormatIfEnabled("LocalLandscapeHelper", "loadItems: reading %s", file.getAbsolutePath());

            String path = LandscapeInfo.buildLocalLandscapeId(file);
            LandscapeInfo info = landscapeInfoHelper.loadFromPath(path);
            if (info == null) {
                DebugLog.logDebugChunked("LocalLandscapeHelper", "loadItems: ERROR loading file " + file.getAbsolutePath());
                continue;
            }

            // An info can come back from the loader without a manifest, so this is checked
            // separately from null.
            if (!info.hasManifest()) {
                DebugLog.logDebugChunked("LocalLandscapeHelper", "loadItems: ERROR manifest not loaded " + file.getAbsolutePath());
                continue;
            }

            result.add(info);
        }

        for (File file : mailformed) {
            if (!file.delete()) {
                Log.wtf("LocalLandscapeHelper", "Can't delete file: " + file);
            } else {
                //noinspection HardCodedStringLiteral
                Log.d("LocalLandscapeHelper", "Deleted malformed file: " + file);
            }
        }

        DebugLog.logDebugFormat("LocalLandscapeHelper", "loadItems: loaded %d landscapes", result.size());
        return result;
    }
}
