/*
 * Loads the sprite tree of the current season, either from assets or by download into the app's
 * files directory, and shows its root as this book's content container. One load task at a time is
 * tracked together with myLoadingSeasonId; its finish callback swaps in the new tree, disposes the
 * previous one and reattaches it when the book is attached. While no season is shown and the book
 * has the land role, a sky stub covers the land; a season that arrives over the stub fades in,
 * after which the stub is removed. A restored GL context reloads the season at once or on the next
 * attach, and a half-day timer refreshes usage marks of the season files.
 */
package yo.lib.gl.stage.landscape.parts;

import android.content.Context;

import java.io.File;

import app.core.DebugLog;
import app.core.SystemContext;
import app.render.FrameRenderer;
import app.core.task.TimeoutTask;
import app.util.DeviceUtils;

import rs.lib.gl.sprite.SpriteTree;
import rs.lib.gl.sprite.SpriteTreeBaseTask;
import rs.lib.gl.sprite.SpriteTreeDiskLoadTask;
import rs.lib.gl.sprite.SpriteTreeDownloadTask;
import rs.lib.core.Debug2;
import rs.lib.core.ErrorLogger;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.display.MotionSupport;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.task.Task2;
import rs.lib.mp.task.TaskEvent;
import rs.lib.mp.time.Timer;
import rs.lib.util.CoreUtils;

import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.LandPart;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapeStubOfSky;
import yo.lib.model.appdata.AppdataRepository;
import yo.lib.model.location.climate.SeasonMap;
import yo.lib.model.repository.YoRepository;
import yo.lib.model.server.AppdataServer;

public class SpriteTreeSeasonBook extends SeasonBook {

	/**
	 * Values of fileResidence; createSeasonLoadTask picks the loader from them and throws on any
	 * other value.
	 */
	public static final int RESIDENCE_ASSETS = 1;
	public static final int RESIDENCE_SERVER = 2;
	
	/**
	 * Sky stub added to dob while no season is shown, spanning from just above the sky horizon
	 * level to the bottom of the land.
	 */
	private LandscapeStubOfSky myLandscapeStub;
	/**
	 * Alpha of the season content during fade-in, from 0 up to 1; onFadeTick clamps it at 1.
	 */
	private float mySeasonAlpha;
	private Timer mySeasonFadeInTimer;
	private SpriteTreeBaseTask mySeasonLoadTask;
	/**
	 * Sprite tree for the season loaded in background
	 */
	protected SpriteTree mySeasonSpriteTree;
	protected boolean seasonAttached;
	/**
	 * When detached, only a flag is set, so doAttach reloads the season instead of attaching the
	 * existing tree.
	 */
	private Listener onGlContextRestored = new Listener<Event>() {
		
		@Override
		public void onEvent(Event e) {
			if (isAttached) {
				reloadSeason();
			}
			else {
				myGlContextRestorePending = true;
			}
		}
	};
	/**
	 * The start is recorded so onFinish can log a finish that had no start; a disposed book does
	 * not notify the landscape.
	 */
	private Listener onSeasonLoadStart = new Listener<Event>() {
		@Override
		public void onEvent(Event event) {
			mySeasonLoadStarted = true;
			if (isDisposed) {
				DebugLog.analyticsAssert2("SpriteTreeSeasonBook LoadTask.onStartSignal(), but part disposed");
				return;
			}
			
			myLandscape.notifyOnSeasonLoadStart();
		}
	};

	private boolean mySeasonLoadStarted = false;

