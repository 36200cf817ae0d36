/*
 * Finds and creates the landscape folders inside a folder the user granted through the storage
 * access framework. importLandscape takes a lasting read and write grant for the tree and stores
 * its uri under STORAGE_OPTION. getRoot reads that option again on every call, so every other
 * method sees a new grant at once, and gives null or false while none is stored. Sub-folders are
 * reached by name from that root, while hasStoredLandscapes looks at plain files outside it.
 */
package yo.host.ui.landscape;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;

import app.core.SystemContext;

import yo.host.options.GeneralOptions;
import yo.valdero.core.PhotoLandscapeHelper;

/**
 * The landscape storage: the app's folder that the user granted through the storage access
 * framework (option "storageYoWindowFolder"), with a sub-folder for the user's own landscapes and
 * one for imported landscapes.
 */
public class LandscapeEditor {
    /**
     * Key of the option that holds the granted tree's uri as a string; importLandscape writes it
     * and getRoot reads it.
     */
    private static final String STORAGE_OPTION = "storageYoWindowFolder";

    /**
     * value and folderName hold the same string. YOWINDOW names the granted folder itself, which
     * getDirectory returns in place of a sub-folder.
     */
    public enum LandscapeSourceType {
        MY("my"),
        IMPORTED("imported"),
        YOWINDOW("YoWindow");

        public final String value;
        public final String folderName;

        LandscapeSourceType(String folderName) {
            this.value = folderName;
            this.folderName = folderName;
        }
    }

    /**
     * Where an imported landscape file goes, named by its folder.
     */
    public enum TargetType {
        MY(LandscapeSourceType.MY),
        IMPORTED(LandscapeSourceType.IMPORTED);

        public final LandscapeSourceType sourceType;

        TargetType(LandscapeSourceType sourceType) {
            this.sourceType = sourceType;
        }

        /**
         * Matches by folder name, case-sensitive: "imported" gives IMPORTED, while "YoWindow" or
         * null has no match and throws.
         */
        public static TargetType fromName(String name) {
            for (TargetType type : values()) {
                if (type.sourceType.folderName.equals(name)) return type;
            }
            throw new IllegalArgumentException("Unknown target folder " + name);
        }
    }

    /**
     * Paths of the landscape folders inside the app's folder.
     */
    public static final class LandscapeDirectory {
        /**
         * The path is the folder name itself, one segment directly under the granted folder.
         */
        public String getPath(String folderName) {
            return folderName;
        }
    }

    public static final LandscapeDirectory directory = new LandscapeDirectory();

    private Context getContext() {
        return SystemContext.getInstance().getContext();
    }

    /**
     * Null when no folder was ever granted; otherwise a tree document built from the stored uri
     * whether or not access still holds, which is why isAvailable also checks exists and canWrite.
     */
    private DocumentFile getRoot() {
        Uri uri = GeneralOptions.getOptionUri(STORAGE_OPTION);
        if (uri == null) return null;
        return DocumentFile.fromTreeUri(getContext(), uri);
    }

    /**
     * True when the app's folder is granted and can be written.
     */
    public boolean isAvailable() {
        DocumentFile root = getRoot();
        return root != null && root.exists() && root.canWrite();
    }

    public boolean isStorageAvailable() {
        return isAvailable();
    }

    /**
     * Keeps the folder the user granted as the app's landscape storage.
     */
    public void importLandscape(Uri treeUri) {
        // The grant is made persistable so access lasts past a restart; the uri is stored only
        // after this call returns, so a failing grant leaves the old option in place.
        getContext().getContentResolver().takePersistableUriPermission(treeUri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        GeneralOptions.setOption(STORAGE_OPTION, treeUri.toString());
    }

    /**
     * The folder at the path inside the app's folder, or null when it or the app's folder is
     * missing.
     */
    public DocumentFile getDirectory(String path) {
        DocumentFile dir = getRoot();
        if (dir == null) return null;
        // Empty segments are skipped, so "/imported" and "imported" find the same folder and an
        // empty path returns the root itself. A segment that names a file rather than a folder
        // ends the walk with null.
        for (String name : path.split("/")) {
            if (name.isEmpty()) continue;
            dir = dir.findFile(name);
            if (dir == null || !dir.isDirectory()) return null;
        }
        return dir;
    }

    /**
     * The app's folder itself for YOWINDOW, otherwise its sub-folder for the type; null when
     * missing.
     */
    public DocumentFile getDirectory(LandscapeSourceType type) {
        if (type == LandscapeSourceType.YOWINDOW) return getRoot();
        return getDirectory(directory.getPath(type.folderName));
    }

    /**
     * Unlike the other overloads, this goes through getSourceDirectory and so creates the
     * sub-folder when it is missing.
     */
    public DocumentFile getDirectory(TargetType type) {
        return getSourceDirectory(type.sourceType);
    }

    /**
     * Like getDirectory, but creates the sub-folder when it is missing; null only when the app's
     * folder is not available.
     */
    public DocumentFile getSourceDirectory(LandscapeSourceType type) {
        DocumentFile dir = getDirectory(type);
        if (dir != null) return dir;
        DocumentFile root = getRoot();
        // A root that cannot be written gets no sub-folder. For YOWINDOW this line is reached only
        // when getRoot gave null, so null comes back.
        if (root == null || !root.canWrite()) return null;
        return root.createDirectory(type.folderName);
    }

    /**
     * True when the landscape id is a document inside the folder of the type.
     */
    public boolean isOfSourceType(String landscapeId, LandscapeSourceType type) {
        DocumentFile dir = getDirectory(type);
        if (dir == null || landscapeId == null) return false;
        Uri uri = Uri.parse(landscapeId);
        // Ids that are not document uris are never of any source type.
        if (!DocumentsContract.isDocumentUri(getContext(), uri)) return false;
        String dirId = DocumentsContract.getDocumentId(dir.getUri());
        // The trailing slash keeps a sibling folder from matching: with a folder id ending in
        // "my", a document under "mytest" fails while one directly or deeper under "my" passes;
        // the folder's own id also fails.
        return DocumentsContract.getDocumentId(uri).startsWith(dirId + "/");
    }

    /**
     * True when the old landscape folders outside the granted storage (the user's own and the
     * imported ones) still hold landscape files.
     */
    public boolean hasStoredLandscapes() {
        PhotoLandscapeHelper helper = new PhotoLandscapeHelper(getContext());
        // One file in either old folder is enough; both are read as plain files from the paths the
        // helper gives.
        return !PhotoLandscapeHelper.listLandscapeFiles(new File(helper.getDirectory(1))).isEmpty()
                || !PhotoLandscapeHelper.listLandscapeFiles(new File(helper.getDirectory(4))).isEmpty();
    }
}
