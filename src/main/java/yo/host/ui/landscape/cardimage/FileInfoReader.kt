/*
 * Classifies a content uri as a landscape file or an image, judging by the display name and MIME
 * type that the content resolver returns for it, and gives null when the uri is rejected. getInfo
 * and both read wrappers call queryInfo. They turn a SecurityException, and on API 29+ an
 * IllegalArgumentException, into a logged null result. In FileInfo, both flags can be set at once.
 */
package yo.host.ui.landscape.cardimage

import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.provider.OpenableColumns
import app.core.DebugLog
import app.util.CursorUtils
import rs.lib.core.ErrorLogger
import rs.lib.mp.file.FileUtil
import yo.host.options.GeneralOptions

object FileInfoReader {
	private fun queryInfo(context: Context, uri: Uri): FileInfo? {
		val resolver = context.contentResolver
		val cursor = resolver.query(uri, null, null, null, null)
		val result = FileInfo()
		val mimeType: String?
		var name: String? = ""
		// without a cursor row the uri is accepted as is
		var ok = true
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				// Once a row exists, the uri is rejected unless the name or MIME type marks it;
				// e.g. "notes.txt" with a text MIME type gives null.
				ok = false
				name = CursorUtils.getStringColumn(cursor, OpenableColumns.DISPLAY_NAME)
				mimeType = CursorUtils.getStringColumn(cursor, MediaStore.MediaColumns.MIME_TYPE)

				if (!name.isNullOrEmpty()) {
					val nameLc = name.lowercase()
					if (nameLc.endsWith(".yla")) {
						result.isLandscape = true
						ok = true
					} else if (nameLc.endsWith(".jpeg") || nameLc.endsWith(".jpg") || nameLc.endsWith(".png")) {
						result.isImage = true
						ok = true
					}
				} else {
					// A missing or empty name cannot be judged, so the row is accepted even with
					// neither flag set.
					ok = true
				}

				// MIME checks run even after an extension match, so "a.yla" with an image MIME
				// type sets both flags.
				if ("application/yowindow" == mimeType) {
					result.isLandscape = true
					ok = true
				}

				if (FileUtil.isImageMimeType(mimeType)) {
					result.isImage = true
					ok = true
				}
			}
			cursor.close()
		}
		if (!ok) return null
		// The column may yield null, which is stored as an empty name.
		result.name = name ?: ""
		return result
	}

	fun read(context: Context, uri: Uri): FileInfo? = getInfo(context, uri)

	fun getInfo(context: Context, uri: Uri): FileInfo? {
		try {
			return queryInfo(context, uri)
		}
		catch (e: SecurityException) {
			DebugLog.sendAnalytics("getInfoSafe $uri")
			DebugLog.logException(e)
			return null
		}
		catch (e: IllegalArgumentException) {
			// on Android 10+ the failure is reported instead of being rethrown
			if (Build.VERSION.SDK_INT < 29) throw e
			// The storage folder option and the failing uri are attached as error keys before the
			// exception is logged.
			val dir = GeneralOptions.getOptionUri("storageYoWindowFolder")
			var dirString = dir?.toString() ?: ""
			ErrorLogger.setKey("storageYoWindowFolder", dirString)
			ErrorLogger.setKey("documentUri", uri.toString())
			ErrorLogger.logException(e)
			return null
		}
	}

	class FileInfo {
		@JvmField var name = ""
		@JvmField var isLandscape = false // .yla
		@JvmField var isImage = false // .jpeg, .jpg, .png

		companion object {
			@JvmStatic
			fun read(context: Context, uri: Uri): FileInfo? = getInfo(context, uri)
		}
	}
}
