/*
 * Moves legacy landscape files out of one external-storage folder into the user's landscape
 * directory. Free builds read from "YoWindowWeather", others from "YoWindow". hasLegacyFiles tells
 * whether there is anything to move. migrate moves each file and records old-to-new file URLs,
 * which callers read through getMigratedPaths after migrate returns.
 */
package yo.host.ui.landscape.repository;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import app.core.DebugLog;
import kotlin.text.StringsKt;
import rs.lib.core.ErrorLogger;
import yo.host.migration2.HostConfig;
import yo.valdero.core.PhotoLandscapeHelper;

public final class LandscapeMigrationHelper {

    private Map<String, String> migratedPaths = new HashMap<>();
    private String targetFolder = "YoWindowWeather";
    private String sourceFolder = "YoWindow";

    public LandscapeMigrationHelper() {
        if (HostConfig.isFree()) {
            targetFolder = "YoWindow";
            sourceFolder = "YoWindowWeather";
        }
    }

    /**
     * Returns true when there is nothing to move or every rename succeeded. Returns false when
     * listing fails or any rename fails, and a failed file does not stop the rest.
     */
    public boolean migrate(Context context) {
        DebugLog.logDebug("LandscapeMigrationHelper", "migrate");
        migratedPaths.clear();
        File sourceDir = new File(getLandscapeDir(sourceFolder));
        if (!sourceDir.exists()) {
            DebugLog.logDebug("LandscapeMigrationHelper", "migrate: source dir does NOT exists");
            return true;
        }
        File[] fileList = sourceDir.listFiles(IsYlaFileFilter.INSTANCE);
        if (fileList == null) {
            DebugLog.logDebug("LandscapeMigrationHelper", "migrate: problem listing files");
            return false;
        }
        DebugLog.logDebug("LandscapeMigrationHelper", "migrate: source files count " + fileList.length);
        if (fileList.length == 0) {
            return true;
        }
        DebugLog.logDebug("LandscapeMigrationHelper", "migrate: from " + sourceFolder + " to " + targetFolder);
        new File(getLandscapeDir(targetFolder)).mkdirs();
        PhotoLandscapeHelper photoLandscapeHelper = new PhotoLandscapeHelper(context);
        Map<String, String> migratedPaths = new HashMap<>();
        boolean result = true;
        for (File file : fileList) {
            // Removes ".yla" from the name, so "Beach.yla" gives "Beach", and the helper rebuilds
            // the target path from that.
            String yoNameWithoutExtension = StringsKt.replace(file.getName(), ".yla", "", false);
            // the target is in the user's landscapes directory
            File landscapeFile = photoLandscapeHelper.getLandscapeFile(yoNameWithoutExtension, 1);
            File internalDir = landscapeFile.getParentFile();
            if (internalDir != null) {
                internalDir.mkdirs();
            }
            DebugLog.logDebug("LandscapeMigrationHelper", "migrate: moving " + file.getAbsolutePath() + " to " + landscapeFile.getAbsolutePath());
            // A failed rename leaves the file in place and unrecorded.
            boolean isMoved = file.renameTo(landscapeFile);
            if (!isMoved) {
                result = false;
            }
            // If both copies exist the source is deleted; a failed delete is reported but does not
            // change the result.
            if (landscapeFile.exists() && file.exists() && !file.delete()) {
                ErrorLogger.ErrorLog.report(new IllegalStateException("Problem removing file: " + file.getAbsolutePath()));
            }
            DebugLog.logDebug("LandscapeMigrationHelper", "migrate: moving file ok=" + isMoved);
            if (isMoved) {
                migratedPaths.put("file://" + file.getAbsolutePath(), "file://" + landscapeFile.getAbsolutePath());
            }
        }
        DebugLog.logDebug("LandscapeMigrationHelper", "migrate: finished");
        // Published only here, so early returns leave the map empty after the clear above.
        this.migratedPaths = migratedPaths;
        return result;
    }

    public boolean hasLegacyFiles() {
        File landscapeDir = new File(getLandscapeDir(sourceFolder));
        if (!landscapeDir.exists()) {
            return false;
        }
        // Any name ending in "yla" counts; a null listing counts as no files.
        String[] list = landscapeDir.list(HasYlaNameFilter.YLA_FILTER);
        if (list != null) {
            return list.length != 0;
        }
        return false;
    }

    /**
     * Builds <external storage>/<folder>/landscape, so folder "YoWindow" gives
     * .../YoWindow/landscape.
     */
    private String getLandscapeDir(String folder) {
        return Environment.getExternalStorageDirectory().toString() + File.separator + folder + File.separator + "landscape";
    }

    public Map<String, String> getMigratedPaths() {
        return migratedPaths;
    }
}
