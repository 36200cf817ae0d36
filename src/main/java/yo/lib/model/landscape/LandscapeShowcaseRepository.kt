/*
 * Keeps one cached Showcase, backed by the showcase tables of OptionsDatabase, plus a map from
 * landscape id to landscape info built from its groups' server infos. retrieveShowcase loads the
 * showcase lazily, restoring each group's server info from JSON. saveAsync writes a new showcase
 * in a background task and swaps it in. requestUpdateTask hands out one shared
 * CheckShowcaseVersionTask until its finish callback clears it.
 */
package yo.lib.model.landscape

import android.text.TextUtils
import com.google.gson.Gson
import app.core.DebugLog
import app.core.task.ShowcaseTask
import rs.lib.core.ErrorLogger
import rs.lib.mp.file.RunnableTask
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import rs.lib.util.CoreUtils
import yo.lib.model.database.OptionsDatabase
import yo.lib.model.landscape.api.showcase.model.ServerShowcaseInfo
import yo.lib.model.landscape.api.showcase.model.ShowcaseGroupInfo
import yo.lib.model.landscape.api.showcase.model.ShowcaseLandscapeInfo
import yo.lib.model.landscape.cache.GroupEntity
import yo.lib.model.landscape.cache.Showcase
import yo.lib.model.landscape.cache.ShowcaseEntity

class LandscapeShowcaseRepository() {
    companion object {
        private const val LOG_TAG = "LandscapeShowcaseRepository"
        @JvmField
        var sIsEnabled = true
    }

    /**
     * Set on first load or by saveAsync; loadShowcase never overwrites a non-null value.
     */
    var showcase: Showcase? = null
        private set

    var updateTask: ShowcaseTask<Showcase>? = null
        private set
    /**
     * Clearing updateTask lets the next requestUpdateTask call create a fresh task.
     */
    private val onUpdateTaskFinished = object : Task2.FinishCallback {
        override fun onFinish(event: TaskEvent) {
            updateTask = null
        }
    }
    /**
     * Keyed by id.toString(); a later landscape with the same id replaces an earlier one.
     */
    private val myLandscapeMap: MutableMap<String, ShowcaseLandscapeInfo> = HashMap()
    private fun onSaveToDb(showcase: Showcase) {
        DebugLog.logDebugFormatIfEnabled(LOG_TAG, "onSaveToDb")
        val database = OptionsDatabase.geti()
        val dao = database.showcaseDao()
        // The delete and both inserts run in one transaction, so the old rows are replaced as a
        // unit.
        database.runInTransaction(Runnable {
            dao.deleteAll()
            dao.insertAll(showcase.entity)
            val groups = showcase.groups
            dao.insertAll(*groups.toTypedArray())
        })
    }

    private fun readShowcaseJson(showcase: Showcase) {
        val groups = showcase.groups
        val gson = Gson()
        try {
            // The showcase-level JSON covers all groups, so each group's info is looked up by
            // groupId; groups absent from the map get null.
            val info = gson.fromJson(showcase.entity.serverJson, ServerShowcaseInfo::class.java)
            val map = info.groupMap()
            for (i in groups.indices) {
                val entity = groups[i]
                entity.serverInfo = map[entity.groupId]
            }
            showcase.entity.versionTimestamp = info.versionTimestamp
            showcase.entity.groupCount = info.totalGroupCount
        } catch (e: Exception) {
            ErrorLogger.logException(e)
        }
    }

    private fun restoreServerGroupInfos(showcase: Showcase) {
        val hasServerJson = !TextUtils.isEmpty(showcase.entity.serverJson)
        DebugLog.logDebugFormat(LOG_TAG, "restoreServerGroupInfos: using server json %b", hasServerJson)
        // The showcase-level JSON takes precedence; otherwise each group's own serverJson is
        // parsed, and groups without one keep their current serverInfo.
        if (hasServerJson) {
            readShowcaseJson(showcase)
            return
        }
        val groups = showcase.groups
        val gson = Gson()
        var i = 0
        val size = groups.size
        while (i < size) {
            val entity = groups[i]
            if (!TextUtils.isEmpty(entity.serverJson)) {
                entity.serverInfo = gson.fromJson(entity.serverJson, ShowcaseGroupInfo::class.java)
            }
            i++
        }
    }

