/*
 * Writes text to a file on a background executor using a write-then-rename sequence, then reports
 * the outcome through the task's thread controller. doStart hands a SaveRunnable to the executor.
 * The runnable writes path.newFile, moves any existing file to path.oldFile, renames the new file
 * into place and deletes the backup. Reported results go through saveFinish, which posts
 * onSaveFinish, so errorFinish or done is called from that posted runnable.
 */
package rs.lib.mp.file

import rs.lib.core.Log2
import rs.lib.core.RsError
import rs.lib.mp.RsRunnable
import rs.lib.mp.locale.LocaleManager
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * Saves text to local file.
 */
class TextFileSaveTask(path:String, text:String): TextTask(path, text) {

    private val executor = TaskExecutor.getInstance().executor

    private fun onSaveFinish(e:RsError?) {
        if (e != null) {
            errorFinish(e)
        }
        else {
            done()
        }
    }


    // Passes the result to onSaveFinish() through the thread controller
    private fun saveFinish(e:RsError?) {
        threadController.post(object: RsRunnable {
            override fun run() {
                onSaveFinish(e)
            }
        })
    }


    override fun doStart() {
        executor.execute(SaveRunnable(path, text))
    }

    private inner class SaveRunnable(private val path:String, private val text:String): Runnable {
        override fun run() {
            var outputStream: FileOutputStream? = null
            var error:RsError? = null
            try {
                // Writing to a side file first leaves the current file at path untouched until the
                // new content is fully written.
                val file = File(path + ".newFile")
                if (file.exists()) {
                    file.delete()
                }
                outputStream = FileOutputStream(file)
                // toByteArray() with no charset encodes as UTF-8.
                outputStream.write(text.toByteArray())
                outputStream.flush()
                outputStream.close()
                val existingFile = File(path)
                var createBackupFile: File? = null
                if (existingFile.exists()) {
                    createBackupFile = File(path + ".oldFile")
                    // A leftover backup from an earlier save is removed first so that the current
                    // file can take that name.
                    if (createBackupFile.exists() && !createBackupFile.delete()) {
                        saveFinish(RsError("error", "Problem removing old backup file " + createBackupFile.absolutePath))
                        return
                    }
                    if (!existingFile.renameTo(createBackupFile)) {
                        saveFinish(RsError("error", "Problem creating backup file " + createBackupFile.absolutePath))
                        return
                    }
                }
                if (!file.renameTo(File(path))) {
                    // If the new file cannot be put in place, the backup is moved back to path so
                    // the old content survives. If that also fails, a RuntimeException is thrown,
                    // which the IOException catch does not handle.
                    if (createBackupFile != null && !createBackupFile.renameTo(File(path))) {
                        throw RuntimeException("Problem restoring from old file " + createBackupFile.absolutePath)
                    }
                    saveFinish(RsError("error", "Problem renaming new file " + file.absolutePath))
                    return
                }
                if (createBackupFile != null) {
                    // The backup is deleted only after the new file is in place.
                    createBackupFile.delete()
                }
            }
            catch (e: IOException) {
                error = RsError("error", LocaleManager.getString("Error"), e.message)
                Log2.error("Failed saving dom, path: $path, e...\n$e")
            }
            finally {
                // Closes the stream here if write or flush threw before the explicit close above.
                if (outputStream != null) {
                    try {
                        outputStream.close()
                    } catch (ignore: IOException) {
                    }
                }
            }
            // This is reached on success with error null, or after an IOException with the RsError
            // built above. The early returns have already called saveFinish themselves.
            saveFinish(error)
        }
    }

}
