/*
 * Turns a picked image, a camera capture or a ".yla" landscape archive into a LoadResult, then
 * decodes that source into the bitmaps of a PhotoData. handleActivityResult and handlePickedIntent
 * sort the returned Intent: plain images become a new "picture" landscape, and archives are
 * scanned for a JSON manifest entry. loadPhoto later fills resultBitmap and previewBitmap, either
 * from the source URI or from the archive's "mask.png" and "photo.jpg" entries, through readPhoto.
 * readPhoto picks a power-of-two sample size by trial heap allocation, shaped by targetSize and
 * memoryMultiplier. createPickIntent must run before a camera result is handled, because it sets
 * the cameraOutputUri that setCameraResult reads back.
 */
package yo.valdero.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import lombok.SneakyThrows;

import app.core.DebugLog;
import app.render.Vector2;
import app.util.DeviceUtils;

import app.valdero.utils.AppLog;
import app.valdero.utils.StreamUtils;

import rs.lib.core.Debug2;
import rs.lib.core.ErrorLogger;
import rs.lib.mp.locale.LocaleManager;
import rs.lib.util.CoreUtils;
import rs.lib.util.DisplayUtils;
import rs.lib.util.StringUtils;

import yo.host.migration2.HostConfig;
import yo.host.ui.landscape.cardimage.FileInfoReader.FileInfo;

import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.lib.gl.stage.landscape.LandscapeManifest;
import yo.lib.utils.ExifUtils;
import yo.lib.utils.IoUtils;

import yo.valdero.core.image.ImageSource;
import yo.valdero.core.image.InputStreamHelper;
import yo.valdero.core.image.UriImageSource;
import yo.valdero.core.image.ZipEntryImageSource;
import yo.valdero.core.image.ZipUriImageSource;

public class PhotoLandscapeHelper {

	/**
	 * Filled by handleActivityResult, handlePickedIntent and loadLandscapeInfo; success starts
	 * false and is set true only once a URI is at hand, then cleared again on any load failure.
	 */
	public class LoadResult {
		private LandscapeInfo info;
		public int resultCode;
		public Uri uri;
		private boolean success;
		private boolean newPhoto;
		private boolean fromCamera;
		private boolean contentScheme;

		public boolean getContentScheme() {
			return this.contentScheme;
		}

		public boolean getNewPhoto() {
			return this.newPhoto;
		}

		public boolean getSuccess() {
			return this.success;
		}

		public LandscapeInfo getInfo() {
			return this.info;
		}
	}

	private final Context context;
	/**
	 * Scales the raw bytes-per-pixel figure in estimateMemory to allow for the extra working
	 * buffers of one decoded image; setMemoryMultiplier replaces it.
	 */
	private int memoryMultiplier = 7;
	/**
	 * Set by createPickIntent and handed back by setCameraResult, so a camera result reports the
	 * file the capture Intent was told to write.
	 */
	private Uri cameraOutputUri;
	/**
	 * When set and the photo comes from a source URI, readPhoto scales to this size and throws
	 * instead of raising the sample size when memory runs short.
	 */
	private Vector2 targetSize;

	public interface ResultCallback {
		void onResult(boolean result);
	}

	public PhotoLandscapeHelper(Context context) {
		this.context = context;
	}

	/**
	 * A null Intent counts as a camera result, so a capture that returns no data still takes the
	 * camera path.
	 */
	private boolean isCameraIntent(Intent intent) {
		if (intent == null) return true;

		return (MediaStore.ACTION_IMAGE_CAPTURE.equals(intent.getAction()));
	}

	/**
	 * Matches only the end of the lowercased URI string, not a MIME type; handlePickedIntent uses
	 * it as a fallback when the Intent type is missing or generic.
	 */
	private boolean hasImageExtension(Intent intent) {
		Uri uri = intent.getData();
		if (uri == null) return false;

		String file = uri.toString().toLowerCase();
		return file.endsWith(".png") || file.endsWith(".jpg") || file.endsWith(".png");
	}

	public LoadResult handleActivityResult(int request, int result, Intent data) {
		LoadResult loadResult = new LoadResult();

		// -1 is Activity.RESULT_OK; any other result, or a request code other than 100, leaves the
		// default unsuccessful LoadResult.
		if (result == -1 && request == 100) {
			loadResult.success = true;
			if (isCameraIntent(data)) {
				// image from camera
				setCameraResult(loadResult);
			} else {
				Uri picked = data.getData();
				if (picked == null) {
					loadResult.success = false;
					return loadResult;
				}

				// A path ending in "yla" is treated as a landscape archive; anything else is taken
				// as a new photo.
				String pickedPath = picked.getPath();
				if (pickedPath.endsWith("yla"))
					loadLandscapeInfo(loadResult, picked);
				else fillLandscapeFromUri(picked, loadResult);
			}
		}

		return loadResult;
	}

