/*
 * Loads one bitmap for a landscape card and publishes it through bitmapSignal. loadPhoto picks the
 * source from the landscape id: remote landscapes download photo.jpg and decode the file with
 * Picasso, native ones fetch a cover image from the app data server, and all others read photo.jpg
 * (plus an optional mask.png) from a zip. The zip path downsamples to roughly screen size and
 * applies the EXIF rotation. Decoding runs on Dispatchers.IO inside a Main-bound scope, so
 * dispatch happens on the main thread; once dispose cancels that scope, no more bitmaps are
 * delivered.
 */
package yo.host.ui.landscape.cardimage

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import app.core.DebugLog
import app.core.SystemContext
import app.bitmap.BitmapUtils
import app.download.FileDownloadTask
import app.errors.ExceptionHandlers
import app.events.Signal
import com.squareup.picasso.Picasso
import app.valdero.utils.StreamUtils
import common.graphics.mask.PhotoMaskComposer
import app.landscape.LandscapeThumbnail
import common.text.hash.digest.HashUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import rs.lib.mp.event.Event
import rs.lib.mp.event.toListener
import rs.lib.util.DisplayUtils
import yo.host.ratedialog.getSafely
import yo.host.ui.landscape.holder.LandscapeViewItem
import yo.lib.gl.stage.landscape.LandscapeInfo
import yo.lib.gl.stage.landscape.photo.PhotoLandscapeView
import yo.lib.model.server.AppdataServer
import yo.lib.utils.ExifUtils
import yo.lib.utils.IoUtils
import yo.valdero.core.image.ImageSource
import yo.valdero.core.image.InputStreamHelper
import yo.valdero.core.image.ZipUriImageSource
import java.io.BufferedInputStream
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream
import kotlin.math.floor
import kotlin.math.roundToInt

class LandscapeCardImageLoader {
  private val context: Context = SystemContext.instance.context

  /**
   * The scope is bound to Main so that every bitmapSignal.dispatch runs on the main thread;
   * dispose cancels it, which also stops any decode still in progress.
   */
  private val scope = CoroutineScope(ExceptionHandlers.handler + Dispatchers.Main)

  val bitmapSignal = Signal<Bitmap>()

  /**
   * Holds the task started by the latest downloadPhoto call, so that dispose can cancel it.
   */
  private var downloadTask: FileDownloadTask? = null

  fun dispose() {
    bitmapSignal.removeAll()
    downloadTask?.let {
      // Listeners are removed before cancelling so that the finish listener can no longer start
      // loadPhotoIntoCard.
      it.onFinishSignal.removeAll()
      it.cancel()
      downloadTask = null
    }
    scope.cancel()
  }

  fun loadPhoto(item: LandscapeViewItem) {
    DebugLog.logDebug("LandscapeCardImageLoader", "loadPhoto: ${item.landscapeId}")
    if (LandscapeInfo.isRemote(item.landscapeId)) {
      downloadPhoto(item)
    } else if (LandscapeInfo.isNative(item.landscapeId)) {
      val displayMetrics = context.resources.displayMetrics
      scope.launch {
        val coverUrl = getCoverUrl(item)
        val bitmap = withContext(Dispatchers.IO) {
          var creator = Picasso.get().load(Uri.parse(coverUrl))
          // A zero dimension lets Picasso keep the aspect ratio. For example, a 1080x2340 portrait
          // screen gives resize(0, 2340), which scales the cover to 2340 pixels high.
          creator = if (displayMetrics.heightPixels > displayMetrics.widthPixels) creator.resize(0, displayMetrics.heightPixels) else creator.resize(displayMetrics.widthPixels, 0)
          creator.getSafely()
        }
        if (bitmap != null) {
          bitmapSignal.dispatch(bitmap)
        }
      }
    } else {
      scope.launch {
        val bitmap = withContext(Dispatchers.IO) {
          buildCardBitmap(item)
        }
        if (bitmap != null) {
          withContext(Dispatchers.Main) {
            bitmapSignal.dispatch(bitmap)
          }
        }
      }
    }
  }

  private fun downloadPhoto(item: LandscapeViewItem) {
    val downloadTask = PhotoLandscapeView.createFileDownloadTask(item.landscapeId, "photo.jpg")
    // The listener is registered with once, so it fires a single time, and only a successful
    // download goes on to decoding.
    downloadTask.onFinishSignal.once(toListener { _: Event ->
      if (downloadTask.isSuccess) {
        loadPhotoIntoCard(downloadTask.fileUri.toString())
      }
    })
    downloadTask.start()
    this.downloadTask = downloadTask
  }

  private fun buildCardBitmap(item: LandscapeViewItem): Bitmap? {
    val zipUri = item.landscapeId
    // The photo is required and the mask is optional: with no photo the card gets nothing, and
    // with no mask it gets the plain photo.
    val photoBitmap = loadBitmapFromZip(zipUri, "photo.jpg") ?: return null
    val maskBitmap = loadBitmapFromZip(zipUri, "mask.png")
    if (maskBitmap != null) {
      return PhotoMaskComposer.compose(item.info, photoBitmap, maskBitmap)
    }
    return photoBitmap
  }