    @Synchronized
    private fun updateLandscapeMap(showcase: Showcase?) {
        // Cleared first, so a null showcase leaves the map empty.
        myLandscapeMap.clear()
        showcase ?: return
        val groups = showcase.groups
        var i = 0
        val size = groups.size
        while (i < size) {
            val serverInfo = showcase.groups[i].serverInfo
            CoreUtils.assertNotNull(serverInfo, "Server group info is null")
            // Groups without server info are skipped once the assertion has run.
            if (serverInfo == null) {
                i++
                continue
            }
            val landscapes = serverInfo.landscapes
            var j = 0
            val landscapesSize = landscapes.size
            while (j < landscapesSize) {
                val info = landscapes[j]
                val key = info.id.toString()
                myLandscapeMap.put(key, info)
                j++
            }
            i++
        }
        DebugLog.logDebugFormatIfEnabled(LOG_TAG, "updateLandscapeMap: size %d", myLandscapeMap.size)
    }

    fun getLandscapeInfo(id: String): ShowcaseLandscapeInfo? {
        return myLandscapeMap[id]
    }

    fun loadShowcase(): Showcase? {
        val currentTimeMillis = System.currentTimeMillis()
        val dao = OptionsDatabase.geti().showcaseDao()
        val showcaseWithGroups = dao.showcaseWithGroups
        // The database result is returned even when a cached showcase exists; in that case the
        // cache and map stay unchanged.
        if (showcaseWithGroups != null) {
            restoreServerGroupInfos(showcaseWithGroups)
        }
        if (showcase == null) {
            updateLandscapeMap(showcaseWithGroups)
            showcase = showcaseWithGroups
        }
        DebugLog.logDebugFormatIfEnabled(
            LOG_TAG, "loadShowcase: finished in %d ms",
            System.currentTimeMillis() - currentTimeMillis
        )
        return showcaseWithGroups
    }

    /**
     * creates task to be started later
     */
    fun requestUpdateTask(): ShowcaseTask<Showcase> {
        CoreUtils.clearPending()
        DebugLog.logDebug(LOG_TAG, "requestUpdateTask")
        val updateTask = this.updateTask
        // An existing task is returned as-is; check throws IllegalStateException if that task is
        // not running.
        if (updateTask != null) {
            check(updateTask.isRunning) { "UpdateTask is running unexpectedly" }
            return updateTask
        }
        // The task is not started here; the caller starts it, and its finish callback resets
        // updateTask.
        val task = CheckShowcaseVersionTask(this)
        this.updateTask = task
        task.onFinishCallback = onUpdateTaskFinished
        return task
    }

    /**
     * Blocking call on first use: loads the showcase from the database.
     */
    @Synchronized
    fun retrieveShowcase(): Showcase? {
        if (showcase != null) return showcase
        showcase = loadShowcase()
        return showcase
    }

    fun saveAsync(aShowcase: Showcase) {
        CoreUtils.clearPending()
        DebugLog.logDebugFormat(LOG_TAG, "saveAsync: %s", aShowcase)
        // With an empty cache the new showcase is visible immediately; otherwise the old one stays
        // until the database write finishes.
        val isCacheEmpty = showcase == null
        if (isCacheEmpty) {
            showcase = aShowcase
            updateLandscapeMap(aShowcase)
        }
        object : RunnableTask<Any>() {
            override fun doRun() {
                onSaveToDb(aShowcase)
                // The landscape map is rebuilt together with the swapped showcase.
                if (!isCacheEmpty) {
                    // Same monitor as the synchronized retrieveShowcase, so the swap cannot
                    // interleave with a lazy load.
                    synchronized(this@LandscapeShowcaseRepository) {
                        showcase = aShowcase
                        updateLandscapeMap(aShowcase)
                    }
                }
            }
        }.start()
    }

    fun update(entity: ShowcaseEntity?) {
        DebugLog.logDebugFormat(LOG_TAG, "update: %s", entity)
        // Writes synchronously on the calling thread, which must not be a worker thread.
        CoreUtils.assertNotWorkerThread()
        OptionsDatabase.geti().showcaseDao().update(entity)
    }

    fun update(entity: GroupEntity?) {
        DebugLog.logDebugFormat(LOG_TAG, "update: %s", entity)
        CoreUtils.assertNotWorkerThread()
        OptionsDatabase.geti().showcaseDao().update(entity)
    }
}
