/*
 * Keeps the database table of landscape entities in step with the shared LandscapeInfoCollection.
 * readFromDatabase fills the collection with catalog landscapes, then applies each stored entity,
 * creating bare LandscapeInfo objects for ids not yet present, and remembers each entity by
 * landscape id. After observeInfoCollection subscribes, each change whose deltas for an id include
 * an all flag rewrites that id's entity from its LandscapeInfo and stores the batch in a
 * RunnableTask. removeLandscape deletes only entities held in that map.
 */
package yo.lib.model.landscape;

import android.annotation.SuppressLint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.core.DebugLog;
import app.core.SystemContext;

import app.events.ValueEvent;

import app.landscape.catalog.LandscapeCatalog;

import rs.lib.core.Debug2;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.file.RunnableTask;
import rs.lib.util.CoreUtils;

import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.lib.gl.stage.landscape.LandscapeInfoCollectionDelta;
import yo.lib.gl.stage.landscape.LandscapeInfoDelta;
import yo.lib.model.database.OptionsDatabase;
import yo.lib.model.landscape.cache.LandscapeDao;
import yo.lib.model.landscape.cache.LandscapeInfoEntity;

public class LandscapeRepository {
    private static final String LOG_TAG = "LandscapeRepository";

    /**
     * Same value as NativeLandscapeIds.ID_LANDSCAPE_VILLAGE.
     */
    public static final String DEFAULT_LANDSCAPE_ID = "com.yowindow.village";

    /**
     * Entities by landscape id, filled from the database and by updateEntity; each id keeps one
     * entity object across updates, and removeLandscape can delete only ids found here.
     */
    private HashMap<String, LandscapeInfoEntity> myEntityMap = new HashMap<>();

    public void observeInfoCollection() {
        LandscapeInfoCollection.geti().onChange.add(onLandscapeCollectionChange);
    }

    /**
     * Catalog entries for which createInfo returns null are skipped.
     */
    private void addNativeLandscapes() {
        LandscapeCatalog.CatalogEntry[] nativeIdList = LandscapeCatalog.entries;
        for (int i = 0; i < nativeIdList.length; i++) {
            LandscapeInfo info = LandscapeCatalog.createInfo("landscape", nativeIdList[i]);
            if (info == null) continue;
            LandscapeInfoCollection.geti().put(info);
        }
    }

    /**
     * Catalog landscapes are added first, so stored fields then override their values; the
     * database query runs on the calling thread, which the lint suppression permits.
     */
    @SuppressLint("WrongThread")
    public void readFromDatabase() {
        addNativeLandscapes();

        long time = System.currentTimeMillis();
        OptionsDatabase database = OptionsDatabase.geti();
        LandscapeDao dao = database.landscapeDao();
        List<LandscapeInfoEntity> entityList = dao.getAll();

        LandscapeInfoCollection infoCollection = LandscapeInfoCollection.geti();
        for (int i = 0; i < entityList.size(); i++) {
            LandscapeInfoEntity entity = entityList.get(i);
            myEntityMap.put(entity.landscapeId, entity);
            LandscapeInfo landscapeInfo = infoCollection.get(entity.landscapeId);
            if (landscapeInfo == null) {
                landscapeInfo = new LandscapeInfo(entity.landscapeId, SystemContext.getInstance().mainThreadDispatcher);
                infoCollection.put(landscapeInfo);
            }
            readInfo(landscapeInfo, entity);
        }
        DebugLog.logDebugFormat(LOG_TAG, "readFromDatabase: %d records in %d ms", entityList.size(), (System.currentTimeMillis() - time));
    }

    /**
     * Field-for-field inverse of updateEntity; orientation key 2 takes landscapeOrientationInfo
     * and key 1 portraitOrientationInfo, the same pairing updateEntity reads back, so both places
     * must change together.
     */
    private void readInfo(LandscapeInfo info, LandscapeInfoEntity entity) {
        info.setNew(entity.isNew);
        info.setNotified(entity.isNotified);
        info.setLikeStatus(entity.likeStatus);
        info.setRedownloadPending(entity.isReloadPending);
        info.setTimestamp(entity.timestamp);
        info.setTrialTimestamp(entity.trialTimestamp);
        info.setOrientationInfo(2, entity.landscapeOrientationInfo);
        info.setOrientationInfo(1, entity.portraitOrientationInfo);
        info.setFilesExpirationGmt(entity.filesExpirationGmt);
        info.setTrialDaysCounter(entity.trialDaysCounter);

        info.setServerLandscapeInfo(entity.serverInfo);
    }

