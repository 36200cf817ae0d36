/*
 * Builds a texture pixel buffer from a landscape photo and its mask, working on a background
 * thread and handing the result to the texture on the renderer's thread. doStart and doRetry call
 * load, which runs loadBitmaps on a new thread. loadBitmaps picks the source once (a content URI
 * to a zip, a local zip file, or a directory), and openInputStream reads that choice from the
 * shared fields for every file it opens. The photo is decoded, its masked-out pixels are cut away,
 * the edge is optionally blurred, and the result becomes a pixel buffer. The outcome is posted
 * back through the thread controller to errorFinish or finish, and doFinish then gives the buffer
 * to the texture.
 */
package yo.lib.gl.stage.landscape.photo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.IntBuffer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import app.core.DebugLog;
import app.render.AsyncTask2;
import app.render.BaseTexture;
import app.render.FrameRenderer;
import app.core.DisplayInfo;
import app.core.SystemContext;
import app.util.DeviceUtils;
import app.bitmap.BitmapUtils;
import app.bitmap.IntBufferPixelBuffer;

import rs.lib.gl.TextureUtil;
import rs.lib.core.RsError;
import rs.lib.core.ErrorLogger;
import rs.lib.mp.dispatch.Controller;
import rs.lib.mp.file.FileUtil;
import rs.lib.mp.locale.LocaleManager;
import rs.lib.mp.task.TaskEvent;
import rs.lib.util.CoreUtils;
import rs.lib.util.DisplayUtils;

import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeViewInfo;
import yo.lib.utils.ExifUtils;
import yo.lib.utils.IoUtils;

class PhotoTextureLoadTask extends AsyncTask2 {

    /**
     * Blur downscale factor: the masked photo is shrunk by this and scaled back up to get the soft
     * copy used for the outline.
     */
    private static final int BLUR_FACTOR = 2;
    private LandscapeViewInfo myLandscapeViewInfo;
    /**
     * The source mode: when true, files are read from a zip behind a content URI; otherwise
     * myZipFile or myLandscapeDir is set by loadBitmaps.
     */
    private boolean myIsContentUrl;
    private File myLandscapeDir;
    private Bitmap myMaskBitmap;
    private ZipFile myZipFile;
    /**
     * Result of a successful load; ownership passes to the texture in doFinish, or it is released
     * on error or cancel.
     */
    private IntBufferPixelBuffer myPixelBuffer;
    /**
     * Decode sample size, shared by readPhoto and the retry loop and passed to the texture so it
     * knows how much the photo was shrunk.
     */
    private int mySampleSize;
    /**
     * Decoded photo; renderLandscapeBitmap sets it to null when it hands the bitmap out, so
     * recycleBitmaps does not free the returned bitmap.
     */
    private Bitmap myPictureBitmap;
    /**
 * 0-23-bit RGB
 */
    public int transparentPixelColor = 0xffffff;

    /**
     * If true, creates separate 8-bit alpha-channel bitmap like {@link android.graphics.Bitmap.Config.ALPHA_8} <br />
     * Useful for getting separate bitmap calling {@link #getMaskBitmap8()}.<br/>
     * Initialized to false as it consumes some extra memory.<br />
     */
    public boolean createMaskBitmap8 = false;

    /**
     * If true, sets the first row of pixels to zeroes.
     */
    private boolean myCleanAlphaForFirstPixelRow = false;
    /**
     * Alpha-only copy of the mask, kept only when createMaskBitmap8 is set; it outlives the task's
     * other bitmaps.
     */
    private Bitmap myMaskBitmap8;

    public PhotoTextureLoadTask(BaseTexture baseTexture, LandscapeViewInfo landscapeViewInfo) {
        super(baseTexture);
        myLandscapeViewInfo = landscapeViewInfo;
        setName("PhotoTextureLoadTask, url=" + landscapeViewInfo.getLandscapeInfo().getId());
        baseTexture.setName(getName());
        // Failed loads may be retried, which goes through doRetry and starts a new load thread.
        setUserCanRetryAfterError(true);
    }

    /**
     * Runs the load on a fresh thread; the finally block closes the zip file even when decoding
     * throws, and clears the field so a retry opens it again.
     */
    private void load() {
        new Thread(() -> {
            try {
                loadBitmaps();
            }
            finally {
                IoUtils.closeSilently(myZipFile);
                myZipFile = null;
            }
        }).start();
    }

