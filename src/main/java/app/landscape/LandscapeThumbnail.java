/*
 * Renders a landscape thumbnail into a JPEG cache file. It decodes the archive's "photo.jpg" and
 * "mask.png" at reduced size, paints the mask a solid blue, and draws it at reduced opacity over
 * the photo, turned by the manifest's default-view rotation. render is the entry point: it stores
 * the source URI and target size in fields that loadSources reads, so these must be set before
 * loading. The two decoded bitmaps stay in fields between loadSources and the drawing step and are
 * recycled before render returns; an existing cache file is returned without decoding anything.
 */
package app.landscape;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.ThumbnailUtils;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import app.valdero.utils.StreamUtils;
import app.valdero.render.MaskRenderer;

import app.core.DebugLog;
import app.core.SystemContext;
import app.bitmap.BitmapUtils;

import rs.lib.core.ErrorLogger;
import rs.lib.util.CoreUtils;
import rs.lib.util.DisplayUtils;

import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeViewManifest;
import yo.lib.utils.ExifUtils;
import yo.lib.utils.IoUtils;
import yo.valdero.core.PhotoLandscapeHelper;
import yo.valdero.core.image.FileImageSource;
import yo.valdero.core.image.ImageSource;
import yo.valdero.core.image.InputStreamHelper;
import yo.valdero.core.image.ZipUriImageSource;

public class LandscapeThumbnail {
    private Context context;
    private int targetWidth;
    private int targetHeight;
    /**
     * Filled by loadSources and released by recycleBitmaps; render draws only when both are
     * non-null.
     */
    private Bitmap photoBitmap;
    private Bitmap maskBitmap;
    private Uri sourceUri;

    /**
     * An alpha of 180 out of 255 draws the tinted mask at about 70% opacity over the photo.
     */
    static private Paint dimPaint = new Paint();

    static {
        dimPaint.setAlpha(180);
    }

    static private Paint tintPaint;

    static {
        tintPaint = new Paint();
        // SRC_IN with an opaque color keeps each source pixel's alpha and replaces its color, so
        // the shape of the mask becomes solid 0xff84c2ff.
        PorterDuffColorFilter filter = new PorterDuffColorFilter(0xff84c2ff, PorterDuff.Mode.SRC_IN);
        tintPaint.setColorFilter(filter);
    }

    private final PhotoLandscapeHelper thumbnailCache;

    /**
     * The argument is not used; the cache location comes from a PhotoLandscapeHelper built on the
     * application context.
     */
    public LandscapeThumbnail(String ignoredCacheDir) {
        context = SystemContext.getInstance().getContext();
        thumbnailCache = new PhotoLandscapeHelper(context);
    }

    /**
     * The fields are nulled after recycling, so calling this twice, or with nothing loaded, does
     * no harm.
     */
    private void recycleBitmaps() {
        if (maskBitmap != null) {
            maskBitmap.recycle();
            maskBitmap = null;
        }

        if (photoBitmap != null) {
            photoBitmap.recycle();
            photoBitmap = null;
        }
    }

