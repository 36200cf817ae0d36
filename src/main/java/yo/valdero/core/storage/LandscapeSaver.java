/*
 * Base for savers that pack a landscape into a zip archive; subclasses pick the destination in
 * save and set saved on success. writeToZip writes, in order, the manifest JSON, the photo bytes
 * and a PNG mask, the last two stored uncompressed. The PhotoLandscapeHelper and LandscapeInfo are
 * created lazily on first use and kept. deleteSourcePhoto removes the original photo only after
 * setDeleteSource(true).
 */
package yo.valdero.core.storage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import app.core.SystemContext;

import app.valdero.utils.AppLog;

import rs.lib.core.ErrorLogger;

import rs.lib.util.CoreUtils;

import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.utils.IoUtils;
import yo.valdero.core.PhotoData;
import yo.valdero.core.PhotoLandscapeHelper;
import yo.valdero.core.image.ImageSource;

/**
 * Saves landscape into ZIP file
 */
public abstract class LandscapeSaver {
    private final PhotoData photoData;
    private final String logTag;
    private final Context context;
    private final Lazy photoLandscapeHelper;
    private final Lazy landscapeInfo;
    /**
     * Set by subclasses after a save completes; nothing in this class resets it.
     */
    public boolean saved;


    
    /**
     * False by default, so deleteSourcePhoto does nothing unless a caller enables it.
     */
    private boolean deleteSource;

    public void setDeleteSource(boolean deleteSource) {
        this.deleteSource = deleteSource;
    }

    public LandscapeSaver(PhotoData photoData, String logTag) {
        this.photoData = photoData;
        this.logTag = logTag;
        // Context comes from the app-wide SystemContext, not from the caller.
        this.context = SystemContext.geti().getContext();
        photoLandscapeHelper = LazyKt.lazy(new HelperInitializer());
        landscapeInfo = LazyKt.lazy(new LandscapeInfoInitializer());
    }

    public abstract Object save();

    protected final Context getContext() {
        return this.context;
    }

    public final String getLogTag() {
        return this.logTag;
    }

    public final PhotoData getPhotoData() {
        return this.photoData;
    }

    /**
     * Returns whether something was deleted. file URIs are deleted by path, a null path treated as
     * empty; content URIs go through the content resolver, success meaning at least one row
     * removed. Any other or missing scheme deletes nothing and returns false.
     */
    protected final boolean deleteSourcePhoto() {
        boolean deleted = false;
        if (!deleteSource) return false;
        Uri uri = this.photoData.sourcePhotoUri;
        String scheme = uri.getScheme();
        String schemeString = scheme != null ? scheme : "";
        if (schemeString.startsWith("file")) {
            String path = uri.getPath();
            if (path == null) {
                path = "";
            }
            deleted = new File(path).delete();
        } else if (schemeString.startsWith("content")) {
            Context context = this.context;
            deleted = context.getContentResolver().delete(uri, null, null) > 0;
        }
        return deleted;
    }