	private Task2.FinishCallback onSeasonLoadFinish = new Task2.FinishCallback() {
		// The task and season id fields are cleared before the success check, so a failed or
		// cancelled load leaves no task behind and the next updateSeasonLoading starts a new one.
		private void onFinish2() {
			if (mySeasonLoadTask.isRunning()) {
				throw new IllegalStateException("mySeasonLoadTask is running");
			}
			
			if (!mySeasonLoadTask.isStarted()) {
				throw new IllegalStateException("mySeasonLoadTask was not started");
			}
			
			if (myLoadingSeasonId == null) {
				throw new IllegalStateException("SeasonBook, myLoadingSeasonId is null, skipped, this=" + this);
			}
			
			// Local copies are kept because the fields are cleared next, and the listener and
			// callback are removed so this task reaches the book no more.
			SpriteTreeBaseTask task = mySeasonLoadTask;
			String loadedSeasonId = myLoadingSeasonId;
			mySeasonLoadTask.onStartSignal.removeListener(onSeasonLoadStart);
			mySeasonLoadTask.onFinishCallback = null;
			mySeasonLoadTask = null;
			myLoadingSeasonId = null;
			if (!task.isSuccess()) {
				return;
			}
			if (isDisposed) {
				// Nobody will show the tree of a disposed book, so it is disposed here.
				SpriteTree spriteTree = task.getSpriteTree();
				spriteTree.dispose();
				return;
			}
			mySeasonId = loadedSeasonId;
			
			// cleanup previous season resources
			if (isAttached) {
				detachSeason();
			}
			if (mySeasonSpriteTree != null) {
				mySeasonSpriteTree.dispose();
			}
		
			
			mySeasonSpriteTree = task.getSpriteTree();
			if (mySeasonSpriteTree == null) {
				throw new  IllegalStateException("spriteTree is null, loadedSeasonId=" + mySeasonId + ", landscape=" + myLandscape.info.getId() + ", task.error=" + task.getError());
			}
			
			if (isAttached) {
				attachSeason();
			}
			
		}

		@Override
		public void onFinish(TaskEvent event) {
			SpriteTreeBaseTask task = (SpriteTreeBaseTask)event.getTask();
			// The start flag is reset here so that each load is checked on its own.
			if (!mySeasonLoadStarted) {
				DebugLog.logSevere("Season load start is not recorded, myPath=" + path);
			}
			mySeasonLoadStarted = false;
			onFinish2();
			
			if (myLandscape == null) {
				String message = "myLandscape is null, isDisposed()=" + isDisposed +
						", isAttached=" + isAttached + ", this=" + this +
						", myPath=" + path + ", mySeasonLoadTask=" + mySeasonLoadTask;
				
				if (mySeasonLoadTask != null) {
					message += ", mySeasonLoadTask.isCancelled()=" + mySeasonLoadTask.isCancelled() +
							", mySeasonLoadTask.getError()=" + mySeasonLoadTask.getError() +
							", mySeasonLoadTask.isRunning()=" + mySeasonLoadTask.isRunning();
				}
				throw new IllegalStateException(message);
			}
			
			myLandscape.notifyOnSeasonLoadFinish(task);
		}
	};
	private String myLoadingSeasonId = null;
	private boolean myGlContextRestorePending = false;
	private Listener onHalfDayTick = e -> markUsedFiles();
	/**
	 * 12 * 60 * 60 * 1000 = 43,200,000 ms, the period at which onHalfDayTick marks the season
	 * files as used.
	 */
	private final Timer myHalfDayTimer = new Timer(12 * 60 * 60 * 1000L);
	private Listener onFadeTick = new Listener<Event>() {

		@Override
		public void onEvent(Event e) {
			// Alpha grows by the timer delta divided by 600; with a delta of 16 each tick adds
			// about 0.027, so alpha passes 1 on the 38th tick.
			mySeasonAlpha = mySeasonAlpha + mySeasonFadeInTimer.getDelta() / 600.0F;
			// Once past 1 the alpha is clamped, the timer is stopped and dropped, and the stub is
			// removed since the season is now fully visible.
			if (mySeasonAlpha > 1) {
				mySeasonAlpha = 1;
				mySeasonFadeInTimer.stop();
				mySeasonFadeInTimer.getEvents().removeListener(this);
				mySeasonFadeInTimer = null;
				if (myLandscapeStub != null) {
					detachLandscapeStub();
				}
			}
			reflectSeasonAlpha();
		}
	};
	/**
	 * Where the landscape season files are stored
	 */
	public int fileResidence = RESIDENCE_ASSETS;
	/**
	 * Landscape path on the server or null
	 */
	public String serverPath = null;
	/**
	 * Landscape version
	 */
	public int fileVersionIndex = 0;
	/**
	 * Only when true is a sky stub attached while the season is missing or reloading.
	 */
	protected boolean myIsLandRole = true;

	/**
	 * Creates season book for the given path.
	 */
	public SpriteTreeSeasonBook(String path) {
		super(path);
	}
	
	/**
	 * Creates season book to fetch from assets folder.
	 * @param path Path of the season book
	 * @param assetsDir Assets folder to use instead of the landscape's one.
	 */
	public SpriteTreeSeasonBook (String path, String assetsDir) {
		super(path, assetsDir);
	}
	
	protected void doAfterAttachSeason() {
		
	}

	protected void doBeforeDetachSeason() {
		
	}
	
