/*
 * Loads a landscape's depth image into a pixel buffer for a texture, decoding it on a separate
 * thread. The image comes from a zip opened through a content URI, a local zip file, or a plain
 * directory, depending on the landscape's id and local path. A bounds-only decode first picks a
 * power-of-two sample size against the larger screen dimension. The decode is then retried with
 * doubled sample sizes after each out-of-memory error, up to 16. Outcomes return to the main
 * thread, and doFinish hands the buffer and sample size to the texture on success.
 */
package yo.lib.gl.stage.landscape.photo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import app.bitmap.BitmapUtils;
import app.bitmap.ByteBufferPixelBuffer;
import app.core.DebugLog;
import app.core.DisplayInfo;
import app.core.SystemContext;
import app.render.AsyncTask2;
import app.render.BaseTexture;

import rs.lib.gl.TextureUtil;
import rs.lib.core.ErrorLogger;
import rs.lib.core.RsError;
import rs.lib.mp.locale.LocaleManager;
import rs.lib.mp.task.TaskEvent;
import rs.lib.util.CoreUtils;

import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.utils.ExifUtils;
import yo.lib.utils.IoUtils;

class DepthTextureLoadTask extends AsyncTask2 {
	private ByteBufferPixelBuffer myPixelBuffer;
	private LandscapeInfo myLandscapeInfo;
	private boolean myIsContentUrl;
	private ZipFile myZipFile;
	private File myLandscapeDir;
	private final String myFileName;
	private int mySampleSize;
	private Bitmap myBitmap;

	/**
	 * The task and its texture share a name built from the landscape id and file name, and the
	 * user may retry after an error.
	 */
	public DepthTextureLoadTask(BaseTexture texture, LandscapeInfo landscapeInfo, String fileName) {
		super(texture);
		myLandscapeInfo = landscapeInfo;
		myFileName = fileName;
		setName("DepthTextureLoadTask"+", url="+landscapeInfo.getId()+"/"+fileName);
		texture.setName(getName());
		setUserCanRetryAfterError(true);
	}

	private void load() {
		String absFile = (myLandscapeInfo.getLocalPath() + "/" + myFileName);
		File file = new File(absFile);
		if (file.isFile() && !file.exists()) {
			errorFinish(new RsError("error", "file missing"));
			return;
		}
		// Decoding runs off the calling thread, and the zip file is closed whatever the outcome.
		new Thread(()->{
			try {
				loadBitmaps();
			}
			finally {
				IoUtils.closeSilently(myZipFile);
				myZipFile = null;
			}
		}).start();
	}