	/**
	 * Unlike handleActivityResult, archive loading is the default here; a URI is treated as a
	 * photo only if its MIME type or its extension says so.
	 */
	public LoadResult handlePickedIntent(Intent data) {
		LoadResult loadResult = new LoadResult();
		Uri picked = data.getData();
		if (picked == null) {
			loadResult.success = false;
			return loadResult;
		}

		loadResult.success = true;
		if (isImageIntent(data) || hasImageExtension(data)) {
			fillLandscapeFromUri(picked, loadResult);
		} else {
			loadLandscapeInfo(loadResult, picked);
		}

		return loadResult;
	}

	/**
	 * Decodes a PNG and turns its transparency into a mask: each pixel with alpha below 255
	 * becomes opaque red in previewBitmap and the rest become fully transparent. The horizon level
	 * is the lowest row holding any such pixel; with width 100, pixel index 250 lies in row 250 /
	 * 100 = 2.
	 */
	private void loadFromPngSource(PhotoData photoData) {
		InputStream inputStream = null;
		try {

			String LOG_PH = "PhotoLandscapeHelper";

			AppLog.log(LOG_PH, "loadDataFromPngSource: reading image ...");

			Bitmap bitmap = readPhoto(photoData, new UriImageSource(this.context, photoData.sourcePhotoUri), 0);

			photoData.resultBitmap = bitmap;

			AppLog.log(LOG_PH, "loadDataFromPngSource: generating mask and horizon level detection");

			// The copy is mutable and the same size as the photo, which setPixels below needs.
			Bitmap mask = bitmap.copy(Bitmap.Config.ARGB_8888, true);

			int size = bitmap.getHeight() * bitmap.getWidth();

			// Two full-frame int arrays are held at once, four bytes per pixel each, on top of
			// both bitmaps.
			int[] pixels = new int[size];
			int[] maskPixels = new int[size];
			bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());

			int horizonLevel = -1;

			for (int i = 0; i < size; i++) {
				int pixel = pixels[i];
				if (Color.alpha(pixel) < 255) {
					maskPixels[i] = 0xFFFF0000;
					horizonLevel = Math.max(horizonLevel, i / bitmap.getWidth());
				} else {
					maskPixels[i] = 0;
				}
			}

			// -1 means every pixel was opaque, so the manifest keeps whatever horizon level it
			// already had.
			if (horizonLevel >= 0) {
				photoData.landscapeInfo.getManifest().getDefaultView().setHorizonLevel(horizonLevel);
			}

			mask.setPixels(maskPixels, 0, mask.getWidth(), 0, 0, mask.getWidth(), mask.getHeight());
			photoData.previewBitmap = mask;
		} finally {
			IoUtils.closeSilently(inputStream);
		}

