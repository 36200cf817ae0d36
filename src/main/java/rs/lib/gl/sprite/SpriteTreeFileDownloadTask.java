/*
 * Downloads a sprite tree zip through the FileDownloadTask machinery and unpacks it into
 * name_version.png and name_version.bin. createMasterTask supplies an inner
 * SpriteTreeServerLoadTask. That task reports a cached file when both outputs already exist in the
 * download directory or the override directory. Otherwise, after the download, it unzips the
 * archive, checks that both files exist, deletes the zip, purges files of other versions and calls
 * done(). Any unpacking failure goes through reportError, which removes the zip and partial output
 * and finishes with a localized error.
 */
package rs.lib.gl.sprite;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import app.core.DebugLog;
import app.download.FileDownloadMasterTask;
import app.download.FileDownloadTask;

import rs.lib.core.Log2;
import rs.lib.core.RsError;
import rs.lib.mp.locale.LocaleManager;

public class SpriteTreeFileDownloadTask extends FileDownloadTask {

    private String spriteName;
    private final int version;

    public SpriteTreeFileDownloadTask(String spriteName, int version, String zipUrl, File dir) {
        super(zipUrl, dir);
        this.spriteName = spriteName;
        this.version = version;
        this.setName("SpriteTreeFileDownloadClientTask()");
    }

    @Override
    protected FileDownloadMasterTask createMasterTask() {
        // The override directory is copied into the master task so its cached-file check can also
        // look there.
        FileDownloadMasterTask t = new SpriteTreeServerLoadTask();
        t.setOverrideDir(this.overrideDir);
        return t;
    }

    private class SpriteTreeServerLoadTask extends FileDownloadMasterTask {

        private boolean failed = false;

        public SpriteTreeServerLoadTask() {
            super(SpriteTreeFileDownloadTask.this.url, SpriteTreeFileDownloadTask.this.dir);
        }

        /**
         * Deletes files in dir whose names start with the sprite name but carry another version.
         * The version is the text after the name's following character, up to the last dot. With
         * name forest and version 3, forest_2.png is deleted and forest_3.bin is kept. A name
         * without a dot, or with a non-numeric version, is reported and left in place.
         */
        private void purgeOldVersions() {
            File[] files = this.dir.listFiles();
            if (files == null) return;

            for (int i = 0; i < files.length; i++) {
                File file = files[i];
                String name = file.getName();
                DebugLog.logInfo("file: " + file.getName());
                if (name.indexOf(SpriteTreeFileDownloadTask.this.spriteName) != 0) continue;
                String versionAndSuffix = name.substring(SpriteTreeFileDownloadTask.this.spriteName.length() + 1);
                int dotIndex = versionAndSuffix.lastIndexOf(".");
                if (dotIndex == -1) {
                    DebugLog.reportError("Dot missing, name=" + name);
                    continue;
                }
                String versionIndexString = versionAndSuffix.substring(0, dotIndex);

                int versionIndex;
                try {
                    versionIndex = Integer.parseInt(versionIndexString);
                } catch (NumberFormatException e) {
                    DebugLog.reportError("Unexpected versionIndex, name=" + name + ", versionIndexString=" + versionIndexString);
                    continue;
                }

                if (SpriteTreeFileDownloadTask.this.version == versionIndex) continue;
                DebugLog.logInfo("old version file detected, name=" + name + ", purging...");
                file.delete();
            }
        }

        private void completeTask2() {
            done();
        }

        private void purgeAndComplete() {
            purgeOldVersions();
            completeTask2();
        }

        @Override
        protected boolean hasCachedFile() {
            String spriteDataName = SpriteTreeFileDownloadTask.this.spriteName + "_" + SpriteTreeFileDownloadTask.this.version;
            String binFileName = spriteDataName + ".bin";
            String pngFileName = spriteDataName + ".png";
            File binFile = new File(this.dir, binFileName);
            File pngFile = new File(this.dir, pngFileName);
            if (binFile.exists() && pngFile.exists()) return true;

            File cacheDir = this.overrideDir;
            if (cacheDir != null) {
                binFile = new File(cacheDir, binFileName);
                pngFile = new File(cacheDir, pngFileName);
            }
            return binFile.exists() && pngFile.exists();
        }

        @Override
        protected void completeTask() {
            String zipUrl = SpriteTreeFileDownloadTask.this.getFileUri().toString();
            DebugLog.logInfo("SpriteTreeFileDownloadClientTask.onDownloadTaskFinish(), zipUrl: " + zipUrl);
            this.unzip(zipUrl);
        }

        @Override
        protected void retryDownload(boolean manual) {
            if (this.failed) this.failed = false;
            startDownload(manual);
        }

