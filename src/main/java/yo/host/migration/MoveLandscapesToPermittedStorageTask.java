/*
 * Moves landscape files from two app directories into the document folders the landscape editor
 * reports, then points saved landscape references at the new copies. doRun copies the files,
 * deletes each source once it is copied, and records each move in a map keyed by the old file uri.
 * doFinish then hands that map to LandscapeIdReplacer, which swaps each matching old uri for the
 * new document uri. A preference flag stops isMoveNeeded from reporting work again once both
 * folders have been processed.
 */
package yo.host.migration;

import android.content.Context;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import app.core.DebugLog;
import app.core.SystemContext;
import app.util.DocumentFileUtils;
import app.util.SystemServices;

import app.valdero.utils.StreamUtils;

import rs.lib.core.Debug2;
import rs.lib.mp.file.RunnableTask;
import rs.lib.mp.task.TaskEvent;

import yo.host.YoHost;
import yo.host.options.GeneralOptions;
import yo.host.ui.landscape.LandscapeEditor;
import yo.valdero.core.PhotoLandscapeHelper;

public class MoveLandscapesToPermittedStorageTask extends RunnableTask {
    private Map<String, MovedLandscape> movedLandscapes = new HashMap<>();
    private Context context = SystemContext.getInstance().getContext();
    private LandscapeIdReplacer replacer = new LandscapeIdReplacer();

    /**
     * True only when stored landscapes exist, the move has not been marked done, and read access
     * to external storage is granted.
     */
    public static boolean isMoveNeeded(Context context) {
        return YoHost.getInstance().getModel().getLandscapeController().hasStoredLandscapes() &&
                !GeneralOptions.getPrefBoolean("landscape_moved_to_storage", false) &&
                SystemServices.hasPermission(context, "android.permission.READ_EXTERNAL_STORAGE");
    }

    @Override
    protected void doFinish(TaskEvent event) {
        // Nothing was copied, so there are no references to rewrite.
        if (movedLandscapes.isEmpty()) {
            return;
        }
        // Point references to moved files at their new document uris
        replacer.replaceIds(
                movedLandscapes::containsKey,
                id1 -> movedLandscapes.get(id1).document.getUri().toString());
    }

    @Override
    protected void doRun() {
        DebugLog.logDebug("MoveLandscapesToPermittedStorageTask", "doRun");
        // Cleared so that a rerun does not carry entries from an earlier run into doFinish.
        movedLandscapes.clear();
        LandscapeEditor editor = YoHost.getInstance().getModel().getLandscapeController();
        PhotoLandscapeHelper helper = new PhotoLandscapeHelper(context);

        DocumentFile myFolder = editor.getSourceDirectory(LandscapeEditor.LandscapeSourceType.MY);
        if (myFolder == null) {
            // Returning here also skips the imported folder and leaves the done flag unset, so
            // isMoveNeeded will report the move as needed again.
            return;
        }
        copyLandscapes(new File(helper.getDirectory(1)), myFolder);

        DocumentFile importedFolder = editor.getSourceDirectory(LandscapeEditor.LandscapeSourceType.IMPORTED);
        if (importedFolder == null) {
            return;
        }
        copyLandscapes(new File(helper.getDirectory(4)), importedFolder);

        GeneralOptions.setPrefBoolean("landscape_moved_to_storage", true);
    }

    /**
     * Copies every plain file whose name ends in "yla". A source is deleted only after its copy
     * succeeded and was recorded, so a file that fails to copy stays where it was. A missing or
     * unreadable directory makes listFiles return null, and then nothing happens.
     */
    private void copyLandscapes(File directory, DocumentFile targetDirectory) {
        File[] files = directory.listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                File source = files[i];
                boolean ok = !source.isDirectory() && source.getName().endsWith("yla");
                if (!ok) {
                    continue;
                }
                DebugLog.logDebugFormat("MoveLandscapesToPermittedStorageTask", "doRun: copying %s", source.getAbsolutePath());
                DocumentFile targetFile;
                // On a name clash the copy gets a timestamp name
                if (DocumentFileUtils.findFile(targetDirectory, source.getName()) != null) {
                    // The fallback name is the current time in milliseconds followed by ".yla", so
                    // an existing file of the same name is never overwritten.
                    targetFile = targetDirectory.createFile("application/yowindow", System.currentTimeMillis() + ".yla");
                } else {
                    targetFile = targetDirectory.createFile("application/yowindow", source.getName());
                }
                try {
                    OutputStream targetStream = context.getContentResolver().openOutputStream(targetFile.getUri());
                    StreamUtils.copy(new FileInputStream(source), targetStream);
                    MovedLandscape movedLandscape = new MovedLandscape(source, targetFile);
                    movedLandscapes.put(movedLandscape.getUri(), movedLandscape);
                } catch (IOException e) {
                    // In debug builds the failure is rethrown as an Error and stops the run.
                    // Otherwise it is logged and the loop moves to the next file.
                    if (Debug2.enabled) {
                        throw new Error(e);
                    }
                    DebugLog.logThrowable(e);
                    continue;
                }
                source.delete();
            }
        }
    }

    public Map<String, MovedLandscape> getMovedLandscapes() {
        return movedLandscapes;
    }

    public static class MovedLandscape {
        private File file;
        public DocumentFile document;

        public MovedLandscape(File file, DocumentFile document) {
            this.file = file;
            this.document = document;
        }

        public String getUri() {
            return String.format("file://%s", file.getAbsolutePath());
        }
    }
}
