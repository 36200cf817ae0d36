/*
 * Keeps an in-memory map of location entities, one per location id, mirrored from the
 * LocationInfoCollection, and writes changes to the options database on background tasks. Entities
 * enter through putEntity, either directly or from collection add events once
 * observeLocationInfoCollection has run. putEntity attaches one change listener per id to the
 * entity's info, and each put or info change marks the entity savePending and invalidates a
 * Notifier whose runnable calls save. save runs at most one SaveTask at a time; a request made
 * during a save sets a flag so the finish listener starts one more pass.
 */
package yo.lib.model.location.database;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kotlinx.serialization.json.JsonElementKt;
import kotlinx.serialization.json.JsonObject;

import app.core.DebugLog;
import app.eventloop.Notifier;
import app.core.SystemContext;

import org.json.JSONException;

import rs.lib.core.ErrorLogger;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.file.RunnableTask;
import rs.lib.mp.json.JsonUtils;
import rs.lib.mp.task.Task2;
import rs.lib.util.CoreUtils;

import yo.lib.model.database.OptionsDatabase;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationUtil;
import yo.lib.model.location.ServerLocationInfo;

public class LocationRepository {
    private static final String LOG_TAG = "LocationRepository";
    /**
     * Default location as JSON. readLocationInfosFromDb parses it and puts it into the collection
     * when no stored row has the id "gn:2640729", so the server id inside must match that literal.
     */
    public static final String OXFORD_LOCATION_INFO_NODE_STRING = "" +
            "        {\n" +
            "            \"landscape\": \"com.yowindow.village\",\n" +
            "\t\t    \"server\": {\n" +
            "                \"id\": \"gn:2640729\",\n" +
            "                \"name\": \"Oxford\",\n" +
            "                \"path\": \"2635167/6269131/2640729\",\n" +
            "                \"latitude\": \"51.75\",\n" +
            "                \"longitude\": \"-1.26\",\n" +
            "                \"e_time_zone\": \"01:00\",\n" +
            "                \"season_map\": \"02.15:naked/04.01:spring/06.01:summer/09.15:autumn/11.01:naked/12.15:winter\",\n" +
            "                \"icao\": \"EGTK\",\n" +
            "                \"e_digest\": \"c2f98733a6e2bbcce98286a1694b0d47_01:00\"\n" +
            "            }\n" +
            "        }";
    /**
     * Keyed by locationId. Invariant: it has the same key set as myInfoListeners, which putEntity
     * asserts by comparing sizes.
     */
    private Map<String, LocationEntity> myEntityMap = new ConcurrentHashMap<>();
    /**
     * The onChange listener added to each entity's info, kept so it can be detached when the info
     * object is replaced or the entity removed.
     */
    private Map<String, Listener> myInfoListeners = new HashMap<>();
    /**
     * Non-null while a save is in flight; save and onSaveTaskFinish use it to allow only one
     * SaveTask at a time.
     */
    private Task2 myRunningSaveTask;
    /**
     * Set when save is requested while a task runs; the finish listener then starts one more pass.
     */
    private boolean myIsSavePending;
    private boolean myObservingInfoCollection;
    private final Runnable onValidate = () -> save();
    private boolean myIsMainThreadProtectionEnabled = true;

    private boolean myIsStoringToDbEnabled = true;

    /**
     * Action that runs onValidate
     */
    private final Notifier myValidateAction = new Notifier(onValidate, "LocationRepository.validate");

    /**
     * When false, puts and info changes still update the map and listeners but mark nothing
     * pending and trigger no save.
     */
    public void setStoringToDbEnabled(boolean b) {
        this.myIsStoringToDbEnabled = b;
    }

    /**
     * Writes the entities handed in with insertAll. The list is the snapshot from
     * getEntitiesForSaving, so entities marked after it was taken wait for a later pass.
     */
    private class SaveTask extends RunnableTask {
        private final List<LocationEntity> myEntities;

        public SaveTask(List<LocationEntity> entities) {
            this.myEntities = entities;
        }

        @Override
        protected void doRun() {
            DebugLog.logDebug(LOG_TAG, "SaveTask() start");
            DebugLog.logDebugFormat(LOG_TAG, "SaveTask() performSave: entities %d", this.myEntities.size());
            LocationEntity[] array = new LocationEntity[this.myEntities.size()];
            this.myEntities.toArray(array);
            OptionsDatabase.geti().locationDao().insertAll(array);
            DebugLog.logDebug(LOG_TAG, "SaveTask() finish");
        }
    }