		AppLog.log("PhotoLandscapeHelper", "loadDataFromPngSource: finished");
	}


	private void loadFromSource(PhotoData photoData) {

		AppLog.logFormat("PhotoLandscapeHelper", "loadDataFromSource: dataType=%s", this.context.getContentResolver().getType(photoData.sourcePhotoUri));


		// PNG sources are the only ones that yield a mask; other formats fill just resultBitmap.
		if (isPngSource(photoData)) {

			loadFromPngSource(photoData);
		} else {

			InputStream inputStream = null;
			try {
				photoData.resultBitmap = readPhoto(photoData, new UriImageSource(this.context, photoData.sourcePhotoUri), 0);
			} finally {
				IoUtils.closeSilently(inputStream);
			}
		}

	}


	/**
	 * The ContentResolver MIME type decides first; the ".png" extension of the last path segment
	 * is checked only when the type does not mention png.
	 */
	private boolean isPngSource(PhotoData photoData) {
		String type = this.context.getContentResolver().getType(photoData.sourcePhotoUri);
		if (type != null && type.toLowerCase().contains("png")) return true;

		Uri sourcePhotoUri = photoData.sourcePhotoUri;
		if (sourcePhotoUri == null) return false;

		String lastPathSegment = sourcePhotoUri.getLastPathSegment();
		if (lastPathSegment == null) return false;

		return lastPathSegment.toLowerCase().endsWith(".png");
	}

	public boolean isImageIntent(Intent data) {
		String pickedType = data.getType();
		return (pickedType != null
				&& pickedType.startsWith("image")
				&& (pickedType.contains("jpeg")
				|| pickedType.contains("png")));
	}

	/**
	 * info stays null here; the caller builds the landscape around the returned URI.
	 */
	private void setCameraResult(LoadResult result) {
		result.uri = cameraOutputUri;
		result.fromCamera = true;
		result.newPhoto = true;
	}

	/**
	 * Adds the MediaStore orientation to the given angle modulo 360, e.g. 270 + 180 = 450, and 450
	 * % 360 = 90.
	 */
	private int getRotation(PhotoData photoData, int rawOrientation) {
		return (readOrientation(photoData.sourcePhotoUri) + rawOrientation) % 360;
	}

	/**
	 * Probes the heap by really allocating the requested bytes; an OutOfMemoryError propagates to
	 * readPhoto, which treats it as not enough room at the current sample size.
	 */
	private void testMemoryAllocation(long size) {
		byte[] buffer = new byte[(int) size];
		AppLog.log(LOG_PH, "testMemoryAllocation: testing OK.");
		Runtime.getRuntime().gc();
	}

	/**
	 * Builds an unsaved landscape with a null id, type "picture" and outline blur required in the
	 * default view.
	 */
	private void fillLandscapeFromUri(Uri uri, LoadResult result) {
		LandscapeInfo info = new LandscapeInfo(null);
		LandscapeManifest manifest = new LandscapeManifest();
		manifest.setType("picture");
		manifest.getDefaultView().setOutlineBlurRequired(true);
		info.setManifest(manifest);
		result.newPhoto = true;
		result.info = info;
		result.uri = uri;
		String uris = uri.toString();
		if (TextUtils.isEmpty(uri.getScheme()) && uris.startsWith("/"))
			result.uri = Uri.parse("file://" + uris);
	}

	public static String getLandscapeFileName(LandscapeInfo info) {
		return info.getManifest().getName() + ".yla";
	}

	/**
	 * Returns a base name without the extension. If "park.yla" and "park_2.yla" both exist, the
	 * result is "park_3"; numbering starts at 2, unlike findAvailableFile.
	 */
	public String findFreeFileName(String dropName, int area) {
		int serNum = 1;
		File outputFile = new File(getDirectory(area), dropName + ".yla");
		String outputName = dropName;
		while (outputFile.exists()) {
			serNum++;
			outputName = dropName + "_" + serNum;
			outputFile = new File(getDirectory(area), outputName + ".yla");
		}
		return outputName;
	}

	public void setMemoryMultiplier(int multiplier) {
		memoryMultiplier = multiplier;
	}

	public String getThumbnailDirectory() {
		return getDirectory(3);
	}

	/**
	 * Falls back to the given fileName when the query yields no cursor, no row or no TITLE column;
	 * the cursor is closed on every path where one was returned.
	 */
	public static String getDisplayName(Context context, Uri uri, String fileName) {
		Cursor cursor = queryContent(context, uri);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.TITLE);
				if (columnIndex >= 0)
					fileName = cursor.getString(columnIndex);
			}
			cursor.close();
		}
		return fileName;
	}

	/**
	 * Streams the archive and stops at the first entry whose name ends in "ywlj", reading it as
	 * the JSON manifest. The full URI string is the landscape id, and a LandscapeInfo already in
	 * the shared collection is reused, so its manifest is parsed only if missing.
	 */
	public void loadLandscapeInfo(LoadResult result, Uri uri) {
		ZipInputStream zis = null;
		try {
			InputStream inputStream = InputStreamHelper.openInputStream(context, uri);
			if (inputStream == null) {
				result.success = false;
				// The only path that sets resultCode; other failures leave it at 0.
				result.resultCode = -1;
				return;
			}

			zis = new ZipInputStream(inputStream);
			for (ZipEntry ze = zis.getNextEntry(); ze != null; ze = zis.getNextEntry()) {
				String zeName = ze.getName();
				if (zeName.endsWith("ywlj")) {
					String id = uri.toString();
					LandscapeInfoCollection collection = LandscapeInfoCollection.geti();
					LandscapeInfo cachedInfo = collection.get(id);
					LandscapeInfo info = cachedInfo != null ? cachedInfo : new LandscapeInfo(id);
					if (!info.hasManifest()) {
						LandscapeManifest manifest = LandscapeManifest.loadJson(zis);
						info.setManifest(manifest);
					}

					// Only a newly built info is registered; a cached one is already in the
					// collection.
					if (collection.get(id) == null) {
						LandscapeInfoCollection infoCollection = LandscapeInfoCollection.geti();
						infoCollection.put(info);
					}

					result.info = info;
					break;
				}

				// Closing the entry skips its remaining bytes so getNextEntry can move to the next
				// header.
				zis.closeEntry();
			}

			// An archive with no manifest entry ends with info null and success false.
			if (result.info == null || !result.info.hasManifest()) {
				result.success = false;
			} else {
				result.newPhoto = false;
				// contentScheme is true only for "content" URIs, which loadPhoto later reads as a
				// stream rather than as a ZipFile.
				result.contentScheme = uri.getScheme().equals("content");
			}
		} catch (Exception e) {
			DebugLog.logThrowable(e);
			result.success = false;
		} finally {
			IoUtils.closeSilently(zis);
		}

	}


	/**
	 * Loads the photo into photoData.resultBitmap, either from photoData.sourcePhotoUri or from the landscape archive,
	 * which also supplies the mask (photoData.previewBitmap).
	 */
	public PhotoData loadPhoto(PhotoData photoData) throws IOException {
		AppLog.logFormat(LOG_PH, "loadPhotoOrLandscape: photoData=%s", photoData);

		if (photoData.sourcePhotoUri != null) {
			loadFromSource(photoData);
		} else {
			InputStream inputStream = null;
			ZipFile zipFile = null;
			try {
				// The landscape id is its URI string, as set by loadLandscapeInfo.
				Uri uri = Uri.parse(photoData.landscapeInfo.getId());
				// Content URIs allow no random access, so their entries are found by scanning a
				// ZipInputStream; local archives use ZipFile lookup by name.
				if (photoData.landscapeInfo.isContentUri()) {
					// A mask already present in photoData is kept, and only the photo is decoded
					// again.
					if (photoData.previewBitmap == null) {
						AppLog.log(LOG_PH, "loadPhotoOrLandscape: reading mask ...");
						Bitmap mask = readMaskFromZip(uri, "mask.png");
						photoData.previewBitmap = mask;
						if (mask != null) {
							AppLog.logFormat(LOG_PH, "loadPhotoOrLandscape: loaded mask %d x %d", mask.getWidth(), photoData.previewBitmap.getHeight());
						} else {
							throw new IOException(String.format("loadPhotoOrLandscape: problem loading mask"));
						}
					}

					// With no source photo, readPhoto takes the mask's size as the target, so
					// photo and mask line up.
					photoData.resultBitmap = readPhoto(photoData, new ZipUriImageSource(context, uri, "photo.jpg"), 0);
				} else {
					String localPath = photoData.landscapeInfo.getLocalPath();
					CoreUtils.assertNotNull(localPath, "localPath NULL!");
					zipFile = new ZipFile(localPath);
					if (photoData.previewBitmap == null) {
						AppLog.log(LOG_PH, "loadPhotoOrLandscape: reading mask ...");
						String maskFileName = "mask.png";
						ZipEntry maskZipEntry = zipFile.getEntry(maskFileName);
						if (maskZipEntry != null) {
							photoData.previewBitmap = decodeZipEntry(maskZipEntry, zipFile);
							AppLog.logFormat(LOG_PH, "loadPhotoOrLandscape: loaded mask %d x %d", photoData.previewBitmap.getWidth(), photoData.previewBitmap.getHeight());
						} else {
							throw new IOException(String.format("loadPhotoOrLandscape: problem getting zip entry %s", maskFileName));
						}
					}
					ZipEntry jpgZipEntry = zipFile.getEntry("photo.jpg");
					if (jpgZipEntry != null) {
						inputStream = zipFile.getInputStream(jpgZipEntry);
						photoData.resultBitmap = readPhoto(photoData, new ZipEntryImageSource(jpgZipEntry, zipFile), 0);
					} else {
						throw new IOException(String.format("loadPhotoOrLandscape: problem getting zip entry %s", "photo.jpg"));
					}
				}

			} catch (Throwable t) {
				// Any failure also recycles and clears the mask, even one the caller passed in, so
				// photoData never pairs a mask with a missing photo.
				if (photoData.previewBitmap != null) {
					photoData.previewBitmap.recycle();
					photoData.previewBitmap = null;
				}
				throw t;
			} finally {
				IoUtils.closeSilently(inputStream);
				IoUtils.closeSilently(zipFile);
			}
		}
		return photoData;
	}

	/**
	 * Reads the whole archive stream and decodes the entry named fileName; null is returned if no
	 * entry matches, which loadPhoto turns into an IOException.
	 */
	private Bitmap readMaskFromZip(Uri uri, String fileName) throws IOException {
		Bitmap result = null;
		InputStream maskStream = InputStreamHelper.openInputStream(context, uri);
		ZipInputStream zis = new ZipInputStream(maskStream);
		for (ZipEntry ze = zis.getNextEntry(); ze != null; ze = zis.getNextEntry()) {
			String zeName = ze.getName();
			if (zeName.equals(fileName)) {
				result = BitmapFactory.decodeStream(zis);
			}
		}
		zis.close();
		return result;
	}

	/**
	 * A null from BitmapFactory is turned into an IOException naming the entry, so callers never
	 * get a null bitmap back.
	 */
	private Bitmap decodeZipEntry(ZipEntry zipEntry, ZipFile zipFile) throws IOException {
		InputStream inputStream = null;
		try {
			inputStream = zipFile.getInputStream(zipEntry);
			Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
			if (bitmap != null) {
				return bitmap;
			}
			throw new IOException("Problem decoding stream for " + zipEntry.getName());
		} finally {
			if (inputStream != null) {
				IoUtils.closeSilently(inputStream);
			}
		}
	}

	/**
	 * Reads the whole source once to get its byte count and CRC32 and stores them in zipEntry;
	 * ZipOutputStream requires these three values before putNextEntry for an uncompressed STORED
	 * entry. writePhotoBlob then reads the source again, so both reads must yield the same bytes
	 * or the written CRC will not match.
	 */
	public void configureBlobEntry(ImageSource photoData, ZipEntry zipEntry) throws IOException {
		String LOG_PH = "PhotoLandscapeHelper";
		AppLog.log(LOG_PH, "configurePhotoBlobZipEntry");

		CRC32 crc32;
		byte[] buffer = new byte[8192];
		InputStream inputStream = null;
		try {
			inputStream = photoData.openInputStream();
			if (inputStream != null) {
				long zipEntrySize = 0;
				crc32 = new CRC32();
				while (true) {
					int length = inputStream.read(buffer);
					if (length == -1) {
						break;
					}
					zipEntrySize += (long) length;
					crc32.update(buffer, 0, length);
				}
				zipEntry.setSize(zipEntrySize);
				zipEntry.setCompressedSize(zipEntrySize);
				zipEntry.setCrc(crc32.getValue());
			} else {
				throw new IOException("configurePhotoBlobZipEntry: problem opennig stream");
			}
		} finally {
			IoUtils.closeSilently(inputStream);
		}

	}

	/**
	 * Copies the source in 8 KB chunks and flushes; the output stream is left open for the caller,
	 * who may still write further zip entries to it.
	 */
	public void writePhotoBlob(OutputStream outputStream, ImageSource photoDataBlob) throws IOException {
		String LOG_PH = "PhotoLandscapeHelper";
		AppLog.log(LOG_PH, "writePhotoBlob");

		InputStream inputStream = null;
		byte[] buffer = new byte[8192];
		try {
			inputStream = photoDataBlob.openInputStream();
			if (inputStream != null) {
				long zipEntrySize = 0;
				while (true) {
					int length = inputStream.read(buffer);
					if (length == -1) {
						break;
					}
					zipEntrySize += (long) length;
					outputStream.write(buffer, 0, length);
				}
				outputStream.flush();
				AppLog.logFormat(LOG_PH, "writePhotoBlob: %d bytes written", zipEntrySize);
			} else {
				throw new IOException("writePhotoBlob: problem openning stream");
			}
		} finally {
			IoUtils.closeSilently(inputStream);
		}


	}

	private static final String LOG_PH = "PhotoLandscapeHelper";

	/**
	 * readPhoto decodes imageSource into a bitmap sized for its target. With no source photo (an
	 * archive load) the target is the mask's size; otherwise it is targetSize if set, else the
	 * screen. SneakyThrows lets IOException and NotEnoughMemoryException leave without a throws
	 * clause.
	 */
	@SneakyThrows
	private Bitmap readPhoto(PhotoData photoData, ImageSource imageSource, int rotation) {
		boolean noHorizonEdit = !photoData.hasSourcePhoto();
		boolean strictSize = this.targetSize != null;
		AppLog.logFormat(LOG_PH, "readPhoto: rotation=%d, editing=%b, strictSize=%b, provider=%s, photo=%s", rotation, noHorizonEdit, strictSize, imageSource, photoData);

		// The whole encoded image is held in memory so it can be decoded twice: once for bounds,
		// once for pixels.
		byte[] bytes = StreamUtils.readBytes(imageSource.openInputStream(), true);

		rotation = getRotation(photoData, rotation);
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;

		BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opt);

		// With inJustDecodeBounds, an undecodable input leaves the out sizes negative.
		if (opt.outWidth < 0 || opt.outHeight < 0) {
			throw new IOException("Can't decoding image");
		}

		int[] screenSize = DisplayUtils.getScreenSize(this.context);
		int screenW = screenSize[0];
		int screenH = screenSize[1];
		int targetWidth = screenW;
		int targetHeigth = screenH;

		if (noHorizonEdit) {
			targetWidth = photoData.previewBitmap.getWidth();
			targetHeigth = photoData.previewBitmap.getHeight();
		} else if (strictSize) {
			targetWidth = (int)this.targetSize.x;
			targetHeigth = (int)this.targetSize.y;
		}

		AppLog.logFormat(LOG_PH, "readPhoto: destination width=%d, height=%d", targetWidth, targetHeigth);
		int rawWidth = opt.outWidth;
		int rawHeigth = opt.outHeight;

		AppLog.logFormat(LOG_PH, "readPhoto: raw image width=%d, height=%d ", rawWidth, rawHeigth);

		// From here on photoData.width holds the raw width and photoData.height the raw
		// height; they are swapped below when the image is rotated by 90 or 270 degrees, so that
		// later ratios use the displayed orientation.
		photoData.width = opt.outWidth;
		photoData.height = opt.outHeight;
		// When neither the caller nor MediaStore gave a rotation, the EXIF orientation in the
		// bytes decides it.
		if (rotation == 0 && (photoData.sourcePhotoUri == null || !photoData.sourcePhotoUri.getScheme().equalsIgnoreCase("http") || !photoData.sourcePhotoUri.getScheme().equalsIgnoreCase("https"))) {
			rotation = ExifUtils.getRotation(new ByteArrayInputStream(bytes));
		}

		// A 90 or 270 degree turn swaps the sides, so 4000 x 3000 is treated as 3000 x 4000 from
		// here on.
		if (rotation % 180 != 0) {
			int widthT = photoData.width;
			int heightT = photoData.height;
			photoData.height = widthT;
			photoData.width = heightT;
		}

		float ratio;
		// For archives, the ratio is photo width over mask width, rounded up when within 0.01 of
		// the next integer, so 2.995 becomes 3 and does not floor to 2.
		if (noHorizonEdit) {
			ratio = (float) photoData.width / targetWidth;
			double ceil = Math.ceil((double) ratio);
			if (ceil - ((double) ratio) < 0.01d) {
				ratio = (float) Math.ceil((double) ratio);
				AppLog.logFormat(LOG_PH, "readPhoto: rounding scale factor to %f", ratio);
			}
		} else {
			// Otherwise the long side is fitted to the short target side: 4000 wide on a 1080 x
			// 1920 screen gives 3.7, floored to 3, which calcSampleSize rounds down to 2.
			ratio = ((float) Math.max(photoData.width, photoData.height)) / ((float) Math.min(targetWidth, targetHeigth));
		}
		int i = calcSampleSize((int)Math.round(Math.floor((double)ratio)), false);
		int sampleSize = i;

		// Tries sample sizes 1 to 16. For 4000 x 3000 at sample 2 with multiplier 7, the estimate
		// is 2000 * 1500 * 4 * 7 / 1048576 = 80 MB, plus a 16 MB margin, so 96 MB is probed.
		while (i <= 16) {
			AppLog.logFormat(LOG_PH, "readPhoto: sample size %d", i);
			int sample = estimateMemory(photoData.width / i, photoData.height / i);
			long estimatedHeapMB = ((long)sample) + ((long) Math.round(Math.ceil(0.2f * sample)));
			long availHeapMB = Math.round(DeviceUtils.getAvailableHeapMb());
			AppLog.logFormat(LOG_PH, "readPhoto: testing memory capability. Required %d Mb, available %d Mb", estimatedHeapMB, availHeapMB);
			try {
				testMemoryAllocation(estimatedHeapMB * 1024 * 1024);
				sampleSize = i;
				break;
			} catch (OutOfMemoryError e) {
				AppLog.log(LOG_PH, "testMemoryAllocation: testing FAILED");
				// For archives the sample size cannot change without breaking the match with the
				// mask, so editing features are switched off instead, and decoding goes ahead at
				// the first sample size.
				if (noHorizonEdit) {
					photoData.setSkyEnabled(false);
					// One ARGB buffer at this sample size, in MB; enabled needs room for three
					// such buffers, ready for two plus 4 MB.
					long bufferMb = photoData.width / i * (photoData.height / i) * 4 / 1024 / 1024;
					photoData.setEnabled(this.hasEnoughMemory(bufferMb * 3));
					photoData.setReady(hasEnoughMemory((bufferMb * 2) + 4));
					AppLog.logWarning(LOG_PH, "readPhoto: disabling mask edit, cropEdit=%b, horizonEdit=%b", photoData.getReady(), photoData.getEnabled());
					break;
				} else if (strictSize) {
					AppLog.logWarning(LOG_PH, "readPhoto: not enough memory for strict size photo and all needed buffers");
					throw new NotEnoughMemoryException("Not enough memory");
				} else {
					// Doubling keeps the sample size a power of two, as BitmapFactory rounds
					// inSampleSize down to one anyway.
					i *= 2;
				}
			}
		}

		// Reached only after doubling past 16, i.e. every sample size up to 16 failed the probe.
		if (i > 16) {
			AppLog.logWarning(LOG_PH, "readPhoto: max sample size reached!!!");
			throw new NotEnoughMemoryException("Not enough memory");
		}

		BitmapFactory.Options localopt = new BitmapFactory.Options();
		localopt.inSampleSize = sampleSize;
		photoData.sampleSize = sampleSize;
		Bitmap result = null;
		try {
			result = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, localopt);
			if (result == null) {
				throw new IOException("Can't load photo");
			} else if (rotation != 0) {
				Matrix matrix = new Matrix();
				matrix.setRotate((float)rotation);
				Bitmap b1 = result;
				// The rotated copy replaces the decoded bitmap, which is recycled at once, so only
				// one full frame stays alive.
				result = Bitmap.createBitmap(result, 0, 0, result.getWidth(), result.getHeight(), matrix, false);
				b1.recycle();
			}
		} catch (OutOfMemoryError e) {
			if (result != null) {
				result.recycle();
			}
			throw e;
		}
		AppLog.logFormat(LOG_PH, "readPhoto: result width=%d, height=%d rotate=%d, sampleSize=%d", result.getWidth(), result.getHeight(), rotation, photoData.sampleSize);
		// A mismatch is thrown only when Debug2.throwOnError is set; otherwise it is logged and
		// the photo is still returned.
		if (result != null && photoData.previewBitmap != null && !sizesMatch(result, photoData.previewBitmap)) {
			AppLog.logWarning(LOG_PH, "Photo size differs from mask");
			RuntimeException re = new RuntimeException("Photo size differs from mask");
			if (Debug2.throwOnError) {
				throw re;
			} else {
				ErrorLogger.ErrorLog.log(re);
			}
		}
		return result;
	}

	private boolean sizesMatch(Bitmap first, Bitmap second) {
		return first.getWidth() == second.getWidth() && first.getHeight() == second.getHeight();
	}

	/**
	 * Requires the estimate plus a margin of 20 percent rounded up, e.g. 50 MB needs 50 + 10 = 60
	 * MB of available heap.
	 */
	private boolean hasEnoughMemory(long estimatedHeapMB) {
		return Math.round(DeviceUtils.getAvailableHeapMb()) >= ((long) Math.round(Math.ceil(0.2f * estimatedHeapMB))) + estimatedHeapMB;
	}

	/**
	 * Integer MB estimate at 4 bytes per pixel times memoryMultiplier; 1000 x 1000 with multiplier
	 * 7 gives 28,000,000 / 1048576 = 26 MB after truncation.
	 */
	private int estimateMemory(int widthPixels, int heightPixels) {
		return widthPixels * heightPixels * 4 * memoryMultiplier / 1024 / 1024;
	}

	/**
	 * Reads the MediaStore ORIENTATION column in degrees; 0 when the URI is null, the query fails,
	 * or there is no row or column.
	 */
	public int readOrientation(Uri uri) {
		if (uri == null) return 0;

		int result = 0;
		Cursor cursor = queryContent(context, uri);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				int orientationColumn = cursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION);
				if (orientationColumn != -1) {
					result = cursor.getInt(orientationColumn);
				}
			}

			cursor.close();
		}
		return result;
	}

	/**
	 * Returns null instead of throwing when the provider refuses access; a non-null cursor must be
	 * closed by the caller.
	 */
	public static Cursor queryContent(Context context, Uri uri) {
		try {

			return context.getContentResolver().query(uri, null, null, null, null);
		} catch (SecurityException e) {
			return null;
		}
	}

	/**
	 * Rounds to a power of two, down by default and up when noScaleDown is set: 5 gives 4 or 8, 1
	 * gives 1, and values of zero or less give 1.
	 */
	public static int calcSampleSize(int inSampleSize, boolean noScaleDown) {
		if (inSampleSize <= 0)
			return 1;

		double sampleSize = Math.pow(2, noScaleDown ? Math.ceil(Math.log(inSampleSize) / Math.log(2)) : Math.floor(Math.log(inSampleSize) / Math.log(2)));

		return (int) sampleSize;
	}

	/**
	 * Creates a random ".jpg" target in the app's camera folder on external storage and remembers
	 * its URI in cameraOutputUri. Each camera activity gets its own explicit capture Intent
	 * pointing at that file, offered next to the gallery pick in one chooser.
	 */
	public Intent createPickIntent() throws Exception {

		File outputDir = new File(Environment.getExternalStorageDirectory() + File.separator + HostConfig.getAppName() + "/camera" + File.separator);
		outputDir.mkdirs();

		String fileName = UUID.randomUUID().toString() + ".jpg";

		File outputFile = new File(outputDir, fileName);

		cameraOutputUri = Uri.fromFile(outputFile);

		List<Intent> cameraIntents = new ArrayList<Intent>();

		Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		PackageManager packageManager = context.getPackageManager();

		if (packageManager == null) {
			throw new Exception("Can't find package manager");
		}

		List<ResolveInfo> cameraActivities = packageManager.queryIntentActivities(captureIntent, 0);

		for (ResolveInfo res : cameraActivities) {

			// Resolved entries without activity info cannot be turned into an explicit component
			// and are skipped.
			if (res.activityInfo == null) {
				continue;
			}

			String packageName = res.activityInfo.packageName;

			Intent intent = new Intent(captureIntent);

			intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
			intent.setPackage(packageName);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraOutputUri);

			cameraIntents.add(intent);
		}

		Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		Intent selectIntent = Intent.createChooser(galleryIntent, LocaleManager.getString("Select source"));
		selectIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[cameraIntents.size()]));
		return selectIntent;
	}

	/**
	 * Checks for a file named after the manifest name plus ".yla" in the directory chosen by
	 * directoryType.
	 */
	public boolean hasCachedFile(PhotoData photoData, int directoryType) {
		File file = getCacheFile(photoData.landscapeInfo, directoryType);
		return file != null && file.exists();
	}

	public File getCacheFile(LandscapeInfo landscapeInfo, int directoryID) {
		return new File(getDirectory(directoryID), getLandscapeFileName(landscapeInfo));
	}

	/**
	 * listFiles gives null for a missing or unreadable directory, which becomes an empty list;
	 * only regular files whose names end in ".yla" (case-sensitive) are kept.
	 */
	public static List<File> listLandscapeFiles(File directory) {
		File[] files = directory.listFiles();
		if ((files == null)) {
			return Collections.emptyList();
		}
		List<File> result = new ArrayList<>();

		for (int i = 0; i < files.length; i++) {
			File file = files[i];
			if (file.isFile() && file.getName().endsWith(".yla")) {
				result.add(file);
			}
		}
		return result;
	}

	/**
	 * Area 3 is thumbnails in the internal cache, 4 is imported landscapes in the external cache
	 * with the internal cache as fallback, 5 is a temporary folder in the external cache, and any
	 * other value is the public landscape folder under the app name.
	 */
	public String getDirectory(int area) {
		switch (area) {
			case 3:
				return new File(this.context.getCacheDir().getAbsolutePath(), ".thumbnails").getAbsolutePath();
			case 4:
				File cacheDir = this.context.getExternalCacheDir();
				if (cacheDir == null) {
					cacheDir = this.context.getCacheDir();
				}
				return new File(cacheDir, "imported_landscapes").getAbsolutePath();
			case 5:
				return new File(this.context.getExternalCacheDir(), ".landscapes_temp").getAbsolutePath();
			default:
				return Environment.getExternalStorageDirectory() + File.separator + HostConfig.getAppName() + File.separator + "landscape";
		}
	}

	public File getLandscapeFile(String baseName, int area) {
		File directory = new File(getDirectory(area));

		return findAvailableFile(baseName, directory);
	}

	/**
	 * Returns a file that does not exist yet: "park.yla", then "park_1.yla", "park_2.yla" and so
	 * on.
	 */
	public static File findAvailableFile(String dropName, File directory) {
		int serNum = 0;
		File outputFile = new File(directory, dropName + ".yla");

		while (outputFile.exists()) {
			serNum++;
			outputFile = new File(directory, dropName + "_" + serNum + ".yla");
		}

		return outputFile;
	}

	/**
	 * Returns a new rotated bitmap and leaves src untouched, so the caller still owns src and must
	 * recycle it if needed.
	 */
	public Bitmap rotateBitmap(Bitmap src, int angle) {

		Matrix matrix = new Matrix();

		matrix.setRotate(angle % 360);
		return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, false);
	}

	public void setTargetSize(Vector2 size) {
		this.targetSize = size;
	}

	/**
	 * A content landscape with no local path takes its name from FileInfo plus the URI's hash
	 * code, so same-named files from different URIs get different thumbnails; if FileInfo cannot
	 * be read, the URI's last path segment is used.
	 */
	public File getThumbnailFile(LandscapeInfo info) {
		File thumbDir = new File(getThumbnailDirectory());

		String localPath = info.getLocalPath();

		if (localPath == null && LandscapeInfo.isContentUrl(info.getId())) {
			Uri uri = info.getUri();
			StringBuilder sb = new StringBuilder();

			FileInfo fileInfo = FileInfo.read(context, uri);

			if (fileInfo == null) {
				sb.append(StringUtils.instance.sanitize(uri.getLastPathSegment()));
			} else {
				sb.append(fileInfo.name).append("_").append(StringUtils.instance.sanitize(Integer.toString(uri.hashCode())));
			}
			sb.append(".thumb_new2");

			return new File(thumbDir, sb.toString());
		}

		// Local landscapes take the archive's file name with a thumbnail suffix, so the name
		// changes if the archive is renamed.
		File file = new File(localPath);
		return new File(thumbDir, file.getName() + ".thumb_new2");

	}
}