  private fun loadPhotoIntoCard(url: String) {
    scope.launch {
      val bitmap = withContext(Dispatchers.IO) {
        Picasso.get().load(url).getSafely()
      }
      bitmapSignal.dispatch(bitmap)
    }
  }

  private fun loadBitmapFromZip(uri: String, entryName: String): Bitmap? {
    if (uri.startsWith("content://")) {
      val fd = InputStreamHelper.openInputStream(context, Uri.parse(uri))
      val zip = ZipInputStream(fd)
      val result = decodeStreamBitmap(ZipUriImageSource(context, Uri.parse(uri), entryName))
      zip.close()
      return result
    } else {
      val zip = ZipFile(uri.replace("file://", ""))
      val zipEntry = zip.getEntry(entryName)
      // A missing entry closes the zip and yields null.
      if (zipEntry != null) {
        val result = decodeZipEntryBitmap(zip, zipEntry)
        zip.close()
        return result
      }
      zip.close()
    }
    return null
  }

  @Throws(IOException::class)
  fun decodeStreamBitmap(streamProvider: ImageSource): Bitmap? {
    val bb = StreamUtils.readBytes(streamProvider.openInputStream(), true)
    val o = BitmapFactory.Options()
    // This first pass reads only the image dimensions, without allocating pixels.
    o.inJustDecodeBounds = true
    BitmapFactory.decodeByteArray(bb, 0, bb.size, o)
    val screen = DisplayUtils.getScreenSize(SystemContext.instance.context)
    val screenWidth = screen[0]
    val screenHeight = screen[1]
    val width = o.outWidth
    val height = o.outHeight
    val o2 = BitmapFactory.Options()
    // Example: a 4000x3000 image on a 1080x1920 screen gives 4000 / 1080 = 3.70, which is floored
    // to 3 before roundUpToPowerOfTwo picks the sample size.
    val scale = Math.max(width, height) / Math.min(screenWidth, screenHeight).toDouble()
    o2.inSampleSize = LandscapeThumbnail.roundUpToPowerOfTwo(floor(scale).roundToInt())
    val bitmap: Bitmap? = try {
      BitmapFactory.decodeByteArray(bb, 0, bb.size, o2)
    } catch (outOfMemoryError: OutOfMemoryError) {
      throw IOException("Unable decode image")
    }

    if (bitmap == null) return null
    // EXIF is read from the same byte array, because the source stream has already been consumed.
    val exifIs = ByteArrayInputStream(bb)
    val rotation = ExifUtils.getRotation(exifIs)
    return BitmapUtils.rotateBitmap2(bitmap, rotation)
  }

  @Throws(IOException::class)
  fun decodeZipEntryBitmap(zipFile: ZipFile, zipEntry: ZipEntry): Bitmap? {
    var stream = zipFile.getInputStream(zipEntry)
    val o = BitmapFactory.Options()
    o.inJustDecodeBounds = true
    if (!stream.markSupported()) {
      // buffered so that mark() and reset() can be used
      stream = BufferedInputStream(stream)
    }
    // The bounds pass must stay within this 1 MB mark for reset to succeed. Past it,
    // resetOrReopenStream opens the entry again.
    stream.mark(1024 * 1024)
    BitmapFactory.decodeStream(stream, null, o)
    val screen = DisplayUtils.getScreenSize(SystemContext.instance.context)
    val screenWidth = screen[0]
    val screenHeight = screen[1]
    val width = o.outWidth
    val height = o.outHeight
    val o2 = BitmapFactory.Options()
    val scale = Math.max(width, height) / Math.min(screenWidth, screenHeight).toDouble()
    o2.inSampleSize = LandscapeThumbnail.roundUpToPowerOfTwo(floor(scale).roundToInt())
    stream = resetOrReopenStream(stream, zipFile, zipEntry)
    val bitmap: Bitmap? = try {
      BitmapFactory.decodeStream(stream, null, o2)
    } catch (oEx: OutOfMemoryError) {
      throw IOException("Unable decode image")
    }
    if (bitmap == null) return null
    // The full decode has consumed the stream. If it read past the mark limit, the reset fails and
    // the entry is reopened to read EXIF.
    val exifIs: InputStream = resetOrReopenStream(stream, zipFile, zipEntry)
    val rotation = ExifUtils.getRotation(exifIs)
    IoUtils.closeSilently(exifIs)
    return BitmapUtils.rotateBitmap2(bitmap, rotation)
  }

  // Rewinds to the mark, or opens the entry again when the stream can't be reset
  private fun resetOrReopenStream(fis: InputStream, zipFile: ZipFile, zipEntry: ZipEntry): InputStream {
    var result = fis
    try {
      result.reset()
    } catch (e: IOException) {
      IoUtils.closeSilently(result)
      result = zipFile.getInputStream(zipEntry)
    }
    return result
  }

  companion object {
    fun getCoverUrl(item: LandscapeViewItem): String {
      // The cover name is a hash of the landscape id, so the same id always maps to the same cover
      // URL.
      return AppdataServer.serverUrl + "/landscape/cover/" + HashUtils.hash(item.landscapeId) + ".jpg"
    }
  }
}