    /**
     * Reuses the mapped entity only if it already holds this same info object (reference
     * comparison); otherwise builds a fresh entity. Example: id X maps to info A and the
     * collection adds B with id X, so a new entity is put and putEntity moves the listener from A
     * to B.
     */
    private void onLocationInfoAdded(LocationInfo info) {
        LocationEntity entity = myEntityMap.get(info.getId());
        if (entity == null || entity.locationInfo != info) {
            entity = new LocationEntity();
            entity.locationId = info.getId();
        }
        entity.locationInfo = info;
        putEntity(entity);
    }

    /**
     * Called from the per-id listener that putEntity installs, so an entity must exist for the id;
     * if not, it throws IllegalStateException.
     */
    private void onLocationInfoChanged(LocationInfo info) {
        if (myIsMainThreadProtectionEnabled && !SystemContext.getInstance().isMainThread()) throw new RuntimeException("Not main thread");
        DebugLog.logDebugFormat(LOG_TAG, "onLocationInfoChanged: %s", info.getId());
        LocationEntity entity = myEntityMap.get(info.getId());
        if (entity == null) throw new IllegalStateException("Entity NOT present for " + info.getId());
        entity.locationInfo = info;
        putEntity(entity);

        if (!myIsStoringToDbEnabled) return;

        entity.savePending = true;
        myValidateAction.invalidate();
    }

    private void onLocationInfoRemoved(LocationInfo info) {
        LocationEntity entity = myEntityMap.get(info.getId());
        DebugLog.logDebugFormat(LOG_TAG, "onLocationInfoRemoved: %s has entity %b", info.getId(), entity != null);
    }

    /**
     * Removes the map entry and its listener together so both maps keep equal sizes, and detaches
     * the listener from the entity's current info.
     */
    private void removeEntity(LocationEntity entity) {
        DebugLog.logDebugFormat(LOG_TAG, "removeEntity: %s", entity.locationId);
        myEntityMap.remove(entity.locationId);
        Listener listener = myInfoListeners.remove(entity.locationId);
        if (listener != null) entity.locationInfo.onChange.remove(listener);
    }

    /**
     * The main-thread assertion runs only while protection is enabled.
     */
    public LocationEntity getEntity(String locationId) {
        if (myIsMainThreadProtectionEnabled) {
            SystemContext.getInstance().mainThreadDispatcher.assertThread();
        }
        return myEntityMap.get(locationId);
    }

    public void putEntity(LocationEntity entity) {
        if (myIsMainThreadProtectionEnabled && !SystemContext.getInstance().isMainThread()) throw new RuntimeException("Not main thread");
        // True for an id not yet mapped; such an entity gets a new listener.
        boolean needsListener = !myEntityMap.containsKey(entity.locationId);

        // True when the mapped entity holds a different info instance than the incoming one,
        // compared by reference.
        boolean infoChanged = !needsListener && myEntityMap.get(entity.locationId).locationInfo != entity.locationInfo;

        if (infoChanged) {
            // Detach from the old info first so its later changes no longer reach this repository.
            Listener listener = myInfoListeners.remove(entity.locationId);
            myEntityMap.get(entity.locationId).locationInfo.onChange.remove(listener);
        }

        if (needsListener || infoChanged) {
            // The lambda reads entity.locationInfo when the event fires, from the entity captured
            // here.
            Listener listener = (Listener<Event>) event -> onLocationInfoChanged(entity.locationInfo);
            myInfoListeners.put(entity.locationId, listener);
            entity.locationInfo.onChange.add(listener);
        }
        myEntityMap.put(entity.locationId, entity);
        CoreUtils.assertEquals(myInfoListeners.size(), myEntityMap.size());
        if (!myIsStoringToDbEnabled) return;
        entity.savePending = true;
        myValidateAction.invalidate();
    }

    public void setMainThreadProtectionEnabled(boolean value) {
        myIsMainThreadProtectionEnabled = value;
    }

    /**
     * Ids with no mapped entity are skipped; if none match, it returns without touching the
     * database. Entries leave memory at once, before the delete task runs.
     */
    public void removeEntities(List<String> ids) {
        if (myIsMainThreadProtectionEnabled && !SystemContext.getInstance().isMainThread()) throw new RuntimeException("Not main thread");
        List<LocationEntity> entities = new ArrayList<>(ids.size());
        for (int i = 0; i < ids.size(); i++) {
            LocationEntity entity = myEntityMap.get(ids.get(i));
            if (entity != null) entities.add(entity);
        }
        if (entities.isEmpty()) return;
        DebugLog.logDebugFormat(LOG_TAG, "removeEntities: %d", entities.size());
        for (int i = 0; i < entities.size(); i++) {
            removeEntity(entities.get(i));
        }
        // The posting branch is reachable only with main-thread protection disabled, since the
        // check above throws otherwise.
        if (SystemContext.getInstance().isMainThread()) {
            deleteEntitiesAsync(entities);
        } else {
            SystemContext.getInstance().getHandler().post(() -> deleteEntitiesAsync(entities));
        }
    }


