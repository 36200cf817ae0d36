/*
 * Writes a landscape archive through the Storage Access Framework into the directory
 * MyDirectoryProvider returns, replacing any existing document there. save writes a timestamped
 * temporary document, renames the existing one aside with its own timestamp suffix, renames the
 * temporary one to the landscape file name, records its URI as output, then deletes the set-aside
 * copy. Without a source photo the photo is read from a cache copy of the existing document, taken
 * before any rename. Each lazy is resolved at most once, and initializer failures surface in
 * save's catch.
 */
package yo.valdero.core.storage;

import android.content.Context;
import android.os.ParcelFileDescriptor;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipFile;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import app.valdero.utils.AppLog;
import app.valdero.utils.StreamUtils;

import rs.lib.core.Debug2;
import rs.lib.core.ErrorLogger;

import yo.valdero.core.PhotoData;
import yo.valdero.core.PhotoLandscapeHelper;
import yo.valdero.core.image.ImageSource;
import yo.valdero.core.image.UriImageSource;
import yo.valdero.core.image.ZipEntryImageSource;

/**
 * Saves landscape into document storage (SAF)
 */
public final class DocumentSaver extends LandscapeSaver {
    public DocumentSaver(PhotoData photoData) {
        super(photoData, "DocumentStorageSaver");
        // Only initializers are captured here; no storage is touched until save first asks for a
        // value.
        currentDocument = LazyKt.lazy(new CurrentDocumentInitializer());
        tempFile = LazyKt.lazy(new TempFileInitializer());
        myDirectory = LazyKt.lazy(MyDirectoryProvider.INSTANCE);
        tempDocument = LazyKt.lazy(new TempDocumentInitializer());
    }

    /**
     * With a source photo the image is read from its URI; otherwise from the photo.jpg entry of
     * the cached copy. That path forces TempFileInitializer, so the copy is made before save
     * renames anything.
     */
    private final ImageSource openPhotoStream() throws IOException {
        if (getPhotoData().hasSourcePhoto()) {
            return new UriImageSource(getContext(), getPhotoData().sourcePhotoUri);
        } else {
            File tempFile = getTempFile();
            ZipFile zipFile = new ZipFile(tempFile.getAbsolutePath());
            return new ZipEntryImageSource(zipFile.getEntry("photo.jpg"), zipFile);
        }
    }

    @Override
    public Object save() {
        AppLog.log("DocumentStorageSaver","save");
        try {
            ImageSource photoStreamProvider;
            // Reading the temp document's URI here is what creates it in the target directory.
            AppLog.log("DocumentStorageSaver","save: writing to %s", getTempDocument().getUri());
            Context context = getContext();
            // openOutputStream may return null, which becomes an IOException so the catch below
            // reports it.
            OutputStream outputStream = context.getContentResolver().openOutputStream(getTempDocument().getUri());
            if (outputStream == null) {
                throw new IOException("Failed to open OutputStream");
            } else {
                photoStreamProvider = openPhotoStream();
                // The whole archive goes into the temporary document before the existing document
                // is touched, so a failed write leaves the existing document under its own name.
                writeToZip(outputStream, photoStreamProvider);
                outputStream.flush();
                outputStream.close();
            }
            // With a source photo currentDocument resolves to null and both this rename and the
            // later delete are skipped. Otherwise the existing document gets a dot plus the
            // current milliseconds appended, freeing its name for the next rename.
            renameCurrentDocument();
            renameTempDocumentToCurrent();
            // This is the same cached DocumentFile renamed above, so the delete targets the
            // set-aside previous copy, not the new document.
            DocumentFile previous = getCurrentDocument();
            if  (previous != null) {
                AppLog.log("DocumentStorageSaver","save: removing previous file");
                previous.delete();
            }
            deleteSourcePhoto();
            // Reached only when every step above succeeded; any exception skips it.
            saved = true;
        } catch (Exception e) {
            AppLog.log("DocumentStorageSaver","save: error - %s", e.getMessage());
            e.printStackTrace();
            Exception wrapped = new RuntimeException("Error saving landscape", e);
            if (!Debug2.isDebug) {
                ErrorLogger.ErrorLog.setStringKey("photoData", getPhotoData().toString());
                ErrorLogger.ErrorLog.logException(wrapped);
            }
            if (Debug2.isDebug) throw new Error(wrapped);
        }
        return null;
    }

    private final File getTempFile() {
        return (File)this.tempFile.getValue();
    }

    private final DocumentFile getMyDirectory() {
        return (DocumentFile)this.myDirectory.getValue();
    }

    private final DocumentFile getTempDocument() {
        return (DocumentFile)this.tempDocument.getValue();
    }

    /**
     * Renames only when a current document exists and has a name.
     */
    private final Unit renameCurrentDocument() {
        DocumentFile currentDocument = getCurrentDocument();
        if (currentDocument != null) {
            String name = currentDocument.getName();
            if (name != null) {
                String newName = name + "." + System.currentTimeMillis();
                AppLog.log("DocumentStorageSaver", "renameCurrentDocument: -> %s", newName);
                currentDocument.renameTo(newName);
            }
            return Unit.INSTANCE;
        }
        return null;
    }