	/**
	 * Throws if a stub already exists; the stub is placed at skyLevel minus the vector scale and
	 * is as tall as the land below the sky level.
	 */
	private void attachLandscapeStub() {
		if (myLandscapeStub != null) throw new RuntimeException("myLandscapeStub is not null");
		myLandscapeStub = new LandscapeStubOfSky(getView());
		
		LandPart land = getView().land;
		int skyLevel = land.getSkyHorizonLevel();
		
		((DisplayObjectContainer)dob).addChild(myLandscapeStub);
		myLandscapeStub.setY(skyLevel - getVectorScale());
		myLandscapeStub.setWidth(land.getWidth());
		myLandscapeStub.setHeight(land.getHeight() - skyLevel);
	}
	
	/**
	 * Adds the tree root to dob and makes it the content container; it fades in only when a stub
	 * is showing, then the landscape is invalidated and applied.
	 */
	private void attachSeason() {
		DebugLog.logInfo("SeasonBook.attachSeason(), seasonId=" + mySeasonId + ", path=" + path + ", landscape=" + ((DisplayObject)myLandscape).name);
		seasonAttached = true;
		DisplayObjectContainer root = mySeasonSpriteTree.getRootDob();
		((DisplayObjectContainer)dob).addChild(root);
		if (root == null) throw new NullPointerException("season is null");
		setContentContainer(root);
		if (myLandscapeStub != null) {
			fadeInSeason();
		}
		doAfterAttachSeason();
		getLandscape().invalidate();
		getLandscape().apply();
	}
	
	/**
	 * resolveAssetsUrlForSeasonId always adds the "assets:" prefix, and its 7 characters are
	 * stripped; for example "assets:dir/winter" becomes "dir/winter" with assetsResource true.
	 */
	private SpriteTreeBaseTask createAssetsLoadTask(MotionSupport motionSupport, String seasonId) {
		String path = resolveAssetsUrlForSeasonId(seasonId);
		if (path == null) {
			throw new  RuntimeException("createSeasonLoadTask(), url is null, seasonId=" + seasonId);
		}
		
		boolean assetsResource = false;
		if (path != null && path.startsWith("assets:")) {
			assetsResource = true;
			path = path.substring(7);
		}
		
		return new SpriteTreeDiskLoadTask((FrameRenderer)motionSupport, path, assetsResource);
	}
	
	/**
	 * Downloads from serverUrl + "/landscape/" + serverPath into files dir
	 * "appdata/landscape/<serverPath>", with a temp dir under the cache dir on the same relative
	 * path. On load the files are marked as used once, and on start the landscape is told about
	 * the load.
	 */
	private SpriteTreeBaseTask createDownloadTask(MotionSupport motionSupport, String seasonId) {
		Context context = SystemContext.getInstance().getContext();
		
		String url = AppdataServer.serverUrl + "/landscape/" + serverPath;
		
		String filePath = AppdataServer.buildRelativePathForLandscapeResource(serverPath + "/" + seasonId);
		
		String destinationBaseDir = "appdata/landscape/" + serverPath;
		File destinationDir = new File(context.getFilesDir(), destinationBaseDir);
		SpriteTreeDownloadTask task = new SpriteTreeDownloadTask(seasonId, fileVersionIndex, (FrameRenderer)motionSupport, destinationDir, url);
		File tempDir = new File(DeviceUtils.getCacheDirectory(context), destinationBaseDir);
		task.setCacheDir(tempDir);
		task.loadSignal.addOnce((Listener<Event>)event -> mainMarkUsedFiles(filePath));
		task.onStartSignal.addOnce(event -> getLandscape().contentLoadTaskStart(task));
		
		return task;
	}
	
	/**
	 * Each task gets the shared start listener and finish callback, so all loads pass through
	 * onSeasonLoadFinish.
	 */
	private SpriteTreeBaseTask createSeasonLoadTask(MotionSupport motionSupport, String seasonId) {
		SpriteTreeBaseTask task = null;
		if (fileResidence == RESIDENCE_SERVER) {
			task = createDownloadTask(motionSupport, seasonId);
		}
		else if (fileResidence == RESIDENCE_ASSETS) {
			task = createAssetsLoadTask(motionSupport, seasonId);
		}
		else {
			throw new IllegalStateException("Unexpected fileResidence=" + fileResidence);
		}
		task.onStartSignal.addListener(onSeasonLoadStart);
		task.onFinishCallback = onSeasonLoadFinish;
		return task;
	}
	
	@Override
	public DisplayObject buildDobForKey(String key) {
		if (!isAttached) {
			throw new RuntimeException("SeasonBook is not attached");
		}
		if (mySeasonSpriteTree == null) {
			throw new RuntimeException("myCurrentSpriteTree is null, name=" + key + ", seasonBook is attached");
		}
		return mySeasonSpriteTree.createDobForKey(key);
	}
	
	@Override
	public boolean isContentSet() {
		return myContentContainer != null;
	}
	