    private void loadBitmaps() {
        LandscapeInfo landscapeInfo = myLandscapeViewInfo.getLandscapeInfo();

        try {
            if (LandscapeInfo.isContentUrl(landscapeInfo.getId())) {
                myIsContentUrl = true;
            }
            else {
                // A local path that is a regular file is read as a zip archive; anything else is
                // used as a directory of loose files.
                String localPath = landscapeInfo.getLocalPath();
                File file = new File(localPath);
                if (file.isFile()) {
                    if (!file.exists()) {
                        onBitmapsThreadError(new RsError("error", "file NOT found " + localPath));
                        return;
                    }
                    myZipFile = new ZipFile(file.getAbsolutePath());
                }
                else {
                    myLandscapeDir = file;
                }
            }
        }
        catch (FileNotFoundException e) {
            onBitmapsThreadError(new RsError("error", rs.lib.mp.locale.LocaleManager.getString("Error"), e.getMessage()));
            return;
        }
        catch (IOException e) {
            onBitmapsThreadError(new RsError("error", rs.lib.mp.locale.LocaleManager.getString("Error"), e.getMessage()));
            return;
        }

        // The first pass decodes only the bounds of photo.jpg to choose a starting sample size
        // without allocating pixels.
        mySampleSize = 1;
        InputStream inputStream = null;
        try {
            inputStream = openInputStream("photo.jpg");
            if (inputStream == null) {
                onBitmapsThreadError(new RsError("error", "Can't open photo.jpg"));
                return;
            }
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(inputStream, null, opt);
            int displayWidth = DisplayInfo.getDisplayWidth();
            int displayHeight = DisplayInfo.getDisplayHeight();
            // The larger display side is used, so the target width does not depend on the current
            // orientation.
            int requiredWidth = Math.max(displayWidth, displayHeight);
            // The width ratio is floored before the power-of-two step; for example a
            // 5000-pixel-wide photo on a 2340-pixel display gives a ratio of 2.
            mySampleSize = CoreUtils.floorPowerOfTwo((int)Math.floor(opt.outWidth / (float)requiredWidth));
        }
        catch (IOException e) {
            IoUtils.closeSilently(inputStream);
            onBitmapsThreadError(new RsError("error", rs.lib.mp.locale.LocaleManager.getString("Error"), e.getMessage()));
            return;
        }
        catch (IllegalArgumentException e) {
            onBitmapsThreadError(new RsError("error", rs.lib.mp.locale.LocaleManager.getString("Error"), e.getMessage()));
            return;
        }
        finally {
            IoUtils.closeSilently(inputStream);
        }

        // Each OutOfMemoryError doubles the sample size, so starting from 1 the sizes 1, 2, 4, 8
        // and 16 are tried; on success the loop breaks before the doubling, keeping the size
        // within the limit.
        while (mySampleSize <= MAX_SAMPLE_SIZE) {
            try {
                myPictureBitmap = readPhoto();
                CoreUtils.assertNotNull(myPictureBitmap, "Can't load bitmap");
                if (myPictureBitmap == null) {
                    DebugLog.reportError("Can't load bitmap");
                    onBitmapsThreadError(new RsError("error", "Can't load landscape"));
                    return;
                }
                // Frees any mask left from an earlier attempt before reading a new one.
                if (myMaskBitmap != null) myMaskBitmap.recycle();
                myMaskBitmap = readMask(myPictureBitmap, 0);
                if (myPictureBitmap == null) throw new RuntimeException("myPictureBitmap is null");
                Bitmap landscapeBitmap = renderLandscapeBitmap();
                if (landscapeBitmap == null) {
                    throw new RuntimeException("landscapeBitmap is null, landscape.url=" + landscapeInfo.getId());
                }
                // Pixels that are fully transparent are written with transparentPixelColor, which
                // is black for the night texture and white otherwise.
                myPixelBuffer = TextureUtil.bitmapToPixelBuffer(landscapeBitmap, getName(), transparentPixelColor);
                // The pixel buffer now holds the image data, so the bitmap is freed at once to
                // lower peak memory.
                landscapeBitmap.recycle();
                break;
            }
            catch (IOException e) {
                // Read and decode failures end the task directly; only running out of memory leads
                // to another attempt.
                onBitmapsThreadError(new RsError("error", rs.lib.mp.locale.LocaleManager.getString("Error"), e.getMessage()));
                return;
            }
            catch (OutOfMemoryError e) {
                // retry with a bigger sample size
            }
            finally {
                // Runs after every attempt, successful or not, so photo and mask bitmaps from a
                // failed attempt never pile up.
                recycleBitmaps();
            }
            mySampleSize *= 2;
        }
        // Only reached after the attempt at the maximum sample size also ran out of memory.
        if (mySampleSize > MAX_SAMPLE_SIZE) {
            onBitmapsThreadError(new RsError("error", rs.lib.mp.locale.LocaleManager.getString("Landscape load error")));
            return;
        }

        if (myCleanAlphaForFirstPixelRow) {
            // clear the first pixel row
            int[] buff  = ((IntBuffer)myPixelBuffer.getBuffer()).array();
            int size = myPixelBuffer.getWidth();
            for(int i = 0; i < size; i++) {
                buff[i] = 0;
            }
        }

        onBitmapsThreadSuccess();
    }

