/*
 * Background task that decides whether the cached landscape showcase can be kept or must be
 * downloaded again, and merges a fresh download into the cached groups. doStart takes the
 * repository's current showcase and sets a process-wide running flag. doRun loads the cache and
 * asks the server for the version at most once per interval. It downloads the full showcase when
 * the version differs or no cache exists, and sets the result only after a download. Landscapes
 * found in the download but missing from LandscapeInfoCollection are queued in myNewItemMap during
 * doRun and only put into the collection, with their new flags, in doFinish, which also saves the
 * showcase when there is a result.
 */
package yo.lib.model.landscape;

import android.os.Handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.core.DebugLog;
import app.core.SystemContext;

import app.core.task.ShowcaseTask;
import rs.lib.mp.task.Task2;
import app.core.util.CollectionUtil;

import rs.lib.core.Debug2;
import rs.lib.core.RsError;
import rs.lib.mp.task.TaskEvent;

import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.lib.model.landscape.api.showcase.ShowcaseResponseWrapper;
import yo.lib.model.landscape.api.showcase.ShowcaseWebClient;
import yo.lib.model.landscape.api.showcase.model.ServerShowcaseInfo;
import yo.lib.model.landscape.api.showcase.model.ShowcaseGroupInfo;
import yo.lib.model.landscape.api.showcase.model.ShowcaseLandscapeInfo;
import yo.lib.model.landscape.cache.GroupEntity;
import yo.lib.model.landscape.cache.Showcase;
import yo.lib.model.landscape.cache.ShowcaseEntity;
import yo.lib.model.server.LandscapeServer;

public class CheckShowcaseVersionTask extends ShowcaseTask<Showcase> {
    public static final String LOG_TAG = "CheckShowcaseVersionTask";

    /**
     * Shared by every instance: set in doStart and cleared in doFinish, so starting a second task
     * before the first finishes throws.
     */
    private static boolean ourIsRunning;

    /**
     * Read only when a showcase is created with no cache: if the install version code is at or
     * above the showcase introduction code, that first download marks nothing as new. Both must be
     * set before the task runs.
     */
    public static int ourInstallVersionCode;
    public static int ourShowcaseIntroductionVersionCode;

    private Handler myUiHandler;
    private boolean myIsTestingDelay = false;

    private final LandscapeShowcaseRepository myRepository;

    private Showcase myShowcase;

    private final ShowcaseWebClient myShowcaseWebClient = new ShowcaseWebClient();

    /**
     * A landscape seen in the download but absent from LandscapeInfoCollection; isNew decides
     * whether doFinish flags it as new, unnotified and timestamped.
     */
    private static class NewItem {
        public LandscapeInfo info;
        public boolean isNew;
    }

    /**
     * Keyed by the resolved photo landscape id, so a landscape listed in several groups gives one
     * entry; filled in update, then drained and cleared in doFinish.
     */
    public Map<String, NewItem> myNewItemMap = new HashMap<>();

    public CheckShowcaseVersionTask(LandscapeShowcaseRepository repository) {
        myUiHandler = SystemContext.getInstance().getHandler();
        myRepository = repository;
    }

    /**
     * Returns whether the cached version may be kept. The server is asked only when a cache exists
     * and its last check is older than the interval. Example: cache checked two days ago and the
     * server timestamp parses to the stored update time gives true, and the check time is saved; a
     * differing timestamp gives false; a failed request gives false because the check was due.
     * With no cache, isTimeForVersionCheck is false, so this returns true, and doRun still
     * downloads because it also tests cache availability.
     */
    private boolean checkShowcaseVersion(boolean cachedShowcaseAvailable) {
        boolean isTimeForVersionCheck = isTimeForVersionCheck();
        boolean isRequestVersion = cachedShowcaseAvailable && isTimeForVersionCheck;
        ServerShowcaseInfo serverShowcaseInfo = null;
        if (isRequestVersion) {
            serverShowcaseInfo = requestVersion();
        }
        boolean versionOk = serverShowcaseInfo == null ? !isTimeForVersionCheck : Showcase.getTimeFromString(serverShowcaseInfo.versionTimestamp) == myShowcase.getVersionUpdateTime();
        if (serverShowcaseInfo != null && myShowcase != null && versionOk) {
            updateShowcaseVersionCheckTimestamp();
        }
        return versionOk;
    }