	/**
	 * Chooses the source: a content URL sets the flag, a local path that is a file opens as a zip,
	 * and any other path is used as a directory.
	 */
	private void loadBitmaps() {
		try {
			if (LandscapeInfo.isContentUrl(myLandscapeInfo.getId())) {
				myIsContentUrl = true;
			}
			else {
				String filePath = myLandscapeInfo.getLocalPath();
				File file = new File(filePath);
				if (file.isFile()) {
					if (!file.exists()) {
						onBitmapsThreadError(new RsError("error", "file NOT found " + filePath));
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
			onBitmapsThreadError(new RsError("error", LocaleManager.getString("Error"), e.getMessage()));
			return;
		}
		catch (java.io.IOException e) {
			onBitmapsThreadError(new RsError("error", LocaleManager.getString("Error"), e.getMessage()));
			return;
		}
		
		mySampleSize = 1;
		InputStream is = null;
		try {
			is = openInputStream(myFileName);
			if (is == null) {
				onBitmapsThreadError(new RsError("error", "Can't open " + myFileName));
				return;
			}
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// Reads only the image dimensions without allocating pixels. The stream is closed
			// because readBitmap opens a fresh one.
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(is, null, opts);
			IoUtils.closeSilently(is);
			int screenSize = Math.max(DisplayInfo.getDisplayWidth(), DisplayInfo.getDisplayHeight());
			// For example, a width of 4000 on a 1920 screen gives floor(2.08) = 2, and the floor
			// power of two is 2.
			mySampleSize = CoreUtils.floorPowerOfTwo((int)Math.floor(opts.outWidth / (float)screenSize));
		}
		catch (java.io.IOException e) {
			IoUtils.closeSilently(is);
			onBitmapsThreadError(new RsError("error", LocaleManager.getString("Error"), e.getMessage()));
			return;
		}
		
		// Tries sample sizes 1, 2, 4, 8 and 16 from a start of 1. An OutOfMemoryError is swallowed
		// and the size doubled, and reaching 32 ends with an error.
		while (true) {
			if (mySampleSize > 16) {
				break;
			}
			try {
				myBitmap = readBitmap();
				if (myBitmap == null) {
					ErrorLogger.setKeyValue("landscapeId", myLandscapeInfo.getId());
					ErrorLogger.reportException(new IllegalStateException("Can't load landscape image"));
					onBitmapsThreadError(new RsError("error", "Can't load landscape"));
					return;
				}
				if (myBitmap.isRecycled()) {
					ErrorLogger.setKeyValue("landscapeId", myLandscapeInfo.getId());
					ErrorLogger.setKeyValue("cancelled", isCancelled());
					ErrorLogger.setKeyValue("disposed", isDisposed());
					ErrorLogger.reportException(new IllegalStateException("Bitmap recycled"));
					return;
				}
				// Alpha-only bitmaps keep an alpha texture format; all others use the default
				// format.
				int pixelFormat = (myBitmap.getConfig() == Bitmap.Config.ALPHA_8) ? TextureUtil.FORMAT_ALPHA : TextureUtil.FORMAT_DEFAULT;
				myPixelBuffer = TextureUtil.createPixelBuffer(myBitmap, pixelFormat, getName());
				break;
			} catch (IOException e) {
				onBitmapsThreadError(new RsError("error", LocaleManager.getString("Error"), e.getMessage()));
				return;
			} catch (OutOfMemoryError e) {
			} finally {
				// The bitmap is recycled after every attempt, so only the pixel buffer outlives a
				// successful pass.
				recycleBitmaps();
			}
			mySampleSize *= 2;
		}
		
		if (mySampleSize > 16) {
			onBitmapsThreadError(new RsError("error", "Can't load landscape"));
			return;
		}
		
		onBitmapsThreadSuccess();
	}

	private void onBitmapsThreadError(RsError error) {
		// Runs on the main thread. If the task is already cancelled or failed, it frees the buffer
		// and bitmap instead of reporting a second error.
		getThreadController().runOnMainThread(()->{
			if (isCancelled() || getError() != null) {
				if (myPixelBuffer != null) {
					myPixelBuffer.release(getName());
					myPixelBuffer = null;
				}
				recycleBitmaps();
			}
			else {
				DebugLog.startTimeMs -= 1L;
				errorFinish(error);
			}
			return null;
		});
	}

	private void onBitmapsThreadSuccess() {
		if(getThreadController().isDisposed()) return;
		// On the main thread, a cancelled task frees its resources; otherwise finish() leads to
		// doFinish, which installs the buffer.
		getThreadController().callInMainThread(()->{
			if (isCancelled()) {
				if (myPixelBuffer != null) {
					myPixelBuffer.release(getName());
					myPixelBuffer = null;
				}
				recycleBitmaps();
				return null;
			}
			DebugLog.startTimeMs -= 1L;
			finish();
			return null;
		});
	}

	/**
	 * For content URLs, it scans the zip entries and returns the zip stream positioned at the
	 * matching entry. Every source returns null when the part is absent.
	 */
	private InputStream openInputStream(String partName) throws IOException {
		InputStream is;

		Context ctx = SystemContext.getInstance().getContext();

		if (myIsContentUrl) {
			String locationId = myLandscapeInfo.getId();
			InputStream inputStream = ctx.getContentResolver().openInputStream(Uri.parse(locationId));
			ZipInputStream zipStream = new ZipInputStream(inputStream);
			ZipEntry entry;
			while ((entry = zipStream.getNextEntry()) != null) {
				String inputStreamName = entry.getName();
				if (inputStreamName.equals(partName)) {
					return zipStream;
				}
			}
			zipStream.close();
			return null;

		}
		if (myZipFile != null) {
			ZipEntry e = myZipFile.getEntry(partName);
			if (e == null) {
				return null;
			}
			is = myZipFile.getInputStream(e);
			return is;
		}
		
		File partFile = new File(myLandscapeDir, partName);
		if (!partFile.exists()) {
			return null;
		}
		is = new FileInputStream(partFile);
		return is;
	}

	private Bitmap readBitmap() throws IOException {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inSampleSize = mySampleSize;
		opts.inMutable = true;
		
		InputStream is = null;
		Bitmap bitmap = null;
		try {
			is = openInputStream(myFileName);
			// A stream without mark support is buffered so that resetStream can rewind it after
			// EXIF rotation is read; if reset fails, the part is reopened.
			if (!is.markSupported()) {
				is = new BufferedInputStream(is);
			}
			
			int rotationDegrees = ExifUtils.getRotation(is);
			
			is = resetStream(is, myFileName);
			bitmap = BitmapFactory.decodeStream(is, null, opts);
			if (bitmap == null) {
				removeBrokenFile();
				throw new IOException("Can't load photo");
			}
			
			bitmap = BitmapUtils.rotateBitmap2(bitmap, rotationDegrees);
			return bitmap;
		} catch (OutOfMemoryError e) {
			if (bitmap == null)
				throw e;
			bitmap.recycle();
			if (myPixelBuffer != null) {
				myPixelBuffer.release(getName());
			}
			ErrorLogger.setKeyValue("landscapeId", myLandscapeInfo.getId());
			ErrorLogger.reportException(e);
			return null;
		} finally {
			IoUtils.closeSilently(is);
		}
	}

	private void recycleBitmaps() {
		if (myBitmap != null) {
			myBitmap.recycle();
			myBitmap = null;
		}
	}

	/**
	 * Deletes the file that could not be decoded, except when reading from a local zip file.
	 */
	private void removeBrokenFile() {
		if (myZipFile != null)
			return;
		File f = new File(myLandscapeDir, myFileName);
		if (f.exists()) f.delete();
	}

	private InputStream resetStream(InputStream is, String itemName) throws java.io.IOException {
		try {
			is.reset();
		}
		catch (java.io.IOException e) {
			IoUtils.closeSilently(is);
			is = openInputStream(itemName);
		}
		return is;
	}

	@Override
	protected void doFinish(TaskEvent e) {
		super.doFinish(e);
		DebugLog.logInfo("DepthTextureLoadTask.doFinish(), myName="+getName()+", myIsSuccess="+isSuccess()+", cancelled="+isCancelled());
		if (!isCancelled() && getError() == null) {
			myBaseTexture.setPixelBufferAndResetPath(this.myPixelBuffer);
			myBaseTexture.setSampleSize(mySampleSize);
		}
	}

	@Override
	protected void doRetry(boolean isRepeat) {
		load();
	}

	@Override
	protected void doStart() {
		load();
	}

	/**
	 * Stores constructor arguments so that each create() call yields a new task for the same
	 * texture and file.
	 */
	public static class Builder extends AsyncTask2.TaskFactory {
		private final String myFileName;
		private final BaseTexture myTexture;
		private final LandscapeInfo myLandscapeInfo;
		
		public Builder(BaseTexture texture, LandscapeInfo landscapeInfo, String fileName) {
			myTexture = texture;
			myLandscapeInfo = landscapeInfo;
			myFileName = fileName;
		}
		
		@Override
		public AsyncTask2 create() {
			return new DepthTextureLoadTask(myTexture, myLandscapeInfo, myFileName);
		}
	}
}