    /**
     * Only ids with at least one delta whose all flag is set are stored; ids with only other
     * deltas are ignored, and the inner loop stops at the first such delta for an id.
     */
    private final Listener onLandscapeCollectionChange =(Listener<Event>) ev -> {
        LandscapeInfoCollectionDelta delta = (LandscapeInfoCollectionDelta) ((ValueEvent) ev).value;
        Map<String, ArrayList<LandscapeInfoDelta>> map = delta.map;

        HashSet<String> changed = new HashSet<>();
        for (String key : map.keySet()) {
            ArrayList<LandscapeInfoDelta> list = map.get(key);
            for (int i = 0; i < list.size(); i++) {
                LandscapeInfoDelta infoDelta = list.get(i);
                if (infoDelta.all) {
                    changed.add(key);
                    break;
                }
            }
        }
        if (changed.isEmpty()) return;

        handleLandscapeChange(changed);
    };

    /**
     * Entities are built on the calling thread from current LandscapeInfo state; only the database
     * insert runs in the started task, which works on the list captured here.
     */
    private void handleLandscapeChange(Set<String> ids) {
        DebugLog.logDebugFormat(LOG_TAG, "handleLandscapeChange: count=%d", ids.size());
        List<LandscapeInfoEntity> entityList = new ArrayList<>();

        // creating LandscapeInfoEntity for updates
        Iterator<String> it = ids.iterator();
        while(it.hasNext()) {
            String id = it.next();
            LandscapeInfoEntity entity = updateEntity(id);
            if (entity == null) continue;
            DebugLog.logDebugFormatIfEnabled(LOG_TAG, "handleLandscapeChange: updating %s", id);
            entityList.add(entity);
        }

        // storing
        new RunnableTask() {

            @Override
            protected void doRun() {
                LandscapeDao dao = OptionsDatabase.geti().landscapeDao();
                LandscapeInfoEntity[] array = new LandscapeInfoEntity[entityList.size()];
                entityList.toArray(array);
                DebugLog.logDebugFormat(LOG_TAG, "storing %d entities", array.length);
                dao.insertAll(array);
                DebugLog.logDebug(LOG_TAG, "storing finished");
            }

        }.start();
    }

    /**
     * Returns null when the collection has no info for the id, and the caller then skips it.
     * Otherwise reuses or creates the cached entity and overwrites every stored field; the
     * orientation fields hold copy() results rather than the live objects.
     */
    private LandscapeInfoEntity updateEntity(String id) {
        LandscapeInfoCollection infoCollection = LandscapeInfoCollection.geti();
        LandscapeInfo info = infoCollection.get(id);
        CoreUtils.assertNotNull(info, "landscapeInfo null");
        if (info == null) return null;
        LandscapeInfoEntity entity = myEntityMap.get(id);
        if (entity == null) {
            if (Debug2.isLogEnabled) {
                DebugLog.logDebugFormat(LOG_TAG, "updateEntity: creating entity %s", id);
            }
            entity = new LandscapeInfoEntity();
            myEntityMap.put(id, entity);
        }

        entity.landscapeId = info.getId();
        entity.isNew = info.isNew();
        entity.isNotified = info.isNotified();
        entity.likeStatus = info.getLikeStatus();
        entity.isReloadPending = info.isRedownloadPending();
        entity.timestamp = info.getTimestamp();
        entity.trialTimestamp = info.getTrialTimestamp();
        entity.landscapeOrientationInfo = info.getOrientationInfo(2).copy();
        entity.portraitOrientationInfo = info.getOrientationInfo(1).copy();
        entity.filesExpirationGmt = info.getFilesExpirationGmt();
        entity.trialDaysCounter = info.getTrialDaysCounter();
        entity.serverInfo = info.getServerLandscapeInfo();

        return entity;
    }

    /**
     * Deletes on the calling thread and touches only the database and myEntityMap; the
     * LandscapeInfo in the collection is left in place.
     */
    public void removeLandscape(String id) {
        DebugLog.logDebugFormat(LOG_TAG, "removeLandscape: %s", id);
        LandscapeInfoEntity entity = myEntityMap.get(id);
        if (entity == null) {
            DebugLog.logDebug(LOG_TAG, "removeLandscape: entity not found");
            return;
        }
        OptionsDatabase database = OptionsDatabase.geti();
        LandscapeDao dao = database.landscapeDao();
        dao.delete(entity);
        myEntityMap.remove(id);
        DebugLog.logDebugFormat(LOG_TAG, "removeLandscape: %s removed", id);
    }
}
