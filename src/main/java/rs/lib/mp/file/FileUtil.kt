/*
 * Static file and stream helpers: reading whole streams, checking image types by MIME type, URI or
 * suffix, reading JSON from app assets, recursive delete, channel-based copying and UTF-8 text
 * reads. copyFiles builds on copyFile. It turns a null result or an exception from copyFile into a
 * false result and keeps going with the remaining paths. Most failures are logged through ErrorLog
 * or Log2 and reported as false or null. readAssetJson and copyFile can still throw to the caller.
 */
package rs.lib.mp.file

import android.net.Uri
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.UnsupportedEncodingException
import java.nio.channels.FileChannel
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import rs.lib.core.ErrorLogger.ErrorLog
import rs.lib.core.Log2
import rs.lib.core.AppContext
import rs.lib.mp.json.JsonUtils

object FileUtil {
    @JvmStatic
    fun readAllBytes(inputStream: InputStream): ByteArray {
        val byteArrayOutputStream = ByteArrayOutputStream()
        // Reads in 1024-byte chunks until read returns -1, writing only bytesRead bytes each time.
        // A 2500-byte stream gives reads of 1024, 1024 and 452. The stream is not closed here.
        val buffer = ByteArray(1024)
        while (true) {
            val bytesRead = inputStream.read(buffer)
            if (-1 == bytesRead) break
            byteArrayOutputStream.write(buffer, 0, bytesRead)
        }
        return byteArrayOutputStream.toByteArray()
    }

    @JvmStatic
    fun isImageMimeType(type:String?): Boolean {
        if (type == null) return false
        return type.startsWith("image") && (type.contains("jpeg") || type.contains("png")) || type == "image/*"
    }

    @JvmStatic
    fun hasScheme(url: String?):Boolean {
        if (url == null) return false
        if (url.indexOf("://") != -1) return true
        return false
    }

    @JvmStatic
    @Throws(java.io.IOException::class)
    fun readAssetJson(path: String):JsonObject {
        val inputStream = AppContext.getContext().assets.open(path)
        // Reads the asset to its end.
        val content = readAllBytes(inputStream).toString(Charsets.UTF_8)
        val result = JsonUtils.parse(content)
        try {
            inputStream.close()
        } catch (e: IOException) {
            ErrorLog.log(e)
        }
        // jsonObject throws if the parsed root is not a JSON object.
        return result.jsonObject
    }

    @JvmStatic
    fun deleteRecursively(directory: File): Boolean {
        // Children are deleted first because a directory delete succeeds only when it is empty.
        // The result reflects only the final delete, and a missing directory returns false.
        if (directory.exists()) {
            val files = directory.listFiles()
            if (files != null) {
                val n = files.size
                for (i in 0 until n) {
                    if (files[i].isDirectory) {
                        deleteRecursively(files[i])
                    } else {
                        files[i].delete()
                    }
                }
            }
        }
        return directory.delete()
    }

    fun copyFile(file: File?, dst: File): File? {
        var inChannel: FileChannel? = null
        var outChannel: FileChannel? = null
        try {
            val dstFile = File(dst.path)
            try {
                // A null source makes file!! throw NullPointerException, which is not the
                // FileNotFoundException caught below and so reaches the caller.
                inChannel = FileInputStream(file!!).channel
                outChannel = FileOutputStream(dstFile).channel
            } catch (e: FileNotFoundException) {
                Log2.logException(e)
                return null
            }
            try {
                // Transfers from offset 0 for the source's full size. The finally block closes
                // both channels whether or not the transfer throws.
                inChannel!!.transferTo(0, inChannel.size(), outChannel)
            } finally {
                inChannel?.close()
                outChannel?.close()
            }
            return dstFile
        } catch (e: Exception) {
            throw e
        }
    }

    @JvmStatic
    fun copyFiles(srcDir: File, dstDir: File, relativePaths: Array<String>): Boolean {
        var isOk = true
        for (i in relativePaths.indices) {
            val file = File(srcDir.absolutePath, relativePaths[i])
            val dstFile = File(dstDir.absolutePath, relativePaths[i])
            // A missing source ends the whole batch at once and leaves earlier copies in place.
            if (!file.exists()) {
                return false
            }
            try {
                // error() throws IllegalStateException, which the catch below turns into isOk =
                // false.
                val parentFile = dstFile.parentFile ?: error("Required value was null.")
                if (!parentFile.exists()) {
                    val created = parentFile.mkdirs()
                    isOk = isOk && created
                    if (!created) {
                        // If the parent directory cannot be made, only this file is skipped and
                        // the loop continues.
                        continue
                    }
                }
                // A null return from copyFile means a failed open, so isOk becomes false.
                if (copyFile(file, dstFile) == null) {
                    isOk = false
                }
            } catch (e: Exception) {
                ErrorLog.log(e)
                isOk = false
            }
        }
        return isOk
    }

    @JvmStatic
    fun isImageUri(uri:Uri?): Boolean {
        if (uri == null) return false
        // Only the last path segment is checked, lower-cased, so .PNG counts but .jpeg does not.
        val lastPathSegment = uri.lastPathSegment ?: return false
        val name = lastPathSegment.lowercase()
        return name.endsWith(".png") || name.endsWith(".jpg")
    }

    @JvmStatic
    fun isImageUrl(url:String):Boolean {
        // This check is case-sensitive and looks at the end of the whole string, so a URL with a
        // query after .png returns false.
        return url.endsWith(".png") || url.endsWith(".jpg")
    }

    fun readFileText(file: File): String? {

        var text = ""
        try {
            val reader = BufferedReader(
                InputStreamReader(
                    FileInputStream(file),
                    Charsets.UTF_8))

            // The separator starts empty so no newline comes before the first line. A file holding
            // "a\nb\n" yields "a\nb", dropping the trailing newline.
            var separator = ""
            while (true) {
                val line = reader.readLine() ?: break
                // readLine() strips line endings, so the lines are joined with "\n" between them.
                text += separator + line
                separator = "\n"
            }
            reader.close()
        }
        catch (e:UnsupportedEncodingException) {
            ErrorLog.log(e)
            return null
        }
        catch (e:IOException) {
            ErrorLog.log(e)
            return null
        }
        catch (e:Exception) {
            ErrorLog.log(e)
            return null
        }

        return text
    }
}