	private void detachLandscapeStub() {
		((DisplayObjectContainer)dob).removeChild(myLandscapeStub);
		myLandscapeStub.dispose();
		myLandscapeStub = null;
	}
	
	/**
	 * The fade timer is stopped so no tick touches the removed container; myContentContainer stays
	 * set, so isContentSet still returns true.
	 */
	private void detachSeason() {
		seasonAttached = false;
		doBeforeDetachSeason();
		if (mySeasonFadeInTimer != null) {
			mySeasonFadeInTimer.stop();
			mySeasonFadeInTimer.getEvents().removeListener(onFadeTick);
			mySeasonFadeInTimer = null;
		}
		if (myContentContainer != null) {
			((DisplayObjectContainer)dob).removeChild(myContentContainer);
		}
	}
	
	private void mainMarkUsedFiles(String filePath) {
		// The season id is the last path segment; for example "a/b/winter" gives "winter", which
		// must be in SeasonMap.SEASONS or the call throws.
		int i = filePath.lastIndexOf("/");
		if (i == -1) throw new IllegalStateException("slash missing in path");
		String seasonId = filePath.substring(i + 1);
		if (!SeasonMap.SEASONS.contains(seasonId)) {
			ErrorLogger.setContextValue("season", seasonId);
			ErrorLogger.setContextValue("filePath", filePath);
			throw new IllegalStateException("File name is not a season");
		}
		long maxAge = AppdataRepository.LANDSCAPE_EXPIRATION_AGE_MS;
		// In debug builds files expire after half a day instead of the repository's landscape age.
		if (Debug2.isDebug) {
			maxAge = 12 * 60 * 60 * 1000L; // One half day
		}
		
		YoRepository.geti().getAppDataRepository().markFileUsage(filePath, maxAge);
	}
	
	/**
	 * Marks the current season files as used on the main thread,
	 * so that they are not deleted from cache.
	 */
	private void markUsedFiles() {
		if (mySeasonId == null) {
			return;
		}
		String filePath = AppdataServer.buildRelativePathForLandscapeResource(serverPath + "/" + mySeasonId);
		// The disposed check runs on the main thread when the posted work executes, not when it is
		// posted.
		SystemContext.getInstance().mainThreadDispatcher.post(()->{
			if (isDisposed) return null;
			mainMarkUsedFiles(filePath);
			return null;
		});
	}
	
	private void reflectSeasonAlpha() {
		myContentContainer.setAlpha(mySeasonAlpha);
	}

	private void reloadSeason() {
		// Unlike updateSeasonLoading, this loads again even when the season id has not changed,
		// and it covers the land with the stub while loading.
		FrameRenderer frameRenderer = getYostage().getRenderer();
		
		if (myContentContainer != null) {
			detachSeason();
		}
		
		if (myLandscapeStub == null && myIsLandRole) {
			attachLandscapeStub();
		}
		
		if (mySeasonLoadTask != null) {
			mySeasonLoadTask.cancel();
		}
		
		String seasonId = resolveSeasonId();
		mySeasonLoadTask = createSeasonLoadTask(frameRenderer, seasonId);
		myLoadingSeasonId = seasonId;
		mySeasonLoadTask.start();
	}
	
	private String resolveAssetsUrlForSeasonId(String seasonId) {
		String dir = this.getLandscape().assetsDir;
		// A book's own assetsDir, when set, overrides the landscape's.
		if (assetsDir != null) {
			dir = assetsDir;
		}
		return "assets:" + dir + "/" + seasonId;
	}
	
	/**
	 * Starts loading of the current season unless it is already loaded or being loaded
	 */
	private void updateSeasonLoading() {
		String seasonId = resolveSeasonId();
		
		// Example: loading "summer" while "autumn" now resolves, so the summer task is cancelled
		// and dropped, and autumn is loaded unless it is already shown.
		if (myLoadingSeasonId != null) {
			if (CoreUtils.areEqual(myLoadingSeasonId, seasonId)) {
				return;
			}
			mySeasonLoadTask.cancel();
			mySeasonLoadTask = null;
			myLoadingSeasonId = null;
		}
		
		if (CoreUtils.areEqual(mySeasonId, seasonId)) {
			return;
		}
		
		FrameRenderer frameRenderer = getYostage().getRenderer();
		
		if (mySeasonLoadTask != null) {
			throw new IllegalStateException("mySeasonLoadTask is not null, mySeasonId=" + mySeasonId);
		}
		
		mySeasonLoadTask = createSeasonLoadTask(frameRenderer, seasonId);
		myLoadingSeasonId = seasonId;
		mySeasonLoadTask.start();
	}
	