        /**
         * Each zip entry must have an extension and is written to dir as name_version.ext,
         * ignoring the entry's own base name. At most one .png, one .bin and two entries in all
         * are accepted, and an existing output file is refused. Example: entries a.png and b.bin
         * for forest version 3 become forest_3.png and forest_3.bin.
         */
        private void unzip(String fileName) {
            File zipFile;
            try {
                zipFile = new File(new URI(fileName));
            } catch (URISyntaxException e) {
                this.reportError("URISyntaxException", "e...\n" + Log2.toStackString(e));
                return;
            }

            ZipInputStream zis;
            try {
                zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)));
            } catch (FileNotFoundException e) {
                this.reportError("FileNotFoundException", "zipFile=" + zipFile);
                return;
            }

            int files = 0;
            boolean pngFound = false;
            boolean binFound = false;
            byte[] buffer = new byte[8192];

            // Every early return inside this loop still closes the zip stream in the finally
            // block.
            try {
                ZipEntry ze;
                while ((ze = zis.getNextEntry()) != null) {
                    String inFileName = ze.getName();
                    int index = inFileName.lastIndexOf(".");

                    if (index == -1) {
                        this.reportError("File extension not found", "inFileName=" + inFileName);
                        return;
                    }

                    String ext = inFileName.substring(index + 1);
                    if ("png".equals(ext)) {
                        if (pngFound) {
                            this.reportError("png already seen", "");
                            return;
                        }
                        pngFound = true;
                    }
                    if ("bin".equals(ext)) {
                        if (binFound) {
                            this.reportError("bin already seen", "");
                            return;
                        }
                        binFound = true;
                    }

                    String outputFileName = SpriteTreeFileDownloadTask.this.spriteName + "_" + SpriteTreeFileDownloadTask.this.version + "." + ext;
                    File file = new File(this.dir, outputFileName);
                    if (file.exists()) {
                        this.reportError("file already exists", "outFileName=" + outputFileName);
                        return;
                    }

                    DebugLog.logInfo("inFileName=" + inFileName + ", outFileName=" + outputFileName);
                    FileOutputStream out = new FileOutputStream(file);
                    ++files;
                    // Data is copied only for the first two entries; a third entry ends with a
                    // too-many-files error.
                    if (files <= 2) {
                        try {
                            int len;
                            while ((len = zis.read(buffer)) != -1) {
                                out.write(buffer, 0, len);
                            }
                        } finally {
                            out.close();
                        }
                    } else {
                        this.reportError("too many files", "outFileName=" + outputFileName);
                        return;
                    }
                }
            } catch (FileNotFoundException e) {
                this.reportError("FileNotFoundException2", "zipFile=" + zipFile);
                return;
            } catch (IOException e) {
                this.reportError("ioException", "e...\n" + Log2.toStackString(e));
                return;
            } finally {
                try {
                    zis.close();
                } catch (IOException e) {
                    this.reportError("zis.close()", "e...\n" + Log2.toStackString(e));
                }
            }

            // An empty archive is an error. Otherwise both the .bin and .png must now exist, and a
            // missing one throws IllegalStateException instead of going through reportError.
            if (files == 0) {
                this.reportError("No files found", "");
                return;
            }

            File binFile = new File(this.dir, SpriteTreeFileDownloadTask.this.spriteName + "_" + SpriteTreeFileDownloadTask.this.version + ".bin");
            if (!binFile.exists()) throw new IllegalStateException("onFilesReady(), binFile missing, file=" + binFile);

            File pngFile = new File(this.dir, SpriteTreeFileDownloadTask.this.spriteName + "_" + SpriteTreeFileDownloadTask.this.version + ".png");
            if (!pngFile.exists()) throw new IllegalStateException("onFilesReady(), pngFile missing, file=" + pngFile);

            // The zip is deleted only after both files are in place; other versions are then
            // purged and the task completes.
            zipFile.delete();
            purgeAndComplete();
        }

        /**
         * Logs the error with the zip URL and marks the task failed. It deletes the zip and any
         * name_version.bin or .png in dir, which a retry needs because unzip refuses to overwrite
         * an existing output file. It then finishes with a localized landscape load error.
         */
        private void reportError(String errorTitle, String errorDetails) {
            String zipUrl = SpriteTreeFileDownloadTask.this.getFileUri().toString();
            DebugLog.reportError("SpriteTreeServerLoadTask.unzipFiles(), " + errorTitle, "myZipUrl=" + zipUrl + ", " + errorDetails);
            this.failed = true;

            try {
                File f = new File(new URI(zipUrl));
                f.delete();
                f = new File(this.dir, SpriteTreeFileDownloadTask.this.spriteName + "_" + SpriteTreeFileDownloadTask.this.version + ".bin");
                if (f.exists()) f.delete();
                f = new File(this.dir, SpriteTreeFileDownloadTask.this.spriteName + "_" + SpriteTreeFileDownloadTask.this.version + ".png");
                if (f.exists()) f.delete();
            } catch (URISyntaxException e) {
                this.errorFinish(new RsError("error", LocaleManager.getString("Landscape load error") + " 2"));
                e.printStackTrace();
                // doesn't return - continue down
            }
            errorFinish(new RsError("error", LocaleManager.getString("Landscape load error")));
        }
    }
}