    /**
     * Blocks the running thread for ten seconds before any cache or network work when
     * myIsTestingDelay is set; an interrupt is printed and the run goes on.
     */
    private void delayTest() {
        if (!myIsTestingDelay) {
            return;
        }
        try {
            Thread.sleep(10000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Hands errorFinish to the thread controller as a posted action instead of calling it directly
     * from doRun.
     */
    private void finishWithError(RsError error) {
        getThreadController().post(() -> {
            errorFinish(error);
        });
    }

    /**
     * True only when a showcase exists and more than the interval has passed since
     * entity.versionCheckTimestamp; the interval is one day, or sixty minutes when Debug2.isDebug
     * is set.
     */
    private final boolean isTimeForVersionCheck() {
        long oneDayInMilliSeconds = TimeUnit.DAYS.toMillis(1);
        if (Debug2.isDebug) {
            oneDayInMilliSeconds = TimeUnit.MINUTES.toMillis(60);
        }

        if (myShowcase == null) {
            return false;
        }
        return System.currentTimeMillis() - myShowcase.entity.versionCheckTimestamp > oneDayInMilliSeconds;
    }

    private boolean loadShowcaseFromCache() {
        // Replaces the showcase taken in doStart with the repository's stored one; null here means
        // no cache, and later steps treat myShowcase as absent.
        myShowcase = myRepository.loadShowcase();
        boolean cacheIsOk = myShowcase != null;
        if (cacheIsOk) {
            DebugLog.logDebugFormat(LOG_TAG, "run: cache records %d, total=%d", myShowcase.groups.size(), myShowcase.entity.groupCount);
        }
        return cacheIsOk;
    }

    private ServerShowcaseInfo requestVersion() {
        DebugLog.logDebugFormatIfEnabled(LOG_TAG, "getting version from server");
        ServerShowcaseInfo serverShowcaseVersion = myShowcaseWebClient.requestShowcaseVersion();
        if (serverShowcaseVersion == null) {
            DebugLog.logDebug(LOG_TAG, "run: ERROR getting version");
        }
        return serverShowcaseVersion;
    }

    /**
     * Rebuilds showcase.groups in server order, so cached groups the server no longer lists are
     * dropped. A group matched by groupId keeps its old localInfo and has serverJson emptied; an
     * unmatched group is flagged new with the current time unless this is the first load. Throws
     * IllegalStateException when a group's landscape list is null.
     */
    private void update(Showcase showcase, ServerShowcaseInfo serverShowcase) {
        long timeNow = System.currentTimeMillis();
        ShowcaseEntity entity = showcase.entity;
        entity.versionTimestamp = serverShowcase.versionTimestamp;
        entity.groupCount = serverShowcase.totalGroupCount;

        List<GroupEntity> oldGroups = showcase.groups;
        showcase.groups = new ArrayList<>();
        long timestamp = System.currentTimeMillis();
        List<ShowcaseGroupInfo> serverGroups = serverShowcase.groups;
        for (int i = 0; i < serverGroups.size(); i++) {
            ShowcaseGroupInfo groupInfo = serverGroups.get(i);

            // find match in old groups
            int indexInCache = CollectionUtil.findIndex(oldGroups, new CollectionUtil.Condition<GroupEntity>() {

                @Override
                protected boolean condition() {
                    return item.groupId == groupInfo.id;
                }
            });

            boolean isNew = indexInCache == -1;
            GroupEntity groupEntity = Showcase.convertToGroupEntity(groupInfo, showcase.entity.id);
            if (isNew && !(showcase.entity.isFirstLoad)) {
                groupEntity.localInfo.timestamp = timestamp;
                groupEntity.localInfo.isNew = true;
                groupEntity.localInfo.isNotified = false;
                DebugLog.logDebugFormat(LOG_TAG, "update: new group %s", groupInfo.id);
            }
            if (!isNew) {
                GroupEntity cacheRecord = oldGroups.get(indexInCache);
                // using old localInfo
                groupEntity.localInfo = cacheRecord.localInfo;
                groupEntity.serverJson = "";
            }

            LandscapeInfoCollection collection = LandscapeInfoCollection.geti();
            List<ShowcaseLandscapeInfo> landscapes = groupEntity.serverInfo.landscapes;
            if (landscapes == null) {
                throw new IllegalStateException("landscapes are null");
            }
            for (int j = 0; j < landscapes.size(); j++) {
                ShowcaseLandscapeInfo landscapeInfo = landscapes.get(j);
                String landscapeId = Long.toString(landscapeInfo.id);
                String infoId = LandscapeServer.resolvePhotoLandscapeUrl(landscapeId);
                LandscapeInfo li = collection.get(infoId);
                // Only landscapes absent both from the collection and from earlier groups of this
                // same download are queued.
                if (li == null && !myNewItemMap.containsKey(infoId)) {
                    NewItem newItem = new NewItem();
                    // info with only its id set
                    newItem.info = new LandscapeInfo(infoId, SystemContext.getInstance().mainThreadDispatcher);

                    // A queued landscape is flagged new only inside a group that was already
                    // cached, outside the first load, and when the repository holds no info for
                    // its raw id; landscapes of a newly seen group stay unflagged.
                    if (!isNew && !showcase.entity.isFirstLoad && myRepository.getLandscapeInfo(landscapeId) == null) {
                        DebugLog.logDebugFormat(LOG_TAG, "update: new landscape %s", landscapeId);
                        newItem.isNew = true;
                    }
                    myNewItemMap.put(infoId, newItem);
                }
            }

            showcase.groups.add(groupEntity);
        }

        long dt = System.currentTimeMillis() - timeNow;
        DebugLog.logDebugFormat(LOG_TAG, "upadate: finished in %d ms", dt);
    }

    /**
     * The timestamp is set on the running thread, while the save is posted to the UI handler.
     */
    private void updateShowcaseVersionCheckTimestamp() {
        myShowcase.entity.versionCheckTimestamp = System.currentTimeMillis();

        // save to database
        myUiHandler.post(() -> {
            myRepository.saveAsync(myShowcase);
        });
    }

    /**
     * Creates an empty showcase when there is no cache, taking isFirstLoad from the version codes;
     * an existing showcase has isFirstLoad cleared. Example: install code 40 and introduction code
     * 30 give isFirstLoad true, so update marks no group or landscape new. The stored serverJson
     * is replaced only after update has merged the groups.
     */
    private void updateShowcaseWithDownloaded(ShowcaseResponseWrapper downloaded) {
        // update cache
        ServerShowcaseInfo serverInfo = downloaded.getServerShowcase();

        if (myShowcase == null) {
            DebugLog.logDebugFormatIfEnabled(LOG_TAG, "updateShowcaseWithDownloaded: creating cache ...");
            myShowcase = new Showcase();
            myShowcase.entity = new ShowcaseEntity();
            myShowcase.groups = new ArrayList<>();
            myShowcase.entity.isFirstLoad = ourInstallVersionCode >= ourShowcaseIntroductionVersionCode;
        } else {
            myShowcase.entity.isFirstLoad = false;
        }
        update(myShowcase, serverInfo);
        myShowcase.entity.serverJson = downloaded.getJson();
    }

    /**
     * Clears the running flag before the cancel check, so a cancelled task does not block the next
     * start. Otherwise saves myShowcase when a result was set, then adds the queued LandscapeInfo
     * objects, dropping any the collection already holds, and applies the new flags with one
     * shared timestamp; the logged count covers only those added.
     */
    @Override
    protected void doFinish(TaskEvent e) {
        ourIsRunning = false;
        boolean isCancelled = isCancelled();
        DebugLog.logDebugFormatIfEnabled(LOG_TAG, "doFinish: isCancelled=%b", isCancelled);
        if (isCancelled) {
            return;
        }
        Showcase result = getResult();
        if (result != null) {
            myRepository.saveAsync(myShowcase);
        }
        if (myNewItemMap.isEmpty()) {
            return;
        }
        long timestamp = System.currentTimeMillis();
        LandscapeInfoCollection collection = LandscapeInfoCollection.geti();
        Iterator<NewItem> it = myNewItemMap.values().iterator();
        while (it.hasNext()) {
            NewItem newItem = it.next();
            LandscapeInfo li = newItem.info;
            if (collection.contains(li)) {
                it.remove();
                continue;
            }
            collection.put(li);
            if (newItem.isNew) {
                li.setNew(true);
                li.setNotified(false);
                li.setTimestamp(timestamp);
            }
        }

        DebugLog.logDebugFormat(LOG_TAG, "doFinish: %d LandscapeInfo added", myNewItemMap.size());
        myNewItemMap.clear();
    }

    @Override
    protected void doRun() {
        DebugLog.logDebug(LOG_TAG, "run");

        delayTest();

        // The cache is loaded and the version checked before the first cancel check; a cancel
        // after the download skips the merge.
        final boolean isCachedShowCaseAvailable = loadShowcaseFromCache();
        boolean versionOk = checkShowcaseVersion(isCachedShowCaseAvailable);
        DebugLog.logDebugFormat(LOG_TAG, "run: versionOk=%b", versionOk && isCachedShowCaseAvailable);

        if (isCancelled()) {
            return;
        }

        boolean isLoaded = false;
        ShowcaseResponseWrapper downloaded = null;
        // A download happens when no cache exists or the cached version was rejected.
        if (!versionOk || !isCachedShowCaseAvailable) {
            DebugLog.logDebugFormatIfEnabled(LOG_TAG, "run: getting from server ...");
            downloaded = myShowcaseWebClient.requestShowcase();
            if (downloaded == null) {
                DebugLog.logDebug(LOG_TAG, "run: ERROR getting showcase");
                isLoaded = false;
            } else {
                DebugLog.logDebugFormatIfEnabled(LOG_TAG, "run: arrived %d groups", downloaded.getServerShowcase().groups.size());
                isLoaded = downloaded.getServerShowcase() != null;
            }
        }

        if (isCancelled()) {
            return;
        }

        if (isLoaded) {
            updateShowcaseWithDownloaded(downloaded);
        }

        // When a cache was accepted without a download, the check time is still moved to now in
        // memory; it is written to the repository only by paths that save myShowcase.
        boolean loadedOrChecked = isLoaded || (versionOk && isCachedShowCaseAvailable);
        // otherwise the next version check is not postponed
        if (loadedOrChecked) {
            myShowcase.entity.versionCheckTimestamp = System.currentTimeMillis();
        }

        // Only a failed download with no cache is an error; a failed download over a cache ends
        // with no error and no result, leaving the cached showcase as it was.
        boolean isError = !isLoaded && !isCachedShowCaseAvailable;
        if (isError) {
            finishWithError(new RsError("error", "Problem getting showcase"));
            return;
        }

        if (isLoaded) {
            setResult(myShowcase);
        }
    }

    /**
     * Throws if any instance is running; otherwise takes the repository's current showcase, then
     * sets the flag and starts.
     */
    @Override
    protected void doStart() {
        if (ourIsRunning) {
            throw new IllegalStateException("Already running");
        }
        myShowcase = myRepository.getShowcase();
        ourIsRunning = true;
        super.doStart();
    }

}