	@Override
	protected void doAttach() {
		// A pending context restore takes priority over attaching the existing tree.
		if (myGlContextRestorePending) {
			myGlContextRestorePending = false;
			reloadSeason();
			return;
		}
		
		SpriteTree spriteTree = mySeasonSpriteTree;
		if (spriteTree == null) {
			// With no tree yet, only the stub is shown; the season is attached when its load
			// finishes.
			if (myIsLandRole) attachLandscapeStub();
		}
		else {
			if (spriteTree.getRootDob() == null) {
				throw new  RuntimeException("SeasonBook.doAttach(), spriteTree.getRoot() is null, skipped, mySeasonId=" + mySeasonId + ", path=" + path);
			}
			
			myHalfDayTimer.getTickEvent().addListener(onHalfDayTick);
			myHalfDayTimer.start();
			attachSeason();
			// The season may have changed while detached, so loading is checked right after
			// attaching.
			updateSeasonLoading();
		}

	}
	
	@Override
	protected Task2 doCreatePreloadTask() {
		YoStage stage = getYostage();
		FrameRenderer frameRenderer = stage.getRenderer();
		String seasonId = resolveSeasonId();
		if (seasonId == null) {
			throw new RuntimeException("seasonId is null, momentModel...\n" + stage.getModel().momentModel);
		}
		if (mySeasonLoadTask != null) {
			throw new IllegalStateException("mySeasonLoadTask is not null, mySeasonId=" + mySeasonId);
		}
		mySeasonLoadTask = createSeasonLoadTask(frameRenderer, seasonId);
		myLoadingSeasonId = seasonId;
		TimeoutTask timeoutTask = new TimeoutTask(2000L, mySeasonLoadTask);
		timeoutTask.setName("SpriteTreeSeasonBook.doCreatePreloadTask, timeoutTask");
		return timeoutTask;
	}

	@Override
	protected void doDetach() {
		// The half-day timer runs only while attached, so it is stopped here.
		if (myLandscapeStub != null) {
			detachLandscapeStub();
		}
		myHalfDayTimer.getTickEvent().removeListener(onHalfDayTick);
		myHalfDayTimer.stop();
		detachSeason();
	}

	@Override
	protected void doDispose() {
		getYostage().getRenderer().onContextRestored.removeListener(onGlContextRestored);
		if (mySeasonLoadTask != null) {
			DebugLog.logInfo("mySeasonLoadTask.isRunning()=" + mySeasonLoadTask.isRunning());
			if (mySeasonLoadTask.isRunning()) {
				mySeasonLoadTask.cancel();
			}
			else {
				mySeasonLoadTask.onStartSignal.removeListener(onSeasonLoadStart);
				mySeasonLoadTask.onFinishCallback = null;
			}
			mySeasonLoadTask = null;
		}
		if (mySeasonSpriteTree != null) {
			mySeasonSpriteTree.dispose();
			mySeasonSpriteTree = null;
		}
		if (mySeasonFadeInTimer != null) {
			mySeasonFadeInTimer.stop();
			mySeasonFadeInTimer.getEvents().removeListener(onFadeTick);
			mySeasonFadeInTimer = null;
		}
		super.doDispose();
	}

	@Override
	protected void doInit() {
		getYostage().getRenderer().onContextRestored.addListener(onGlContextRestored);
	}

	@Override
	protected void doPossibleSeasonChange() {
		updateSeasonLoading();
	}
	
	public void fadeInSeason () {
		// While the renderer is suspended the animation is skipped: the stub is removed and the
		// season is shown at full alpha.
		if (getYostage().getRenderer().isSuspended()) {
			if (myLandscapeStub != null) {
				detachLandscapeStub();
			}
			mySeasonAlpha = 1;
			reflectSeasonAlpha();
		}
		else {
			mySeasonAlpha = 0;
			reflectSeasonAlpha();
			if (mySeasonFadeInTimer != null) {
				DebugLog.reportError("mySeasonFadeInTimer != null");
			}
			mySeasonFadeInTimer = new Timer(16L);
			mySeasonFadeInTimer.getEvents().addListener(onFadeTick);
			mySeasonFadeInTimer.start();
		}
	}

	/**
	 * Switches the book to downloading from the server path resolved from the landscape id, using
	 * the given version index.
	 */
	public void setServerResidenceForNativeLandscape(Landscape landscape, int fileVersionIndex) {

		this.fileResidence = SpriteTreeSeasonBook.RESIDENCE_SERVER;
		this.serverPath = AppdataServer.resolveNativeLandscapePath(landscape.info.getId());
		this.fileVersionIndex = fileVersionIndex;
	}

}
