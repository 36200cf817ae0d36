/*
 * Downloads a URL as text through a UrlTask, parses it as JSON and ends this task with the parsed
 * value or an error. doStart and doRetry both call load, which creates and starts the download and
 * attaches the progress and finish listeners. Progress is mirrored as this task's progress. The
 * finish listener either passes the download's error on or hands the text to textReady, which
 * stores json, checks object responses for a server-side error and calls doJsonComplete. doFinish
 * detaches the listeners and drops the download.
 */
package rs.lib.mp.json

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.core.Debug2
import rs.lib.core.ErrorLogger
import rs.lib.mp.Mp
import rs.lib.core.RsError
import rs.lib.mp.event.Event
import rs.lib.mp.event.Listener
import rs.lib.mp.locale.LocaleManager
import rs.lib.mp.net.HttpTaskFactory
import rs.lib.mp.net.UrlTask
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent

open class JsonDownloadTask(val url: String) : Task2() {
    /**
     * Copied to the download's own manual flag when the task starts; a retry passes its quick
     * argument instead.
     */
    var manual = false
    /**
     * Parsed JSON, null until the downloaded text is parsed.
     */
    var json: JsonElement? = null
    /**
     * The running download, set by load and cleared by doFinish or doRetry.
     */
    protected var textDownloadTask: UrlTask? = null

    private var myDebugText: String? = null

    init {
        name = "JsonDownloadTask, url=$url"
    }

    override fun doCancel() {
        // Cancels the download if one exists; otherwise it only logs the missing download as an
        // error.
        textDownloadTask?.cancel() ?: run {
            ErrorLogger.ErrorLog.log(IllegalStateException("myLoader is null"))
        }
    }

    override fun doFinish(e: TaskEvent) {
        val d = textDownloadTask
        if (d != null) {
            // Detaching the listeners keeps a late progress or finish event from the old download
            // from reaching this task.
            removeListeners(d)
            textDownloadTask = null
        }
    }

    /**
     * Called only after parsing succeeded and no server-side error was found; the default marks
     * the task done.
     */
    protected open fun doJsonComplete() {
        done()
    }

    override fun doRetry(quick: Boolean) {
        // Clearing the reference first makes load create and start a new download rather than
        // reattach to the old one.
        textDownloadTask = null
        load(quick)
    }

    override fun doStart() {
        load(manual)
    }

    private fun addListeners(d: UrlTask) {
        d.onProgressSignal.add2(onDownloadProgress)
        d.onFinishSignal.add2(onDownloadFinish)
    }

    /**
     * Some responses are of JsonObject type.
     * Some of them contain an error, either as "result": "failure"
     * or as an "error" object with its text under "$t".
     *
     * @return - first error found.
     */
    private fun findServerSideError(jsonObject: JsonObject?): RsError? {
        if (jsonObject == null) {
            throw RuntimeException("json is null, url=$url")
        }
        // A "result" of "failure" is checked before the "error" object, so a response with both
        // yields the failure error, whose details are the whole response serialized back to JSON.
        val res = JsonUtils.getString(jsonObject, "result")
        if (res != null) {
            if (res == "failure") {
                val message = LocaleManager.getString("Update error")

                val error = RsError("error", message)
                error.details = JsonUtils.toJsonString(jsonObject)
                return error
            }
        }

        val e = JsonUtils.getObject(jsonObject, "error")
        if (e != null) {
            // The server's text under "$t" becomes the details, while the title is the localized
            // "Update error".
            val message = JsonUtils.getString(e, "\$t")
            val title = LocaleManager.getString("Update error")
            val error = RsError("error", title)
            error.details = message
            return error
        }
        return null
    }

    private fun load(manual: Boolean) {
        Mp.getStage().update()
        // An existing download only gets its listeners attached again and is not restarted;
        // otherwise a new one is created, given this task's name and construction stack, started
        // and then stored.
        val d = textDownloadTask
        if (d != null) {
            addListeners(d)
        } else {
            val d = HttpTaskFactory.create(url)
            d.manual = manual
            d.name = "JsonDownloadTask.name=$name"
            d.constructionStack = constructionStack
            addListeners(d)
            d.start()
            textDownloadTask = d
        }
    }

    private fun removeListeners(d: UrlTask) {
        d.onProgressSignal.remove2(onDownloadProgress)
        d.onFinishSignal.remove2(onDownloadFinish)
    }

    private fun textReady(text: String) {
        if (Debug2.DEBUG) {
            myDebugText = text
        }

        var e: JsonElement
        try {
            // A parse failure ends the task with a "loadError" and leaves json unchanged.
            e = JsonUtils.parse(text)
        } catch (e: IllegalArgumentException) {
            errorFinish(RsError("loadError", LocaleManager.getString("Error"), e.message))
            return
        }

        // json is set before the server-error check, so it stays readable after an error response.
        json = e
        // Arrays and primitive values skip the server-error check and complete directly.
        if (e is JsonObject) {
            val error = findServerSideError(e)
            if (error != null) {
                errorFinish(error)
                return
            }
        }
        doJsonComplete()
    }

    private val onDownloadProgress = Listener<Event> { e ->
        val event = e as TaskEvent
        // The download's unit counts are passed through unchanged.
        progress(event.units, event.totalUnits)
    }

    private val onDownloadFinish = Listener<Event> { e ->
        if (isCancelled) return@Listener
        val error = (e as TaskEvent).task.error
        if (error != null) {
            errorFinish(error)
        } else {
            // Success needs both the download and its text; if either is missing, checkNotNull
            // throws IllegalStateException.
            textReady(checkNotNull(checkNotNull(textDownloadTask).text))
        }
    }

    /**
     * Returns the last downloaded text, which is kept only when Debug2.DEBUG is on; otherwise
     * null.
     */
    fun debugGetData() = myDebugText
}