    /**
     * Errors found on the load thread are posted to the renderer's thread controller so
     * errorFinish runs on that thread.
     */
    private void onBitmapsThreadError(RsError error) {
        getThreadController().postDeferred(()->{
            DebugLog.pendingCallCount -= 1;
            errorFinish(error);
            return null;
        });
    }

    private void onBitmapsThreadSuccess() {
        // When the controller is already disposed nothing can be posted, so the bitmaps and any
        // unclaimed buffer are freed right here if the task has finished.
        if (getThreadController().isDisposed()) {
            if (isFinished()) {
                recycleBitmaps();
                if (!isSuccess()) releasePixelBuffer();
            }
            return;
        }
        getThreadController().postDeferred(()->{
            DebugLog.pendingCallCount -= 1;
            // The task may have finished, for example by cancellation, while loading ran; then the
            // results are dropped instead of calling finish.
            if (isFinished()) {
                recycleBitmaps();
                if (!isSuccess()) releasePixelBuffer();
                return null;
            }
            finish();
            return null;
        });
    }

    /**
     * Returns null when the named file is missing in any source mode. In content-URI mode the
     * entries are scanned in order and the ZipInputStream itself is returned, positioned at the
     * entry's data, so closing it closes the whole URI stream.
     */
    private InputStream openInputStream(String fileName) throws IOException {
        Context context = SystemContext.getInstance().getContext();
        if (myIsContentUrl) {
            // content url points to a zip archive
            String url = myLandscapeViewInfo.getLandscapeInfo().getId();
            InputStream uriInputStream = context.getContentResolver().openInputStream(Uri.parse(url));
            ZipInputStream zipInputStream = new ZipInputStream(uriInputStream);
            // find required input stream
            while (true) {
                ZipEntry ze = zipInputStream.getNextEntry();
                if (ze == null) break;
                String entryName = ze.getName();
                if (entryName.equals(fileName)) {
                    return zipInputStream;
                }
            }
            zipInputStream.close();
            return null;
        }
        else if (myZipFile != null) {
            ZipEntry entry = myZipFile.getEntry(fileName);
            return entry == null ? null : myZipFile.getInputStream(entry);
        }
        else {
            File f = new File(myLandscapeDir, fileName);
            return !f.exists() ? null : new FileInputStream(f);
        }
    }

