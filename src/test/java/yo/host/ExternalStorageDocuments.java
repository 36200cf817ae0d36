/*
 * Serves the folders and files under Robolectric's external storage directory through the
 * DocumentsProvider calls, with each document id being "primary:" followed by the path relative to
 * that directory. register creates the provider under the external storage authority and makes the
 * package manager resolve the provider interface intent to it; after that, tree URIs built by
 * treeUri reach the query, open, create, rename and delete methods. Every method converts ids with
 * file and documentId, which are the only link between ids and disk. The provider keeps no state
 * of its own beyond what is on disk.
 */
package yo.host;

import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsProvider;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * Stand-in for the device's external storage documents provider (registered by
 * TestYoWindowApplication for the start and every test): it serves the folders and files of
 * Robolectric's external storage directory as documents "primary:PATH", for the tree URIs that
 * the document picker hands back.
 */
public class ExternalStorageDocuments extends DocumentsProvider {
    public static final String AUTHORITY = "com.android.externalstorage.documents";
    /**
     * These are the columns used when the caller passes no projection. queryDocument always builds
     * a full row with these six and looks each requested column up among them by name.
     */
    private static final String[] COLUMNS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS, Document.COLUMN_SIZE, Document.COLUMN_LAST_MODIFIED};

    /**
     * This must run before anything resolves the authority. create(info) installs the instance
     * under info.authority, and the added resolve entry makes package manager queries for the
     * PROVIDER_INTERFACE intent return it.
     */
    static void register() {
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        // Both directions need MANAGE_DOCUMENTS unless access comes through a URI grant, which
        // grantUriPermissions allows.
        info.readPermission = android.Manifest.permission.MANAGE_DOCUMENTS;
        info.writePermission = android.Manifest.permission.MANAGE_DOCUMENTS;
        info.packageName = "com.android.externalstorage";
        info.name = ExternalStorageDocuments.class.getName();
        Robolectric.buildContentProvider(ExternalStorageDocuments.class).create(info);
        ResolveInfo resolve = new ResolveInfo();
        resolve.providerInfo = info;
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(DocumentsContract.PROVIDER_INTERFACE), resolve);
    }

    /**
     * The tree URI of the folder at the path in the external storage, as the picker hands it back.
     */
    public static android.net.Uri treeUri(String path) {
        // For example, treeUri("Download") gives a tree URI whose document id is
        // "primary:Download".
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, "primary:" + path);
    }

    /**
     * Drops the "primary:" prefix and resolves the rest under the storage root, so
     * "primary:Download/a.txt" becomes root/Download/a.txt. An id with any other prefix is
     * reported as not found.
     */
    private static File file(String documentId) throws FileNotFoundException {
        if (!documentId.startsWith("primary:")) throw new FileNotFoundException(documentId);
        return new File(Environment.getExternalStorageDirectory(), documentId.substring("primary:".length()));
    }

    /**
     * This is the inverse of file. It cuts the root path's length from the front, then one leading
     * slash, so root/Download/a.txt gives "primary:Download/a.txt" and the root itself gives
     * "primary:". It assumes the file lies under the root.
     */
    private static String documentId(File file) {
        String root = Environment.getExternalStorageDirectory().getPath();
        return "primary:" + file.getPath().substring(root.length()).replaceFirst("^/", "");
    }

    /**
     * Fills one row in COLUMNS order. A directory gets the directory MIME type and may create
     * children. A file takes its type from its name's extension, falls back to
     * application/octet-stream when MimeTypeMap knows none, and may be written. Every document may
     * also be deleted and renamed.
     */
    private static void addRow(MatrixCursor cursor, File file) {
        String type = file.isDirectory() ? Document.MIME_TYPE_DIR : MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(file.getName()));
        int flags = file.isDirectory() ? Document.FLAG_DIR_SUPPORTS_CREATE : Document.FLAG_SUPPORTS_WRITE;
        cursor.newRow().add(documentId(file)).add(file.getName()).add(type == null ? "application/octet-stream" : type)
                .add(flags | Document.FLAG_SUPPORTS_DELETE | Document.FLAG_SUPPORTS_RENAME).add(file.length()).add(file.lastModified());
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor queryRoots(String[] projection) {
        // Reports zero roots, with only the root id column, so documents are reached by tree URI
        // only.
        return new MatrixCursor(new String[]{DocumentsContract.Root.COLUMN_ROOT_ID});
    }

    @Override
    public Cursor queryDocument(String documentId, String[] projection) throws FileNotFoundException {
        File file = file(documentId);
        if (!file.exists()) throw new FileNotFoundException(documentId);
        // The full row is built first and then projected. Each requested column is read from it
        // with getString, so numbers such as size and flags come back in string form.
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : COLUMNS);
        MatrixCursor all = new MatrixCursor(COLUMNS);
        addRow(all, file);
        // A new cursor sits before its first row, so it must be moved onto the row before reading.
        all.moveToFirst();
        MatrixCursor.RowBuilder row = cursor.newRow();
        for (String column : cursor.getColumnNames()) row.add(all.getString(all.getColumnIndex(column)));
        all.close();
        return cursor;
    }

    @Override
    public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder) throws FileNotFoundException {
        // listFiles returns null for a path that is not a readable directory; that case gives an
        // empty cursor instead of an error.
        File[] children = file(parentDocumentId).listFiles();
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : COLUMNS);
        for (File child : children == null ? new File[0] : children) {
            // Each child goes through queryDocument with the same projection, so its row has
            // exactly this cursor's columns and can be copied by position. sortOrder is ignored,
            // and the order is whatever listFiles returns.
            Cursor row = queryDocument(documentId(child), projection);
            row.moveToFirst();
            MatrixCursor.RowBuilder builder = cursor.newRow();
            for (int i = 0; i < row.getColumnCount(); i++) builder.add(row.getString(i));
            row.close();
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal) throws FileNotFoundException {
        // The mode string is parsed as ParcelFileDescriptor does, for example "r", "rw" or "wt".
        // Opening a missing file for reading fails with FileNotFoundException.
        return ParcelFileDescriptor.open(file(documentId), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String createDocument(String parentDocumentId, String mimeType, String displayName) throws FileNotFoundException {
        File parent = file(parentDocumentId);
        File file = new File(parent, displayName);
        // A name clash gets a counter after the whole name: if "a.txt" exists it tries "a.txt
        // (1)", then "a.txt (2)", until a name is free.
        for (int i = 1; file.exists(); i++) file = new File(parent, displayName + " (" + i + ")");
        try {
            // The directory MIME type makes a folder; any other type makes an empty file. Either a
            // false result or an IOException surfaces as IllegalStateException.
            if (!(Document.MIME_TYPE_DIR.equals(mimeType) ? file.mkdir() : file.createNewFile())) {
                throw new IllegalStateException("Failed to create " + file);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return documentId(file);
    }

    @Override
    public String renameDocument(String documentId, String displayName) throws FileNotFoundException {
        File file = file(documentId);
        // The document stays in the same parent. The returned id is rebuilt from the new path, so
        // the ids of anything inside a renamed folder change as well.
        File renamed = new File(file.getParentFile(), displayName);
        if (!file.renameTo(renamed)) throw new IllegalStateException("Failed to rename " + file);
        return documentId(renamed);
    }

    @Override
    public void deleteDocument(String documentId) throws FileNotFoundException {
        delete(file(documentId));
    }

    /**
     * Deletes depth first, removing children before their folder, because File.delete fails on a
     * non-empty directory. Failed deletions are ignored.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) delete(child);
        file.delete();
    }

    @Override
    public boolean isChildDocument(String parentDocumentId, String documentId) {
        // A pure string test on ids that never checks the disk. "primary:A/b/c" counts as a child
        // of "primary:A" at any depth.
        return documentId.startsWith(parentDocumentId + "/");
    }
}