    /**
     * Returns the cached file if it exists, and null when either image fails to load or the mask
     * can't be made mutable. Otherwise it returns the file path after writing; a failed write is
     * only logged, and the path is still returned.
     */
    public File render(Uri sourceUri, LandscapeInfo landscape, int targetWidth, int targetHeight) {
        this.targetWidth = targetWidth;
        this.targetHeight = targetHeight;
        this.sourceUri = sourceUri;

        // The cache file is chosen by the landscape alone, so a cached file is reused whatever
        // target size is asked for.
        File result = thumbnailCache.getThumbnailFile(landscape);
        File parentFolder = result.getParentFile();

        if (!parentFolder.exists()) {
            parentFolder.mkdirs();
        }

        if (result.exists()) {
            return result;
        }


        // The boolean result is not checked. The null test on both fields below covers both a
        // false result and an archive that lacks one of the entries.
        loadSources();

        if (maskBitmap == null || photoBitmap == null) {
            recycleBitmaps();
            return null;
        }

        // A Canvas needs a mutable bitmap and decoded bitmaps may be immutable, so an ARGB_8888
        // copy replaces the mask before tinting.
        if (!maskBitmap.isMutable()) {
            Bitmap mutableBitmap = maskBitmap.copy(Bitmap.Config.ARGB_8888, true);
            if (mutableBitmap == null) {
                recycleBitmaps();
                return null;
            }
            maskBitmap.recycle();
            maskBitmap = mutableBitmap;
        }

        // tint the mask in place
        Canvas mc = new Canvas(maskBitmap);
        // Drawing the mask onto itself through tintPaint recolors it in place.
        mc.drawBitmap(maskBitmap, 0, 0, tintPaint);

        // The output takes the size of the photo. The mask is drawn at the same origin with no
        // scaling, so it lines up only when both images decoded to the same size.
        Bitmap thumbBit = Bitmap.createBitmap(photoBitmap.getWidth(),
                photoBitmap.getHeight(),
                Bitmap.Config.ARGB_8888);

        Canvas c = new Canvas(thumbBit);

        Matrix matrix = new Matrix();
        LandscapeViewManifest defaultView = landscape.getManifest().getDefaultView();

        // A rotation of zero leaves the matrix as the identity, so the photo and mask are drawn
        // unmoved.
        int rotation = defaultView.getRotation();
        if (rotation != 0) {
            MaskRenderer.applyRotation(matrix, rotation, photoBitmap.getWidth(), photoBitmap.getHeight());
        }

        // save and restore limit the rotation to these two draws.
        c.save();
        c.concat(matrix);
        c.drawBitmap(photoBitmap, 0, 0, null);
        c.drawBitmap(maskBitmap, 0, 0, dimPaint);
        c.restore();

        // The sources are freed before compression to lower peak memory; only thumbBit is still
        // needed.
        recycleBitmaps();

        try {
            FileOutputStream out = new FileOutputStream(result);
            thumbBit.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
        } catch (IOException e) {
            DebugLog.logDebugChunked("LandscapeThumbnailHelper", "doInBackground: saving thumbnail error: " + e.toString());
            e.printStackTrace();
        }

        thumbBit.recycle();
        return result;
    }