    /**
     * The photo is decoded mutable because renderLandscapeBitmap draws onto it with a Canvas.
     */
    private Bitmap readPhoto() throws IOException {

        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inSampleSize = mySampleSize;
        opt.inMutable = true;

        Bitmap rawBitmap = null;
        try {
            String photoFileName = "photo.jpg";
            // A view id selects a prefixed file, such as id_photo.jpg, in place of the shared
            // photo.jpg.
            String id = myLandscapeViewInfo.getId();
            if (id != null) {
                photoFileName = id + "_photo.jpg";
            }
            InputStream inputStream = openInputStream(photoFileName);
            if (inputStream == null) throw new IOException("Error opening stream for " + photoFileName);
            // The whole file is read into memory once so the EXIF rotation and the decoder can
            // each read their own copy without reopening the stream.
            byte[] bytes = FileUtil.readAllBytes(inputStream);
            inputStream.close();
            int orientation = ExifUtils.getRotation(new ByteArrayInputStream(bytes));
            rawBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opt);
            if (rawBitmap == null) {
                // A file that cannot be decoded is deleted so that a later download can replace
                // it; removeBrokenFile skips this when a zip file is open.
                removeBrokenFile(photoFileName);
                throw new IOException("Can't load photo");
            }
            return BitmapUtils.rotateBitmap2(rawBitmap, orientation);
        }
        catch (OutOfMemoryError e) {
            // The partly built bitmap is freed before the error is rethrown, so the retry loop
            // starts the next attempt with that memory released.
            if (rawBitmap != null) {
                rawBitmap.recycle();
            }
            throw e;
        }
    }

    private void recycleBitmaps() {
        if (myPictureBitmap != null) {
            myPictureBitmap.recycle();
            myPictureBitmap = null;
        }
        if (myMaskBitmap != null) {
            myMaskBitmap.recycle();
            myMaskBitmap = null;
        }
    }

    /**
     * The name is passed to release, matching the name given when the buffer was created in
     * bitmapToPixelBuffer.
     */
    private void releasePixelBuffer() {
        if (myPixelBuffer != null) {
            myPixelBuffer.release(getName());
            myPixelBuffer = null;
        }
    }

    /**
     * Files in a zip cannot be removed one by one, so only the loose-file directory is touched.
     */
    private void removeBrokenFile(String photoFileName) {
        if (myZipFile != null) {
            return;
        }
        File file = new File(myLandscapeDir, photoFileName);
        if (file.exists()) file.delete();
    }

    private Bitmap renderLandscapeBitmap() {
        LandscapeInfo landscapeInfo = myLandscapeViewInfo.getLandscapeInfo();
        Bitmap photoLandscapeBitmap = myPictureBitmap;
        String landscapeLocalPath = landscapeInfo.getLocalPath();

        if (photoLandscapeBitmap.getWidth() <= 0 || photoLandscapeBitmap.getHeight() <= 0) {
            throw new RuntimeException("Unexpected bitmap dimensions, width=" + photoLandscapeBitmap.getWidth() + ", height=" + photoLandscapeBitmap.getHeight() + ", landscapeLocalPath=" + landscapeLocalPath);
        }

        // Without a mask the photo is returned as is and myPictureBitmap is not cleared, so it
        // still points at the returned bitmap.
        if (myMaskBitmap == null) return photoLandscapeBitmap;

        boolean outlineBlur = myLandscapeViewInfo.getManifest().isOutlineBlurRequired();

        // A decoded JPEG has no alpha, so alpha is turned on before pixels are cut out of it.
        photoLandscapeBitmap.setHasAlpha(true);
        Canvas canvas = new Canvas();
        canvas.setBitmap(photoLandscapeBitmap);
        Paint paint = new Paint();
        // DST_OUT keeps the photo only where the mask is transparent: the result alpha is the
        // photo alpha times one minus the mask alpha, so areas the mask covers become transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        canvas.drawBitmap(myMaskBitmap, 0, 0, paint);
        // The alpha copy has to be taken here, before the mask is recycled.
        if (createMaskBitmap8) myMaskBitmap8 = myMaskBitmap.extractAlpha();
        myMaskBitmap.recycle();
        myMaskBitmap = null;

        if (outlineBlur) {
            Bitmap blur1 = null;
            Bitmap blur2 = null;
            try {
                // Shrinking by BLUR_FACTOR and scaling back with filtering yields a blurred copy;
                // a 1001-pixel-wide photo becomes 500 pixels and then 1001 again.
                blur1 = Bitmap.createScaledBitmap(photoLandscapeBitmap, photoLandscapeBitmap.getWidth() / BLUR_FACTOR, photoLandscapeBitmap.getHeight() / BLUR_FACTOR, true);
                if (blur1 == null) {
                    ErrorLogger.putExtra("landscapeId", myLandscapeViewInfo.getLandscapeInfo().getId());
                    throw new OutOfMemoryError("blur1 is null");
                }
                blur2 = Bitmap.createScaledBitmap(blur1, photoLandscapeBitmap.getWidth(), photoLandscapeBitmap.getHeight(), true);
                if (blur2 == null) {
                    ErrorLogger.putExtra("landscapeId", myLandscapeViewInfo.getLandscapeInfo().getId());
                    throw new OutOfMemoryError("blur2 is null");
                }
            }
            catch (OutOfMemoryError e) {
                if (blur1 != null) blur1.recycle();
                throw e;
            }
            blur1.recycle();
            Canvas usingCanvas = new Canvas();
            usingCanvas.setBitmap(blur2);
            Paint usingPaint = new Paint();
            // SRC_ATOP keeps blur2's softened alpha and paints the sharp photo inside it, so the
            // cut-out edge fades instead of ending on hard pixels.
            usingPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
            usingCanvas.drawBitmap(photoLandscapeBitmap, 0, 0, usingPaint);
            photoLandscapeBitmap.recycle();
            photoLandscapeBitmap = blur2;
        }
        // Clearing the field passes ownership of the returned bitmap to the caller, which recycles
        // it after building the pixel buffer.
        myPictureBitmap = null;
        return photoLandscapeBitmap;
    }

    /**
     * Rewinds to the mark when possible; if reset fails the stream is closed and the file is
     * opened again.
     */
    private InputStream resetStream(InputStream inputStream, String fileName) throws IOException {
        try {
            inputStream.reset();
            return inputStream;
        }
        catch (IOException e) {
            IoUtils.closeSilently(inputStream);
            return openInputStream(fileName);
        }
    }

    @Override
    protected void doFinish(TaskEvent event) {
        super.doFinish(event);
        // On success the buffer is handed to the texture, and the field is cleared so
        // releasePixelBuffer can never free a buffer the texture now uses.
        if (!isCancelled() && getError() == null) {
            myBaseTexture.setPixelBufferAndResetPath(myPixelBuffer);
            myPixelBuffer = null;
            myBaseTexture.setSampleSize(mySampleSize);
        }
        else {
            releasePixelBuffer();
        }
    }

    @Override
    protected void doRetry(boolean isFinalTry) {
        load();
    }

    @Override
    protected void doStart() {
        // A missing renderer or controller ends the task with an error before any thread is
        // started.
        FrameRenderer frameRenderer = myBaseTexture.getTextureManager().getRenderer();
        if (frameRenderer == null) {
            ErrorLogger.logException(new IllegalStateException("PixiRenderer is null"));
            errorFinish(new RsError("error", "disposing"));
            return;
        }
        Controller controller = frameRenderer.getThreadController();
        if (controller == null) {
            errorFinish(new RsError("error", "disposing"));
            return;
        }
        controller.cancelScheduled();
        load();
    }


    /**
     * See {@link #createMaskBitmap8} to know details
     * @return mask bitmap or null
     */
    public Bitmap getMaskBitmap8() {
        return myMaskBitmap8;
    }

    /**
     * Returns the power of two at or above i when bAllowEquality is true, and at or below it
     * otherwise; for 5 that gives 8 or 4, for 4 it gives 4 both ways, and 0 or less always gives
     * 1.
     */
    public static int toNearestPower2(int i, boolean bAllowEquality) {
        if(i <= 0) return 1;
        double loga = Math.log(i) / Math.log(2);
        return (int)Math.pow(2, bAllowEquality ? Math.ceil(loga) : Math.floor(loga));
    }

    /**
     * Decodes the mask so that it matches the photo's size, or returns null after posting an error
     * when decoding gives no bitmap; a missing mask file ends in an IOException.
     */
    public Bitmap readMask(Bitmap photo, int rotation) throws IOException {

        InputStream inputStream = null;
        Bitmap bitmap = null;

        try {
            String maskFileName = "mask.png";
            String id = myLandscapeViewInfo.getId();
            if (id != null) {
                maskFileName = id + "_mask.png";
            }
            inputStream = openInputStream(maskFileName);
            if (inputStream == null) throw new IOException("Error opening stream for " + maskFileName);

            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inJustDecodeBounds = true;
            // A stream that cannot mark is wrapped so that the bounds pass and the full decode can
            // share one opened stream.
            if (!inputStream.markSupported()) inputStream = new java.io.BufferedInputStream(inputStream);
            inputStream.mark(inputStream.available());
            BitmapFactory.decodeStream(inputStream, null, opt);
            int maskWidth = opt.outWidth;
            int maskHeight = opt.outHeight;
            inputStream = resetStream(inputStream, maskFileName);

            boolean resize = false;
            float scaleFx = 1.0f;
            opt = new BitmapFactory.Options();
            // A mask smaller than the photo is decoded in full and scaled up later; a larger one
            // is sampled down at decode time.
            if (maskHeight < photo.getHeight() || maskWidth < photo.getWidth()) {
                resize = true;
                opt.inSampleSize = 1;
            }
            else {
                // The ratio is rounded and then taken down to a power of two; a 4000-pixel mask
                // over a 1000-pixel photo gives 4, and 3000 over 1000 gives 2.
                opt.inSampleSize = toNearestPower2(Math.round(maskWidth / (float)photo.getWidth()), false);
            }

            inputStream = resetStream(inputStream, maskFileName);
            bitmap = BitmapFactory.decodeStream(inputStream, null, opt);

            if (bitmap == null) {
                removeBrokenFile(maskFileName);
                LandscapeInfo landscapeInfo = myLandscapeViewInfo.getLandscapeInfo();
                String error = "BitmapFactory.decodeStream() produced null, inputStream=" + inputStream + ", opt=" + opt + ", landscape.url=" + landscapeInfo.getId();
                DebugLog.analyticsAssertLabeled("mask_decode_error", "url=" + landscapeInfo.getId());
                // An error is posted and null returned; loadBitmaps then goes on and renders the
                // photo without a mask.
                onBitmapsThreadError(new RsError("error", LocaleManager.getString("Landscape load error"), error));
                return null;
            }
            else if (resize) {
                // The scale is taken from widths only; a 1000-pixel mask over a 2000-pixel photo
                // gives 2.
                scaleFx = photo.getWidth() / (float)maskWidth;
            }

            // The matrix step runs only for a rotation or an upscale; a mask decoded at a matching
            // size is returned unchanged.
            if (rotation != 0 || scaleFx > 1f) {
                try {
                    Matrix imageMatrix = new Matrix();
                    imageMatrix.setRotate(rotation);
                    imageMatrix.setScale(scaleFx,scaleFx);
                    Bitmap bm = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), imageMatrix, false);
                    bitmap.recycle();
                    bitmap = bm;
                }
                catch( NullPointerException npe ) {
                    double availMem = DeviceUtils.getAvailableHeapMb();
                    int[] display = DisplayUtils.getScreenSize(SystemContext.getInstance().getContext());
                    String dbgInfo = "available memory: "+availMem+";"; //$NON-NLS-1$ //$NON-NLS-2$
                    dbgInfo += "display: w=" + display[0] + "h=" + display[1] + ";"; //$NON-NLS-1$ //$NON-NLS-2$
                    dbgInfo += String.format("mySampleSize: %d", mySampleSize)+";"; //$NON-NLS-1$ //$NON-NLS-2$
                    dbgInfo += String.format("photo: w=%d, h=%d", photo.getWidth(), photo.getHeight())+";"; //$NON-NLS-1$ //$NON-NLS-2$
                    dbgInfo += String.format("mask: w=%d, h=%d", bitmap.getWidth(), bitmap.getHeight())+";"; //$NON-NLS-1$ //$NON-NLS-2$
                    dbgInfo += String.format("orientation: %d", rotation)+";"; //$NON-NLS-1$ //$NON-NLS-2$
                    DebugLog.analyticsAssertLabeled("NPE in readMask 2", dbgInfo); //$NON-NLS-1$
                    throw new OutOfMemoryError("NPE in read mask");
                }
            }

            return bitmap;
        }
        catch (OutOfMemoryError e) {
            if (bitmap != null) {
                bitmap.recycle();
            }
            throw e;
        }
        catch (IllegalArgumentException e) {
            onBitmapsThreadError(new RsError("error", LocaleManager.getString("Landscape load error"), e.getMessage()));
        }
        finally {
            IoUtils.closeSilently(inputStream);
        }
        return bitmap;
    }

    /**
     * Each call to create builds a new task from the same texture and view info.
     */
    public static class Builder extends AsyncTask2.TaskFactory {
        private final BaseTexture myTexture;
        /**
         * Copied into every created task; when true, the top pixel row of the result is made
         * transparent.
         */
        public boolean cleanAlphaForFirstPixelRow = false;
        private final LandscapeViewInfo myLandscapeViewInfo;

        public Builder(BaseTexture texture, LandscapeViewInfo landscapeViewInfo) {
            myTexture = texture;
            myLandscapeViewInfo = landscapeViewInfo;
        }

        @Override
        public AsyncTask2 create() {
            PhotoTextureLoadTask task = new PhotoTextureLoadTask(myTexture, myLandscapeViewInfo);
            if (LandscapeViewInfo.ID_NIGHT.equals(myLandscapeViewInfo.getId())) {
                // transparent pixels of the night texture are black
                task.transparentPixelColor = 0;
            }
            task.setCleanAlphaForFirstPixelRow(cleanAlphaForFirstPixelRow);
            return task;
        }
    }

    /**
     * If true, sets the first row of pixels to zeroes.
     */
    public void setCleanAlphaForFirstPixelRow(boolean cleanAlphaForFirstPixelRow) {
        myCleanAlphaForFirstPixelRow = cleanAlphaForFirstPixelRow;
    }

    /**
     * Upper limit for the sample size in the retry loop; going past it ends the load with an
     * error.
     */
    public static final int MAX_SAMPLE_SIZE = 16;

}