    /**
     * When the rename fails the IllegalStateException reaches save's catch, leaving the previous
     * document under its timestamped name and the output URI unchanged.
     */
    private final void renameTempDocumentToCurrent() {
        String newName = PhotoLandscapeHelper.getLandscapeFileName(getLandscapeInfo());
        if (getTempDocument().renameTo(newName)) {
            AppLog.log(getLogTag(), "renameTempDocumentToCurrent: -> %s", getTempDocument().getUri());
            getPhotoData().setOutputUri(getTempDocument().getUri());
            return;
        }
        throw new IllegalStateException("Check failed.");
    }

    private final DocumentFile getCurrentDocument() {
        return (DocumentFile)this.currentDocument.getValue();
    }

    // Lets checked exceptions escape from the lazy initializers unchanged
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Call sites infer T as RuntimeException, so no throws clause is needed, and the erased
        // cast throws the original Throwable itself. It never returns; the return type lets
        // callers write throw rethrow(t).
        throw (T) thrown;
    }
    
    /**
     * Each holds its initializer until the first getValue, then keeps the result, including a null
     * from CurrentDocumentInitializer.
     */
    private final Lazy currentDocument;
    private final Lazy tempFile;
    private final Lazy myDirectory;
    private final Lazy tempDocument;
    
    /**
     * Finds the document now holding the landscape by taking the output URI's file name and
     * looking it up among the target directory's children. Returns null when a source photo is
     * present or no child has that name; an unopenable document or missing name raises
     * IOException.
     */
    final class CurrentDocumentInitializer extends Lambda<DocumentFile> implements Function0<DocumentFile> {
    
        CurrentDocumentInitializer() {
            super(0);
        }
    
        @Override 
        public final DocumentFile invoke() {
            try {
                DocumentFile parent = null;
                if (!getPhotoData().hasSourcePhoto()) {
                    DocumentFile newDocument = DocumentFile.fromSingleUri(getContext(), getPhotoData().getOutputUri());
                    if (newDocument == null) {
                        throw new IOException("Failed to open document");
                    }
                    String fileName = newDocument.getName();
                    if (fileName == null) {
                        throw new IOException("Failed get document name");
                    }
                    DocumentFile myDirectory = getMyDirectory();
                    parent = myDirectory.findFile(fileName);
                }

                return parent;
            } catch (Throwable t) {
                throw rethrow(t);
            }
        }
    }
    
    /**
     * Copies the existing output document's bytes into cache slot 5 for this landscape, creating
     * parent folders and deleting any stale file first, and returns that file for openPhotoStream
     * to open as a zip.
     */
    final class TempFileInitializer extends Lambda<File> implements Function0<File> {
    
        TempFileInitializer() {
            super(0);
        }
    
        @Override 
        public final File invoke() {
            try {
                File file = getPhotoLandscapeHelper().getCacheFile(getPhotoData().landscapeInfo, 5);
                File parentFile = file.getParentFile();
                if (parentFile != null) {
                    parentFile.mkdirs();
                }
                file.delete();
                FileOutputStream outputStream = new FileOutputStream(file);
                Context context = getContext();
                ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(getPhotoData().getOutputUri(), "r");
                if (pfd == null) {
                    throw new IOException("Failed to open FD");
                }
                FileInputStream inputStream = new FileInputStream(pfd.getFileDescriptor());
                AppLog.log("DocumentStorageSaver","backupPreviousDocument: to %s", file.getAbsolutePath());
                StreamUtils.copy(inputStream, outputStream);
                inputStream.close();
                outputStream.close();
                return file;
            } catch (Throwable t) {
                throw rethrow(t);
            }
        }
    }
    
    /**
     * Creates the temporary document in the target directory, named as the final landscape file
     * plus a dot and the current milliseconds; a child with that exact name is deleted first. A
     * null from createFile becomes an IOException naming the target file.
     */
    final class TempDocumentInitializer extends Lambda<DocumentFile> implements Function0<DocumentFile> {
    
        TempDocumentInitializer() {
            super(0);
        }
    
        @Override 
        public final DocumentFile invoke() {
            try {
                String targetFileName = PhotoLandscapeHelper.getLandscapeFileName(getLandscapeInfo());
                String newTempFileName = targetFileName + "." + System.currentTimeMillis();
                DocumentFile existingTempFile = getMyDirectory().findFile(newTempFileName);
                if (existingTempFile != null) {
                    existingTempFile.delete();
                }
                DocumentFile documentFile = getMyDirectory().createFile("application/yowindow", newTempFileName);
                if (documentFile != null) {
                    return documentFile;
                }
                throw new IOException("Failed to create document " + targetFileName);
            } catch (Throwable t) {
                throw rethrow(t);
            }
        }
    }
}