    /**
     * Any scheme other than "content" is treated as a local file path. Returns false only when the
     * content stream can't be opened or reading throws IOException; an archive that lacks an entry
     * still returns true, with that field left null.
     */
    private boolean loadSources() {
        if (sourceUri.getScheme().equals("content")) {
            ZipInputStream zis = null;

            try {
                InputStream tempInputStream = InputStreamHelper.openInputStream(context, sourceUri);
                if (tempInputStream == null) return false;

                zis = new ZipInputStream(tempInputStream);
                while (true) {
                    ZipEntry ze = zis.getNextEntry();
                    if (ze == null) {
                        break;
                    }

                    String entryName = ze.getName();

                    switch (entryName) {
                        case "photo.jpg":
                            ZipUriImageSource photoImageSource = new ZipUriImageSource(context, sourceUri, entryName);
                            // decodeScaled opens its source once for each pass, so here those
                            // passes read a local copy of the photo instead of the zip stream. The
                            // copy is named after the URI hash and deleted once decoded.
                            File tempFile = writeTempFile(photoImageSource, Integer.toHexString(sourceUri.hashCode()));
                            if (tempFile != null) {
                                FileImageSource fileImageSource = new FileImageSource(tempFile);
                                photoBitmap = decodeScaled(fileImageSource, targetWidth, targetHeight);
                                tempFile.delete();
                            }
                            break;
                        case "mask.png":
                            maskBitmap = decodeScaled(new ZipUriImageSource(context, sourceUri, entryName), targetWidth, targetHeight);
                            break;
                    }

                    if (maskBitmap != null && photoBitmap != null) {
                        break;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                recycleBitmaps();
                return false;
            } finally {
                IoUtils.closeSilently(zis);
            }
        } else {
            ZipFile zipFile = null;
            try {
                String filePath = sourceUri.toString().replace("file://", "");
                // The ZipFile is closed in the finally block.
                zipFile = new ZipFile(filePath);

                // Unlike the stream branch, every entry is visited, with no early stop.
                Enumeration<? extends ZipEntry> entries = zipFile.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry zipEntry = entries.nextElement();
                    String name = zipEntry.getName();

                    switch (name) {
                        case "photo.jpg":
                            photoBitmap = decodeEntry(zipFile, zipEntry, targetWidth, targetHeight);
                            break;
                        case "mask.png":
                            maskBitmap = decodeEntry(zipFile, zipEntry, targetWidth, targetHeight);
                            break;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                recycleBitmaps();
                return false;
            } finally {
                IoUtils.closeSilently(zipFile);
            }
        }
        return true;
    }

    /**
     * Copies the image entry into a new file in the app cache folder and returns it.
     * createTempFile already makes an empty file, which is deleted here and then recreated by the
     * FileOutputStream. deleteOnExit is a backstop in case the caller doesn't delete the file.
     */
    private File writeTempFile(ZipUriImageSource imageSource, String prefix) throws IOException {
        File tempFile = File.createTempFile(prefix, "_photo.tmp", context.getCacheDir());
        if (tempFile.exists()) {
            if (!tempFile.delete()) {
                throw new IOException("Failed to delete temp file " + tempFile.getAbsolutePath());
            }
        }
        FileOutputStream outputStream = new FileOutputStream(tempFile);
        InputStream zipInputStream = imageSource.getInputStream();
        StreamUtils.copyStream(zipInputStream, outputStream);
        outputStream.close();
        zipInputStream.close();
        tempFile.deleteOnExit();
        return tempFile;
    }

    /**
     * Returns the smallest power of two that is not below num, using the ceiling of log2. For
     * example, 3 gives ceil(1.58) = 2 and so 4; 1 gives 1; zero or a negative number gives 1.
     */
    public static int roundUpToPowerOfTwo(int num)
    {
        if (num <= 0)
            return 1;

        double power = Math.ceil(Math.log(num) / Math.log(2));
        return (int)Math.pow(2, power);
    }

    /**
     * Decodes in three passes over freshly opened streams: bounds only, then pixels at a
     * power-of-two sample size, then the EXIF rotation. The sample size comes from the screen, not
     * the target. A 4000x3000 image on a 1080x1920 screen gives 4000/1080 = 3.70, floored to 3 and
     * rounded up to 4, so it decodes at 1000x750. An image no larger than the short side of the
     * screen gives a factor below 1, which floors to 0, and it decodes at full size.
     */
    public Bitmap decodeScaled(ImageSource source, int targetWidth, int targetHeight) throws IOException {
        InputStream tempStream = source.getInputStream();

        BitmapFactory.Options optionsBounds = new BitmapFactory.Options();
        optionsBounds.inJustDecodeBounds = true;
        if (!tempStream.markSupported()) {
            tempStream = new BufferedInputStream(tempStream);
        }
        tempStream.mark(1048576);
        Bitmap tempBitmap = BitmapFactory.decodeStream(tempStream, null, optionsBounds);
        // The bounds stream is closed and the next pass opens a new one, so the mark above sets no
        // limit here.
        IoUtils.closeSilently(tempStream);
        int[] screenSize = DisplayUtils.getScreenSize(SystemContext.getInstance().getContext());
        int screenWidth = screenSize[0];
        int screenHeight = screenSize[1];
        int sourceWidth = optionsBounds.outWidth;
        int sourceHeight = optionsBounds.outHeight;
        int sourceMajorSize = Math.max(sourceWidth, sourceHeight);
        int screenMinorSize = Math.min(screenWidth, screenHeight);
        float scaleFactor = (float)sourceMajorSize / screenMinorSize;
        int sampleSize = roundUpToPowerOfTwo((int)Math.round(Math.floor(scaleFactor)));
        BitmapFactory.Options decodingOptions = new BitmapFactory.Options();
        decodingOptions.inSampleSize = sampleSize;
        tempStream = source.getInputStream();

        try {
            // An out-of-memory error during decoding is turned into an IOException for the caller.
            tempBitmap = BitmapFactory.decodeStream(tempStream, null, decodingOptions);
            IoUtils.closeSilently(tempStream);
        } catch (OutOfMemoryError outOfMemoryError) {
            if (tempBitmap != null) {
                tempBitmap.recycle();
            }
            throw new IOException("Unable decode image");
        }

        if (tempBitmap == null) {
            return null;
        }
        tempStream = source.getInputStream();
        int rotation;
        try {
            rotation = ExifUtils.getRotation(tempStream);
        } catch (RuntimeException ex) {
            ErrorLogger.report(ex);
            throw new IOException("Error getting exif attributes", ex);
        }

        int nSwapTemp;
        // Rotations of 90 or 270 degrees swap the target sides, so the crop is taken in the stored
        // orientation. For example, a 200x100 target with rotation 90 crops 100x200, which is then
        // passed with the rotation to rotateBitmap2.
        if (rotation / 90 % 2 != 0) {
            nSwapTemp = targetHeight;
            targetHeight = targetWidth;
            targetWidth = nSwapTemp;
        }

        // extractThumbnail scales and center-crops to exactly the target size.
        Bitmap result = ThumbnailUtils.extractThumbnail(tempBitmap, targetWidth, targetHeight);
        tempBitmap.recycle();
        CoreUtils.assertTrue(!result.isRecycled(), "thumb is recycled!");
        if (result.isRecycled()) {
            DebugLog.reportError("thumb is recycled!");
            return null;
        }
        IoUtils.closeSilently(tempStream);
        return BitmapUtils.rotateBitmap2(result, rotation);
    }

    /**
     * Runs the same three passes as decodeScaled, but on a ZipFile entry, and rewinds with
     * resetOrReopen instead of opening the source each time. The 1 MiB mark lets a pass that read
     * no more than that be rewound in place. After reading past the mark, the reset fails and the
     * entry is reopened. Unlike decodeScaled, this method doesn't catch a RuntimeException from
     * the EXIF read.
     */
    public static Bitmap decodeEntry(ZipFile file, ZipEntry entry, int targetWidth, int targetHeight) throws IOException {
        InputStream tempStream = file.getInputStream(entry);

        BitmapFactory.Options optionsBounds = new BitmapFactory.Options();
        optionsBounds.inJustDecodeBounds = true;
        if (!tempStream.markSupported()) {
            tempStream = new BufferedInputStream(tempStream);
        }
        tempStream.mark(1048576);
        Bitmap tempBitmap = BitmapFactory.decodeStream(tempStream, null, optionsBounds);
        int[] screenSize = DisplayUtils.getScreenSize(SystemContext.getInstance().getContext());
        int screenWidth = screenSize[0];
        int screenHeight = screenSize[1];
        int sourceWidth = optionsBounds.outWidth;
        int sourceHeight = optionsBounds.outHeight;
        int sourceMajorSize = Math.max(sourceWidth, sourceHeight);
        int screenMinorSize = Math.min(screenWidth, screenHeight);
        float scaleFactor = (float)sourceMajorSize / screenMinorSize;
        int sampleSize = roundUpToPowerOfTwo((int)Math.round(Math.floor(scaleFactor)));
        BitmapFactory.Options decodingOptions = new BitmapFactory.Options();
        decodingOptions.inSampleSize = sampleSize;
        tempStream = resetOrReopen(tempStream, file, entry);

        try {
            tempBitmap = BitmapFactory.decodeStream(tempStream, null, decodingOptions);
        } catch (OutOfMemoryError outOfMemoryError) {
            throw new IOException("Unable decode image");
        }

        if (tempBitmap == null) {
            return null;
        }
        tempStream = resetOrReopen(tempStream, file, entry);
        int rotation = ExifUtils.getRotation(tempStream);

        int nSwapTemp;
        if (rotation / 90 % 2 != 0) {
            nSwapTemp = targetHeight;
            targetHeight = targetWidth;
            targetWidth = nSwapTemp;
        }

        Bitmap result = ThumbnailUtils.extractThumbnail(tempBitmap, targetWidth, targetHeight);
        tempBitmap.recycle();
        CoreUtils.assertTrue(!result.isRecycled(), "thumb is recycled!");
        if (result.isRecycled()) {
            DebugLog.reportError("thumb is recycled!");
            return null;
        }
        IoUtils.closeSilently(resetOrReopen(tempStream, file, entry));
        return BitmapUtils.rotateBitmap2(result, rotation);
    }

    // Rewinds the stream, or opens the entry again when it can't be reset.
    private static InputStream resetOrReopen(InputStream inputStream, ZipFile zipFile, ZipEntry zipEntry) throws IOException {
        // reset throws IOException when the stream has no mark or has read past the mark limit. A
        // reopened stream carries no mark, so each later call on it reopens the entry again.
        try {
            inputStream.reset();
        } catch (IOException ex) {
            IoUtils.closeSilently(inputStream);
            inputStream = zipFile.getInputStream(zipEntry);
        }
        return inputStream;
    }
}