    protected final void writeToZip(OutputStream fileOutputStream, ImageSource photoBitmapStreamProvider) throws IOException {
        AppLog.log(this.logTag, "writeToZip");
        // Closing this zip stream also closes the stream passed in.
        ZipOutputStream zipOutputStream = new ZipOutputStream(new BufferedOutputStream(fileOutputStream));
        try {
            // Level 0 applies to deflated entries such as the manifest; the photo and mask entries
            // set STORED on their own.
            zipOutputStream.setLevel(ZipOutputStream.STORED);
            ZipEntry landscapeEntryFile = new ZipEntry("landscape.ywlj");
            zipOutputStream.putNextEntry(landscapeEntryFile);
            getLandscapeInfo().getManifest().saveJson(zipOutputStream);
            zipOutputStream.flush();

            // Used for the mask entry below and reset before use.
            CRC32 crc = new CRC32();

            ZipEntry zipEntry = new ZipEntry("photo.jpg");
            zipEntry.setMethod(ZipEntry.STORED);
            AppLog.log(this.logTag, "writeToZip: writing photo blob entry ...");
            // ZipOutputStream rejects a STORED entry whose size and CRC are unset when
            // putNextEntry runs, so the helper configures the entry from the same source it writes
            // next.
            getPhotoLandscapeHelper().configureBlobEntry(photoBitmapStreamProvider, zipEntry);
            zipOutputStream.putNextEntry(zipEntry);
            getPhotoLandscapeHelper().writePhotoBlob(zipOutputStream, photoBitmapStreamProvider);

            ZipEntry maskZipEntry = new ZipEntry("mask.png");
            maskZipEntry.setMethod(ZipEntry.STORED);
            // The preview bitmap serves as the mask; when absent, a fully transparent bitmap sized
            // like the result bitmap is used.
            Bitmap maskBitmap = photoData.previewBitmap;
            if (maskBitmap == null) {
                maskBitmap = createBlankMask();
            }
            maskBitmap.setHasAlpha(true);

            // Compressed into memory first because the STORED mask entry needs its exact size and
            // CRC before it is added.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            boolean success = maskBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
            AppLog.log(this.logTag,"writeToZip: mask compressed=%b", success);
            baos.flush();
            CoreUtils.assertTrue(success, "Mask compressing FAILED");
            if (!success) {
                ErrorLogger.ErrorLog.logException(new IllegalStateException("Failed to compress mask bitmap"));
                throw new IOException("Failed to compress mask bitmap");
            }
            // Only a blank mask made here is recycled; the preview bitmap belongs to photoData and
            // stays usable.
            if (maskBitmap != photoData.previewBitmap) {
                maskBitmap.recycle();
            }
            maskZipEntry.setSize(baos.size());
            maskZipEntry.setCompressedSize(baos.size());
            byte[] bytes = baos.toByteArray();
            crc.reset();
            crc.update(bytes);
            maskZipEntry.setCrc(crc.getValue());
            zipOutputStream.putNextEntry(maskZipEntry);

            AppLog.log(this.logTag, "writeToZip: writeToZip mask blob entry %d bytes ...", bytes.length);
            zipOutputStream.write(bytes, 0, bytes.length);
            zipOutputStream.flush();
            zipOutputStream.closeEntry();
            // On success close finishes the archive; the finally block still closes it quietly
            // when an earlier step throws.
            zipOutputStream.close();
        } finally {
            IoUtils.closeSilently(zipOutputStream);
        }
        AppLog.log(this.logTag, "writeToZip: finished");
    }

    /**
     * Allocates an ARGB_8888 bitmap with resultBitmap's dimensions and clears it to zero alpha,
     * e.g. a 1200x900 result gives a 1200x900 transparent mask.
     */
    protected final Bitmap createBlankMask() {
        Bitmap maskBitmap;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inMutable = true;
        Bitmap bitmap = this.photoData.resultBitmap;
        int width = bitmap.getWidth();
        Bitmap blankBitmap = Bitmap.createBitmap(width, bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        if (blankBitmap != null) {
            maskBitmap = blankBitmap;
        } else {
            throw new Error("Failed to allocate buffer");
        }
        maskBitmap.eraseColor(0);
        return maskBitmap;
    }

    protected final LandscapeInfo getLandscapeInfo() {
        return (LandscapeInfo) this.landscapeInfo.getValue();
    }

    protected final PhotoLandscapeHelper getPhotoLandscapeHelper() {
        return (PhotoLandscapeHelper) this.photoLandscapeHelper.getValue();
    }
    
    final class HelperInitializer extends Lambda<PhotoLandscapeHelper> implements Function0<PhotoLandscapeHelper> {
    
        HelperInitializer() {
            super(0);
        }
    
        @Override 
        public final PhotoLandscapeHelper invoke() {
            return new PhotoLandscapeHelper(LandscapeSaver.this.getContext());
        }
    }
    
    final class LandscapeInfoInitializer extends Lambda<LandscapeInfo> implements Function0<LandscapeInfo> {
    
        LandscapeInfoInitializer() {
            super(0);
        }
    
        @Override 
        public final LandscapeInfo invoke() {
            return LandscapeSaver.this.getPhotoData().landscapeInfo;
        }
    }
}
