/*
 * Writes a landscape archive to local files, replacing the landscape's existing file if it has
 * one. save writes the archive to a temp cache file, moves the existing file to a .old backup,
 * renames the temp file onto the gallery cache path, then deletes the backup and, if enabled, the
 * source photo. It returns the gallery file path on success and null when a step fails.
 * landscapeFile, backupFile and tempFile are lazies resolved at most once per saver.
 */
package yo.valdero.core.storage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipFile;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import app.valdero.utils.AppLog;

import rs.lib.core.Debug2;
import rs.lib.core.ErrorLogger;

import yo.valdero.core.PhotoData;
import yo.valdero.core.image.ImageSource;
import yo.valdero.core.image.UriImageSource;
import yo.valdero.core.image.ZipEntryImageSource;

/**
 * Saves landscape into local file storage
 */
public final class FileSaver extends LandscapeSaver {
    public FileSaver(PhotoData photoData) {
        super(photoData, "FileStorageSaver");
        landscapeFile = LazyKt.lazy(new LandscapeFileInitializer());
        backupFile = LazyKt.lazy(new BackupFileInitializer());
        tempFile = LazyKt.lazy(new TempFileInitializer());
    }

    @Override
    public Object save() {
        AppLog.log("FileStorageSaver","save");

        String result;
        try {
            // The gallery location is cache slot 1 for this landscape; its folder is created so
            // the final rename has a target directory.
            File galleryFile = getGalleryFile();
            File dir = galleryFile.getParentFile();
            if (dir == null) {
                throw new IllegalStateException("Required value was null.");
            } else {
                dir.mkdirs();
                // A thumbnail that cannot be deleted is only logged and does not stop the save.
                deleteThumbnail();
                File tempDir = getTempFile().getParentFile();
                if (tempDir == null) {
                    throw new IllegalStateException("Required value was null.");
                } else {
                    tempDir.mkdirs();
                    AppLog.log("FileStorageSaver","save: writing to %s", getTempFile().getAbsolutePath());
                    FileOutputStream fileOutputStream = new FileOutputStream(getTempFile());
                    // openPhotoStream is evaluated before backupCurrentFile, so without a source
                    // photo the existing archive is opened at its original path before it is
                    // renamed.
                    writeToZip(fileOutputStream, openPhotoStream());
                    // A failed backup returns null with the temp file left in place and the
                    // existing file untouched.
                    if (!backupCurrentFile()) {
                        return null;
                    }
                    // On failure the save stops with null while the existing file already sits at
                    // its .old backup path.
                    if (!getTempFile().renameTo(getGalleryFile())) {
                        AppLog.error("FileStorageSaver","save: moving temp new file to gallery FAILED!");
                        return null;
                    }
                    File backupFile = getBackupFile();
                    if (backupFile != null) {
                        AppLog.log("FileStorageSaver","save: removing previous file");
                        backupFile.delete();
                    }
                    deleteSourcePhoto();
                    saved = true;
                    result = getGalleryFile().getAbsolutePath();
                }
            }
        } catch (Exception e) {
            AppLog.log("FileStorageSaver","save: error - %s", e.getMessage());
            e.printStackTrace();
            if (!Debug2.isDebug) {
                ErrorLogger.ErrorLog.setStringKey("photoData", getPhotoData().toString());
                ErrorLogger.ErrorLog.logException(e);
            }
            if (Debug2.isDebug) throw new Error(e);
            result = null;
        }
        return result;
    }

    private final ImageSource openPhotoStream() throws IOException {
        if (getPhotoData().hasSourcePhoto()) {
            return new UriImageSource(getContext(), getPhotoData().sourcePhotoUri);
        } else {
            File oldFile = getLandscapeFile();
            if (oldFile == null) throw new IOException("Failed to open old file");
            ZipFile zipFile = new ZipFile(oldFile.getAbsolutePath());
            return new ZipEntryImageSource(zipFile.getEntry("photo.jpg"), zipFile);
        }
    }

    /**
     * Looks in helper directory 3 for the existing file's name plus .thumb_new2; does nothing for
     * a landscape without a local file.
     */
    private final void deleteThumbnail() {
        File oldFile = getLandscapeFile();
        if (oldFile != null) {
            File thumbFile = new File(getPhotoLandscapeHelper().getDirectory(3), oldFile.getName() + ".thumb_new2");
            if (thumbFile.exists()) {
                AppLog.log("FileStorageSaver","save: deleting thumb %s", thumbFile.getAbsolutePath());
                if (!thumbFile.delete()) {
                    AppLog.log("FileStorageSaver","save: Can't delete existing thumbnail!");
                }
            }
        }
    }

    /**
     * Returns true without doing anything when the landscape has no local file, as on a first
     * save. Otherwise renames the file to its .old sibling and returns whether that rename worked.
     */
    private final boolean backupCurrentFile() {
        File newFile = getLandscapeFile();
        if (newFile == null) return true;
        File currentFile = new File(newFile.getAbsolutePath());
        File backupFile = getBackupFile();
        if (backupFile != null) {
            AppLog.debug("FileStorageSaver","backupCurrentLandscapeFile: " + backupFile.getAbsolutePath());
            boolean renamed = currentFile.renameTo(backupFile);
            if (!renamed) {
                AppLog.log("FileStorageSaver","save: Can't save old file: " + getGalleryFile());
                return false;
            }
            return true;
        }
        return false;
    }

    private final File getGalleryFile() {
        File cacheFile = getPhotoLandscapeHelper().getCacheFile(getLandscapeInfo(), 1);
        return cacheFile;
    }

    private final File getBackupFile() {
        return (File) this.backupFile.getValue();
    }

    private final File getTempFile() {
        return (File) this.tempFile.getValue();
    }

    /**
     * Resolved on first use and kept; landscapeFile and backupFile may hold null.
     */
    private final Lazy landscapeFile;
    private final Lazy backupFile;
    private final Lazy tempFile;

    private final File getLandscapeFile() {
        return (File) this.landscapeFile.getValue();
    }

    final class LandscapeFileInitializer extends Lambda<File> implements Function0<File> {

        LandscapeFileInitializer() {
            super(0);
        }

        @Override
        public final File invoke() {
            String localPath = getLandscapeInfo().getLocalPath();
            return localPath != null ? new File(localPath) : null;
        }
    }

    /**
     * Appends .old to the full local path, e.g. /x/land becomes /x/land.old; null when there is no
     * local file.
     */
    final class BackupFileInitializer extends Lambda<File> implements Function0<File> {

        BackupFileInitializer() {
            super(0);
        }

        @Override
        public final File invoke() {
            File it = getLandscapeFile();
            return it == null ? null : new File(it.getAbsolutePath() + ".old");
        }
    }

    /**
     * Cache slot 5 for this landscape; a leftover file there is deleted when first resolved, and a
     * failed delete throws IllegalStateException into save's catch.
     */
    final class TempFileInitializer extends Lambda<File> implements Function0<File> {

        TempFileInitializer() {
            super(0);
        }

        @Override
        public final File invoke() {
            File tempFile = getPhotoLandscapeHelper().getCacheFile(getLandscapeInfo(), 5);
            if (tempFile.exists()) {
                AppLog.log("FileStorageSaver", "save: removing previous temp file");
                if (!tempFile.delete()) {
                    throw new IllegalStateException("Check failed.");
                }
            }
            return tempFile;
        }
    }
}
