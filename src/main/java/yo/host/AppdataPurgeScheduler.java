/*
 * Runs an appdata cleanup whenever a daily deadline has passed, handing a task group to the shared
 * FilePurgeManager. runPurgeIfDue checks and advances the stored next-purge time, then
 * createPurgeTasks combines an appdata purge, enabled by the "purge_appdata" remote config flag,
 * with a task that deletes downloaded photo landscape folders. That task keeps the folders whose
 * short ids are still referenced by saved locations, the wallpaper, the geo location or the random
 * landscape manager.
 */
package yo.host;

import java.io.File;
import java.io.FilenameFilter;
import java.util.HashSet;
import java.util.Set;

import app.core.DebugLog;
import app.download.FilePurgeManager;
import rs.lib.mp.file.RunnableTask;

import app.valdero.utils.StreamUtils;

import rs.lib.core.ErrorLogger;
import rs.lib.mp.task.Task2;
import rs.lib.mp.task.TaskGroup;
import rs.lib.mp.time.DateUtil;

import yo.host.options.GeneralOptions;
import yo.host.remoteconfig.RemoteConfigController;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.lib.gl.stage.landscape.photo.PhotoLandscape;
import yo.lib.model.appdata.PurgeAppdataFilesTask;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationUtil;
import yo.lib.model.location.ServerLocationInfo;
import yo.lib.model.location.geo.GeoLocationInfo;
import yo.lib.model.server.LandscapeServer;
import yo.wallpaper.model.settings.WallpaperLandscape;

public class AppdataPurgeScheduler {
	// one day
	private static long purgeIntervalMs = 86400000L;

	/**
	 * Returns the group even when it is empty; the landscape task joins only when its directory
	 * exists and can be listed.
	 */
	private Task2 createPurgeTasks() {
		TaskGroup tg = new TaskGroup();
		RemoteConfigController settings = YoHost.getInstance().getAppSettings();
		if (settings.getConfigBoolean("purge_appdata")) {
			tg.add(new PurgeAppdataFilesTask());
		}

		LocationInfoCollection c = LocationInfoCollection.geti();
		Set<String> colIds = c.cloneCollectedIds();
		Task2 task = createPhotoLandscapePurgeTask(colIds);
		if (task != null) tg.add(task);
		return tg;
	}

	/**
	 * Purges when no next time is stored or the stored time has passed. The next time is stored
	 * before the tasks are built, so a throw while building still waits a day. For example, with
	 * now at 1000 and a stored time of 500, the purge runs and 86401000 is stored.
	 */
	public void runPurgeIfDue() {
		DebugLog.logInfo("onPurgeTime()");
		long purgeTime = GeneralOptions.getNextPurgeTime();
		long nowTime = DateUtil.now();
		if (DateUtil.isZero(purgeTime) || nowTime > purgeTime) {
			GeneralOptions.setNextPurgeTime(nowTime + purgeIntervalMs);
			Task2 task = createPurgeTasks();
			FilePurgeManager.getInstance().schedulePurge(task);
		}
	}

	/**
	 * Returns null when the landscape directory is missing or cannot be listed. The folder list is
	 * fixed here, so folders that appear before the task runs are left alone.
	 */
	private Task2 createPhotoLandscapePurgeTask(Set<String> locationIds) {
		File dir = LandscapeServer.resolveFile("landscape");
		if (!dir.exists()) return null;

		Set<String> landscapeTokens = new HashSet<>();
		LocationInfoCollection col = LocationInfoCollection.geti();
		for (String id : locationIds) {
			LocationInfo info = col.get(id);
			ServerLocationInfo si = info.getServerInfo();
			// A district whose normalized city id is not in the collection is reported and
			// skipped, so its landscape does not enter the keep set.
			if (si.isDistrict()) {
				String cityId = LocationUtil.normalizeId(si.getCityId());
				LocationInfo cityInfo = LocationInfoCollection.geti().get(cityId);
				if (cityInfo == null) {
					ErrorLogger.addParam("locationId", id);
					ErrorLogger.addParam("cityId", cityId);
					ErrorLogger.report(new IllegalStateException("cityInfo missing"));
					continue;
				}
			}
			String landscapeId = info.findLandscapeId();
			if (landscapeId != null && LandscapeInfo.isRemote(landscapeId)) {
				landscapeTokens.add(PhotoLandscape.parseShortId(landscapeId));
			}
		}

		// A fixed built-in landscape id is kept whenever it counts as remote.
		if (LandscapeInfo.isRemote("com.yowindow.village")) {
			landscapeTokens.add(PhotoLandscape.parseShortId("com.yowindow.village"));
		}

		String wallpaperLandscapeId = WallpaperLandscape.getLandscapeId();
		if (wallpaperLandscapeId != null && LandscapeInfo.isRemote(wallpaperLandscapeId)) {
			landscapeTokens.add(PhotoLandscape.parseShortId(wallpaperLandscapeId));
		}

		GeoLocationInfo info = YoHost.getInstance().getModel().getLocationManager().getGeoLocationInfo();
		String landscapeId = info != null ? info.getLandscape() : null;
		if (landscapeId != null && LandscapeInfo.isRemote(landscapeId)) {
			landscapeTokens.add(PhotoLandscape.parseShortId(landscapeId));
		}

		// Both the current and the next landscape of the random landscape manager stay in the keep
		// set.
		RandomLandscapeManager rlm = YoHost.getInstance().getShortcutManager().getRandomLandscapeManager();
		String manageId = rlm.getCurrentLandscapeId();
		if (LandscapeInfo.isRemote(manageId)) {
			landscapeTokens.add(PhotoLandscape.parseShortId(manageId));
		}

		String zip8ManageId = rlm.getNextLandscapeId();
		if (zip8ManageId != null && LandscapeInfo.isRemote(zip8ManageId)) {
			landscapeTokens.add(PhotoLandscape.parseShortId(zip8ManageId));
		}

		final File[] list = dir.listFiles(new FilenameFilter() {

			@Override
			public boolean accept(File dir, String fileName) {
				// Selects only subdirectories whose name is not a kept short id, so plain files
				// are never deleted. A folder with no matching LandscapeInfo is reported but still
				// selected.
				if (!new File(dir, fileName).isDirectory()) return false;
				
				if (landscapeTokens.contains(fileName)) return false;
				
				String landscapeId = LandscapeServer.resolvePhotoLandscapeUrl(fileName);
				LandscapeInfo info = LandscapeInfoCollection.geti().get(landscapeId);
				if (info == null) {
					ErrorLogger.report(new RuntimeException("info missing for a photo landscape on disk while purging"));
					ErrorLogger.addParam("landscapeId", landscapeId);
				}
				
				return true;
			}
		});
		if (list == null) return null;
		if (list.length > 0) {
			DebugLog.logInfo("createPurgeUnusedServerPhotoLandscapesTask: total to remove " + list.length);
		}
		RunnableTask t = new RunnableTask() {
			@Override
			protected void doRun() {
				// Deletes each selected folder together with its contents and logs every path.
				for (File file : list) {
					DebugLog.logInfo("createPurgeUnusedServerPhotoLandscapesTask: removing " + file.getAbsolutePath());
					StreamUtils.deleteRecursively(file);
				}
			}
		};
		return t;
	}

}