    /**
     * Starts a task that deletes the given rows; nothing here waits for it or tracks its
     * completion.
     */
    private void deleteEntitiesAsync(List<LocationEntity> entities) {
        new RunnableTask() {
            @Override
            protected void doRun() {
                DebugLog.logDebugFormat(LOG_TAG, "DeleteTask: run count %d", entities.size());
                LocationEntity[] array = new LocationEntity[entities.size()];
                entities.toArray(array);
                OptionsDatabase.geti().locationDao().delete(array);
                DebugLog.logDebug(LOG_TAG, "DeleteTask: finished");
            }
        }.start();
    }

    /**
     * Read persisted LocationInfos from the database into the LocationInfoCollection.
     */
    public void readFromDatabase() {
        DebugLog.logDebug(LOG_TAG, "readFromDatabase");
        CoreUtils.assertNotWorkerThread();
        try {
            readLocationInfosFromDb(OptionsDatabase.geti().locationDao());
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Rows are first collected by id, so a later row with a repeated id replaces an earlier one.
     */
    private void readLocationInfosFromDb(LocationDao locationDao) throws JSONException {
        List<LocationEntity> entities = locationDao.getAll();
        Map<String, LocationInfo> byId = new HashMap<>();
        for (int i = 0, n = entities.size(); i < n; i++) {
            LocationEntity entity = entities.get(i);
            byId.put(entity.locationId, entity.locationInfo);
        }
        for (Map.Entry<String, LocationInfo> entry : byId.entrySet()) {
            String id = entry.getKey();
            LocationInfo info = entry.getValue();
            // Rows whose info has no id are logged and skipped, not put into the collection.
            if (info.getId() == null) {
                ErrorLogger.setValue("locationId", id);
                ErrorLogger.setValue("info.toString()", info.toString());
                ErrorLogger.logException(new IllegalStateException("info.id is null"));
                continue;
            }
            ServerLocationInfo service = info.getServerInfo();
            // A district needs its city in the collection first. The city is looked up in the
            // collection, then among the loaded rows. Example: district D names city C, which is
            // not in the collection but has a row, so C is put now and D after it; when the loop
            // later reaches C, getOrNull finds it and does not put it again.
            if (service.isDistrict()) {
                String cityId = LocationUtil.normalizeIdOrNull(service.getCityId());
                LocationInfo cityInfo = LocationInfoCollection.geti().getOrNull(cityId);
                if (cityInfo == null) {
                    cityInfo = byId.get(cityId);
                    if (cityInfo == null) {
                        ErrorLogger.setValue("id", id);
                        ErrorLogger.setValue("cityId", cityId);
                        ErrorLogger.logException(new IllegalStateException("cityInfo missing"));
                        // Only this entry is skipped; the remaining rows and the Oxford default
                        // check still run.
                        continue;
                    }
                    LocationInfoCollection.geti().put(cityInfo);
                }
            }
            // An id already in the collection keeps its existing object; the loaded info is then
            // not put.
            LocationInfo ourInfo = LocationInfoCollection.geti().getOrNull(id);
            if (ourInfo == null) LocationInfoCollection.geti().put(info);
            // The thread controller is set on the loaded info even when it was not put.
            info.setThreadController(SystemContext.getInstance().mainThreadDispatcher);
        }
        // Ensure the default Oxford location is present
        if (!byId.containsKey("gn:2640729")) {
            JsonObject tmp = JsonElementKt.getJsonObject(JsonUtils.parse(OXFORD_LOCATION_INFO_NODE_STRING));
            LocationInfo info = new LocationInfo(null);
            info.setThreadController(SystemContext.getInstance().mainThreadDispatcher);
            boolean ok = info.readJson(tmp);
            // A parse that reports failure stops loading with an exception, since the default
            // location is required.
            if (!ok) throw new RuntimeException("oxford data are broken");
            LocationInfoCollection.geti().put(info);
        }
    }

    /**
     * True only when the location table has no rows.
     */
    public static final boolean migrationFromOptionsNeeded() {
        return OptionsDatabase.geti().locationDao().getCount() == 0;
    }

    /**
     * Start observing LocationInfoCollection for added and removed LocationInfos.
     */
    public void observeLocationInfoCollection() {
        // A second call throws; the listeners added here are never removed.
        if (myObservingInfoCollection) throw new IllegalStateException("Already observing");

        LocationInfoCollection.geti().onInfoAdded.add(info -> {
            onLocationInfoAdded(info);
        });

        LocationInfoCollection.geti().onInfoRemoved.add(info -> {
            onLocationInfoRemoved(info);
        });

        myObservingInfoCollection = true;
    }

    /**
     * Runs through the validate notifier.
     */
    private void save() {
        DebugLog.logDebug(LOG_TAG, "save()");
        CoreUtils.assertTrue(myIsStoringToDbEnabled, "Storing disabled!");
        if (!myIsStoringToDbEnabled) return;

        (SystemContext.getInstance().mainThreadDispatcher).assertThread();
        // A running task means its snapshot was already taken, so the request is only remembered
        // and handled in onSaveTaskFinish.
        if (myRunningSaveTask != null) {
            DebugLog.logDebug(LOG_TAG, "save: Attemt to save while saving");
            myIsSavePending = true;
            return;
        }

        DebugLog.logDebug(LOG_TAG, "saving...");

        // Taking the snapshot clears each entity's savePending flag.
        myRunningSaveTask = new SaveTask(getEntitiesForSaving());
        myRunningSaveTask.setName("myRunningSaveTask");
        myRunningSaveTask.onFinishSignal.add(onSaveTaskFinish);

        try {
            myRunningSaveTask.start();
        } catch (OutOfMemoryError ex) {
        }
    }

    /**
     * Detaches itself from the finished task. If a save was requested meanwhile, it starts a new
     * task with entities marked since the last snapshot; otherwise it clears myRunningSaveTask so
     * the next save starts at once.
     */
    private Listener onSaveTaskFinish = new Listener<Event>() {
        @Override
        public void onEvent(Event e) {
            DebugLog.logDebug(LOG_TAG, "onSaveTaskFinish()");

            // Elapsed time is measured from the task's own start time, for the log only.
            long time = System.currentTimeMillis() - myRunningSaveTask.getStartMs();
            DebugLog.logDebug(LOG_TAG, "onEvent: save complete, time=" + time + " ms");

            myRunningSaveTask.onFinishSignal.remove(onSaveTaskFinish);
            if (myIsSavePending) {
                myIsSavePending = false;
                DebugLog.logDebug(LOG_TAG, "restarting save task ...");
                myRunningSaveTask = new SaveTask(getEntitiesForSaving());
                myRunningSaveTask.setName("myRunningSaveTask");
                myRunningSaveTask.onFinishSignal.add(onSaveTaskFinish);
                try {
                    myRunningSaveTask.start();
                } catch (OutOfMemoryError ex) {
                    DebugLog.analyticsAssert2("LocationRepository, myRunningSaveTask.start(), OutOfMemory");
                }
            } else {
                myRunningSaveTask = null;
                DebugLog.logDebug(LOG_TAG, "save finished");
            }
        }
    };

    /**
     * Collect the entities with savePending set, clear their flag and return them.
     */
    private List<LocationEntity> getEntitiesForSaving() {
        CoreUtils.clearPending();
        Map<String, LocationEntity> map = myEntityMap;
        List<LocationEntity> list = new ArrayList<>();
        for (String key : map.keySet()) {
            LocationEntity entity = map.get(key);
            // Only flagged entities are taken, and the flag is cleared here, so a mark set while
            // the write runs is picked up by the next pass.
            if (!entity.savePending) continue;
            list.add(entity);
            entity.savePending = false;
        }
        return list;
    }

    /**
     * Store all LocationInfos currently present in the LocationInfoCollection to the database.
     */
    public void storeLocationInfosToDb() {
        // Builds fresh entities from the collection without touching myEntityMap or any pending
        // flag, and writes them with insertAll on the calling thread.
        CoreUtils.assertNotWorkerThread();
        DebugLog.logDebug(LOG_TAG, "storeLocationInfosToDb");
        Map<String, LocationInfo> infos = LocationInfoCollection.geti().getMap();
        List<LocationEntity> entities = new ArrayList<>(infos.size());
        for (String key : infos.keySet()) {
            // The entity gets the normalized id, while the info is still fetched by the raw key.
            String locationId = LocationUtil.normalizeIdOrNull(key);
            DebugLog.logDebugFormat(LOG_TAG, "storeLocationInfosToDb: storing %s", locationId);
            LocationEntity entity = new LocationEntity();
            entity.locationId = locationId;
            entity.locationInfo = LocationInfoCollection.geti().getOrNull(key);
            entities.add(entity);
        }
        LocationEntity[] array = new LocationEntity[entities.size()];
        entities.toArray(array);
        OptionsDatabase.geti().locationDao().insertAll(array);
    }

}
