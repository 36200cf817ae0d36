/*
 * Gathers stale files under the app's appdata directory and hands them to a FileDeleteTask,
 * running as an asynchronous Task2. Starting it loads all expiration records on another task; when
 * they arrive, each file under the directory is matched to the first record whose path is a prefix
 * of its relative path. Files whose record has expired, files with no record and, with
 * debugPurgeAll, every file are queued by relative path. The FileDeleteTask works between the
 * appdata folder in internal files and a like-named folder in the cache directory, and its
 * callback logs the outcome and finishes this task.
 */
package yo.lib.model.appdata;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import app.core.DebugLog;
import app.core.SystemContext;
import app.download.FileDeleteTask;
import app.util.DeviceUtils;

import rs.lib.core.ErrorLogger;
import rs.lib.mp.task.Task2;
import rs.lib.mp.time.DateUtil;

public class PurgeAppdataFilesTask extends Task2 {
    private ArrayList<AppdataFileEntity> myExpiredEntities;
    /**
     * When set before start, every file is queued regardless of its record.
     */
    public boolean debugPurgeAll = false;

    /**
     * Drops from myExpiredEntities each entry whose parsed expiration time is earlier than the
     * current time in ms.
     */
    private void cleanExpiredEntities() {
        long now = DateUtil.now();
        Iterator<AppdataFileEntity> it = myExpiredEntities.iterator();
        while(it.hasNext()) {
            AppdataFileEntity entity = it.next();
            boolean expired = now > DateUtil.parseDateTime(entity.expirationGmt);
            if (expired) {
                it.remove();
            }
        }
    }

    /**
     * Subdirectories are recursed into and never added themselves. If parent is missing or
     * unreadable, listFiles returns null without calling the filter, so nothing is collected.
     */
    private void deepCollectFiles(File parent, ArrayList<File> files) {
        // The filter only walks the tree; every file is collected into the list instead of the result
        parent.listFiles((dir, name) -> {
            File child = new File(dir, name);
            if (child.isDirectory()) {
                deepCollectFiles(child, files);
                return false;
            }
            files.add(child);
            return false;
        });
    }

    private void loadAppdataFileEntities() {
        LoadAppdataFileEntities t = new LoadAppdataFileEntities();
        // The callback is attached before start so the finish event is not missed; the entities
        // are read inside it, after doRun has filled them.
        t.onFinishCallback = (event) -> {
            onFileEntitiesReady(t.getEntities());
        };
        t.start();
    }

    private void onFileEntitiesReady(List<AppdataFileEntity> entities) {
        Context context = SystemContext.getInstance().getContext();
        long now = DateUtil.now();

        // The same directory walked here supplies the prefix stripped from every collected path
        // below.
        File appdataDir = new File(context.getFilesDir(), "appdata");
        ArrayList<File> files = new ArrayList<>();
        deepCollectFiles(appdataDir, files);
        ArrayList<String> paths = new ArrayList<>();

        DebugLog.logInfo("Purging AppData files...");

        String parentPath = appdataDir.getPath();
        for (File file : files) {
            String path = file.getPath();
            // Each collected file is built as new File(dir, name) under appdataDir, so a path
            // outside that prefix is logged to analytics and aborts the task with an exception.
            if (!path.startsWith(parentPath)) {
                ErrorLogger.analyticsAssertLabeled("path", path);
                ErrorLogger.analyticsAssertLabeled("parentPath", parentPath);
                throw new IllegalStateException("path doesn't start with parentPath");
            }

            // The prefix plus its trailing separator is cut off, e.g.
            // <files>/appdata/landscapes/a.jpg becomes landscapes/a.jpg.
            String relativePath = file.getPath().substring(appdataDir.getPath().length() + 1);
            boolean foundEntity = false;

            myExpiredEntities = new ArrayList<>();

            for (AppdataFileEntity entity : entities) {
                // A record covers every file whose relative path starts with its stored path; the
                // break below makes the first matching record in list order the only one used.
                if (!relativePath.startsWith(entity.filePath)) continue;
                foundEntity = true;
                boolean expired = now > DateUtil.parseDateTime(entity.expirationGmt);
                if (expired) {
                    myExpiredEntities.add(entity);
                    DebugLog.logInfo(relativePath + " expired");
                    paths.add(relativePath);
                } else {
                    long expirationMs = DateUtil.parseDateTime(entity.expirationGmt);
                    // Remaining time in days, e.g. 129,600,000 ms left gives 1.5.
                    float days = (expirationMs - now) / (24 * 60 * 60 * 1000f);
                    DebugLog.logInfo(relativePath + " expires in " + days + " days");
                }

                break;
            }

            // Files without a record are purged too; in debug mode every file is
            if (!foundEntity || (debugPurgeAll && !paths.contains(relativePath))) {
                ErrorLogger.analyticsAssertLabeled("relativePath", relativePath);
                ErrorLogger.analyticsAssertLabeled("installVersionCode", DebugLog.debugLevel);
                ErrorLogger.logException(new Exception("file entity not found"));

                DebugLog.logInfo(relativePath + " file missing in records");
                paths.add(relativePath);
            }
        }

        // With nothing queued the task finishes without starting a FileDeleteTask.
        if (paths.size() == 0) {
            DebugLog.logInfo("No files to purge. Done.");
            done();
            return;
        }

        File srcDir = new File(context.getFilesDir(), "appdata");
        File dstDir = new File(DeviceUtils.getCacheDirectory(context), "appdata");

        String[] pathsArray = paths.toArray(new String[paths.size()]);
        Task2 t = new FileDeleteTask(srcDir, dstDir, pathsArray);
        // onMoveFiles receives the finish event of this FileDeleteTask.
        t.onFinishCallback = onMoveFiles;
        t.start();
    }

    private Task2.FinishCallback onMoveFiles = (event) -> {
        FileDeleteTask t = (FileDeleteTask)event.getTask();
        boolean okCopyFiles = t.allDeleted;

        // If not every file was handled, the file names are logged and the task finishes without
        // calling cleanExpiredEntities.
        if (!okCopyFiles) {
            String[] paths = t.getFileNames();
            ErrorLogger.analyticsAssertLabeled("copiedFiles", Arrays.toString(paths));
            ErrorLogger.logException(new Exception("Failed to copy files"));
            done();
            return;
        }

        String[] paths = t.getFileNames();
        DebugLog.logInfo("PurgeAppdataFilesTask. Files moved, okCopyFiles=" + okCopyFiles + ", ok=" + t.isSuccess() +
                "\nsrcDir=" + t.getDir() + "\ndstDir=" + t.getCacheDir() + "\npaths=" + Arrays.toString(paths));

        // Runs only after every queued file was handled, then finishes the task.
        cleanExpiredEntities();
        done();
    };

    @Override
    protected void doStart() {
        // Entry point: load records, then onFileEntitiesReady, then the FileDeleteTask, then
        // onMoveFiles calling done.
        loadAppdataFileEntities();
    }

}
