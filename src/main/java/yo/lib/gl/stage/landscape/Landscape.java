/*
 * Root of a landscape scene: it ties a stage, a LandscapeInfo and a LandscapeView together and
 * forwards lifecycle and model changes to its root part. Calls run init, then attach, then detach
 * and dispose. attach and getStageModel need the stage stored by init, and detach disposes the
 * precipitation box that attach creates. Content tasks run under a watcher group whose errors are
 * held back and later retried through resumeContentTasks. Horse and cow atlases load on the first
 * request, and a counter tracks overlapping season loads so the finish signal fires once at the
 * end.
 */
package yo.lib.gl.stage.landscape;

import java.util.ArrayList;

import app.core.DebugLog;
import app.core.DisplayInfo;
import app.events.Signal;
import app.events.ValueEvent;

import rs.lib.gl.display.HorseSource;
import rs.lib.gl.display.SizedObject;
import rs.lib.gl.sprite.TextureAtlas;
import rs.lib.gl.sprite.TextureAtlasLoadTask;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.display.Point2;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.task.Task2;
import rs.lib.mp.task.TaskEvent;
import rs.lib.mp.task.TaskGroup;
import rs.lib.util.MathUtils;

import yo.lib.gl.animals.horse.Horse;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.cover.PrecipiBox;
import yo.lib.gl.stage.landscape.parts.HouseSmokePart;
import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.gl.stage.model.YoStageModelDelta;

public class Landscape extends SizedObject {
	public static final float DEFAULT_FLASH_SCALE = 1.3333334F;
	public static boolean DISABLE_SMOKE = false;
	public String assetsDir;
	public LandscapeInfo info;
	private TextureAtlasLoadTask[] myHorseAtlasTasks;
	private HorseSource[] myHorseSources;
	private PrecipiBox myPrecipiBox;
	protected LandscapeRootPart myRootPart;
	private TaskGroup myContentTask;
	/**
	 * Keeps the landscape's size equal to its view's and re-dispatches onResize each time the view
	 * resizes.
	 */
	private Listener<Event> onViewResize = new Listener<Event>() {
		public void onEvent(Event event) {
			Landscape.this.setSize(Landscape.this.myView.getWidth(), Landscape.this.myView.getHeight());
			Landscape.this.onResize.dispatch(null);
		}
	};

	/**
	 * The handling is posted to the landscape's thread controller rather than run inside the
	 * listener. Only a delta marked all triggers a full invalidate.
	 */
	private Listener onInfoChange = (Listener<Event>)event -> {
		LandscapeInfoDelta delta = (LandscapeInfoDelta)((ValueEvent)event).value;
		Landscape.this.getThreadController().post(() -> {
            if (delta.all) {
                Landscape.this.invalidate();
            }
            return null;
        });
	};
	
	/**
	 * The subclass hook sees the delta before the root part does.
	 */
	private Listener onStageModelChange = new Listener<Event>() {
		public void onEvent(Event event) {
			YoStageModelDelta delta = (YoStageModelDelta)((ValueEvent)event).value;
			Landscape.this.doStageModelChange(delta);
			Landscape.this.myRootPart.stageModelChange(delta);
		}
	};

	/**
	 * Collects each content task error and prevents its default handling, so the failure waits in
	 * myContentErrorEvents until resumeContentTasks retries it.
	 */
	private final Listener onContentError = new Listener<Event>() {
		public void onEvent(Event event) {
			TaskEvent te = (TaskEvent)event;
			myContentErrorEvents.add(te);
			te.preventDefault();
		}
	};

	public Signal<Event> onInit = new Signal();
	public Signal<Event> onHostEvent = new Signal();
	public Signal<Event> onSeasonLoadFinish = new Signal();
	public Signal<Event> onViewChange = new Signal();
	private LandscapeView myView;
	/**
	 * Records the call stack at construction time, held as an exception object.
	 */
	public Exception constructionStack = null;
	private boolean myIsInitialised = false;
	protected int myViewportWidth = -1;
	protected int myViewportHeight = -1;
	private ArrayList<TaskEvent> myContentErrorEvents = new ArrayList();
	private String myClimateId = null;
	private int mySeasonLoadRequestCounter = 0;
	protected Point2 myTempPoint = new Point2();
	protected YoStage myYoStage;

	public Landscape() {
		this.myIsPlay = false;
		this.myRootPart = new LandscapeRootPart(this);
		this.myContentTask = new TaskGroup();
		this.myContentTask.setName("Landscape content watcher");
		this.myContentTask.setWatcher(true);
		this.myContentTask.onErrorSignal.add(this.onContentError);
		this.constructionStack = new Exception();
	}

	public static void addHouseSmokePart(LandscapePart part, float left, float baseline, float scale) {
		if (DISABLE_SMOKE) {
			return;
		}
		HouseSmokePart smoke = new HouseSmokePart(scale);
		smoke.setLocation(left, baseline);
		part.add(smoke);
	}

	private void initHorseTasks(YoStage stage) {
		// A uiDpiId of 2, 3 or 4 gives dpi 3 for both atlases; any other id passes -1.
		int dpi = 0;
		switch (DisplayInfo.uiDpiId) {
			case 2:
			case 3:
			case 4:
				dpi = 3;
				break;
			default:
				dpi = -1;
		}
		// Index 0 is the horse atlas and index 1 the cow atlas. The type passed to getHorseSource
		// and requestHorseSource indexes both arrays, so only 0 and 1 are valid. The tasks are
		// created here but start only on request.
		this.myHorseAtlasTasks = new TextureAtlasLoadTask[2];
		this.myHorseSources = new HorseSource[this.myHorseAtlasTasks.length];
		this.myHorseAtlasTasks[0] = new TextureAtlasLoadTask(stage.getRenderer(), "horse");
		this.myHorseAtlasTasks[0].dpi = dpi;
		this.myHorseAtlasTasks[0].filtering = 1;
		this.myHorseAtlasTasks[1] = new TextureAtlasLoadTask(stage.getRenderer(), "cow");
		this.myHorseAtlasTasks[1].dpi = dpi;
		this.myHorseAtlasTasks[1].filtering = 1;
	}

	public final void attach() {
		this.attach(null);
	}

	public void contentLoadTaskStart(Task2 task) {
		// Verifies the caller is on the landscape's thread before adding to the group.
		this.getThreadController().checkThread();
		this.myContentTask.add(task);
	}

	public final Task2 createPreloadTask(YoStage stage) {
		TaskGroup task = new TaskGroup();
		task.setName("Landscape preload, landscape=" + this);
		// Subclass contributions come first, then the root part's composite preload task when it
		// has one.
		this.doContributePreloadTask(task, stage);
		Task2 rootPart = this.myRootPart.requestCompositePreloadTask();
		if (rootPart != null) {
			task.add(rootPart);
		}
		return task;
	}

	protected void doAttach() {
	}

	protected void doContributePreloadTask(TaskGroup task, YoStage stage) {
	}

	/**
	 * Must follow attach, because myPrecipiBox is created there and is used here without a null
	 * check.
	 */
	public final void detach() {
		this.getStageModel().onChange.remove(this.onStageModelChange);
		if (this.info != null) {
			this.info.onChange.remove(this.onInfoChange);
		}
		this.myPrecipiBox.dispose();
		this.myRootPart.detach();
		this.doDetach();
	}

	protected void doDetach() {
	}

	public void dispatchHostEvent(LandscapeHostEvent event) {
		this.onHostEvent.dispatch(event);
	}

	protected void doBeforeChildrenDispose() {
		this.myRootPart.dispose();
	}

	protected void doContentPlay(boolean play) {
		this.myRootPart.setPlay(play);
		this.myPrecipiBox.setPlay(play);
	}

	protected void doDispose() {
		this.myContentTask.onErrorSignal.remove(this.onContentError);
		// Each unfinished atlas task is cancelled and any loaded atlas disposed, and the horse
		// sources built from them are disposed too. Both arrays are then nulled, so a late atlas
		// callback finds a disposed landscape.
		if (this.myHorseAtlasTasks != null) {
			TextureAtlasLoadTask task = this.myHorseAtlasTasks[0];
			if (!task.isFinished()) {
				task.cancel();
			}
			TextureAtlas atlas = task.getAtlas();
			if (atlas != null) {
				atlas.dispose();
			}
			task = this.myHorseAtlasTasks[1];
			if (!task.isFinished()) {
				task.cancel();
			}
			atlas = task.getAtlas();
			if (atlas != null) {
				atlas.dispose();
			}
			this.myHorseAtlasTasks = null;
		}
		if (this.myHorseSources != null) {
			HorseSource source = this.myHorseSources[0];
			if (source != null) {
				source.dispose();
			}
			source = this.myHorseSources[1];
			if (source != null) {
				source.dispose();
			}
			this.myHorseSources = null;
		}
		this.myYoStage = null;
		super.doDispose();
	}

	protected void doInit() {
		
	}

	protected void doLayout() {
		this.myRootPart.layout();
		// The precipitation box exists only after attach, so a layout before attach lays out just
		// the root part.
		if (this.myPrecipiBox != null) {
			this.myPrecipiBox.setSize(this.getWidth(), this.getHeight());
		}
	}

	protected void doStageModelChange(YoStageModelDelta delta) {
	}

	public String getAssetsTextureDir() {
		return this.assetsDir;
	}

	public String getClimateId() {
		return this.myClimateId;
	}

	public TaskGroup getContentTask() {
		return this.myContentTask;
	}

	public HorseSource getHorseSource(int type) {
		// Returns null until requestHorseSource has built that source.
		return this.myHorseSources[type];
	}

	public final YoStage getHost() {
		return this.myYoStage;
	}

	public final LandPart getLand() {
		return this.myView.land;
	}

	public final LandscapeRootPart getRootPart() {
		return this.myRootPart;
	}

	public final YoStageModel getStageModel() {
		return this.myYoStage.getModel();
	}

	public final LandscapeView getView() {
		return this.myView;
	}

	public int getViewportHeight() {
		return this.myViewportHeight;
	}

	public int getViewportWidth() {
		return this.myViewportWidth;
	}

	public YoStage getYostage() {
		return this.myYoStage;
	}

	/**
	 * True while content task errors are waiting for resumeContentTasks.
	 */
	public boolean haveContentTasks() {
		return this.myContentErrorEvents.size() != 0;
	}

	/**
	 * The stage, the info and the assets path are stored before doInit and the root part's init
	 * run; onInit fires last.
	 */
	public final void init(YoStage stage, LandscapeInfo info) {
		this.myIsInitialised = true;
		this.myYoStage = stage;
		this.setStage(stage.getStage());
		this.info = info;
		this.assetsDir = info.getLocalPath();
		this.initHorseTasks(stage);
		this.doInit();
		this.myRootPart.init();
		this.onInit.dispatch(null);
	}

	public boolean isInitialised() {
		return this.myIsInitialised;
	}

	public boolean isSeasonLoading() {
		return this.mySeasonLoadRequestCounter != 0;
	}

	/**
	 * A child's depth is its pseudoZ converted from pixels to meters when that is set, and
	 * otherwise its distance. The scan stops at the first visible child nearer than z, and
	 * invisible children never stop it. With visible depths 100 and 50 and z 70, the new object
	 * goes in at index 1, between them.
	 */
	public void nestAtDistance(DisplayObjectContainer where, DisplayObject what, float z) {
		int n = 0;
		for (int i = 0; i < where.getChildren().size(); ++i) {
			DisplayObject c = where.getChildAt(i);
			if (c.isVisible()) {
				float zc = c.distance;
				if (!Float.isNaN(c.pseudoZ)) {
					zc = c.pseudoZ / this.myView.getPixelsPerMeter();
				}
				if (zc < z) {
					break;
				}
			}
			n = i + 1;
		}
		where.addChildAt(what, n);
	}

	/**
	 * Each finish pairs with an earlier notifyOnSeasonLoadStart. Going below zero throws with the
	 * debug log, and reaching zero fires onSeasonLoadFinish once every overlapping load is done.
	 */
	public void notifyOnSeasonLoadFinish(Task2 t) {
		--this.mySeasonLoadRequestCounter;
		if (this.mySeasonLoadRequestCounter < 0) {
			throw new RuntimeException("mySeasonLoadRequestCounter < 0, log...\n" + DebugLog.logBuffer);
		}
		if (mySeasonLoadRequestCounter == 0) {
			onSeasonLoadFinish.dispatch(null);
		}
	}

	public void notifyOnSeasonLoadStart() {
		this.mySeasonLoadRequestCounter++;
	}

	public void opened() {
		this.myRootPart.opened();
	}

	/**
	 * A cached source answers at once, and a finished task builds the source straight away.
	 * Otherwise a one-shot finish listener builds it, and the task is started only if it is not
	 * already running, so concurrent requests share one load.
	 */
	public void requestHorseSource(int type, HorseSource.Callback callback) {
		int role = type;
		if (this.myHorseSources[type] != null) {
			callback.onReady(this.myHorseSources[type]);
			return;
		}
		TextureAtlasLoadTask task = this.myHorseAtlasTasks[type];
		if (task.isFinished()) {
			this.requestHorseSource(type, task, callback);
			return;
		}
		task.onFinishSignal.add(new Listener<Event>() {
			public void onEvent(Event event) {
				task.onFinishSignal.remove(this);
				Landscape.this.requestHorseSource(role, task, callback);
			}
		});
		if (!task.isRunning()) {
			task.start();
		}
	}

	public void resumeContentTasks(boolean updateContent, boolean o) {
		if (this.myContentErrorEvents.size() == 0) {
			return;
		}
		// The list is swapped for a fresh one before any retry runs, so errors raised during the
		// retries are collected for the next resume instead of joining this loop.
		ArrayList<TaskEvent> oldTasks = this.myContentErrorEvents;
		this.myContentErrorEvents = new ArrayList();
		for (int i = 0; i < oldTasks.size(); ++i) {
			TaskEvent te = oldTasks.get(i);
			te.getRetryCallback().onResult(updateContent, o);
		}
	}

	public void setClimateId(String climate) {
		this.myClimateId = climate;
	}

	public void setupScreenshot(String path) {
	}

	public void setupVideoCapture(String path) {
	}

	/**
	 * The old view is taken off the root part and unsubscribed. The new view is added only if it
	 * is not already the root part's child; then the landscape takes its size and onViewChange
	 * fires.
	 */
	public void setView(LandscapeView v) {
		if (this.myView == v) {
			return;
		}
		if (this.myView != null) {
			this.myRootPart.remove(this.myView);
			this.myView.onResize.remove(this.onViewResize);
		}
		if (this.myRootPart != v.parent) {
			this.myRootPart.add(v);
		}
		v.onResize.add(this.onViewResize);
		this.myView = v;
		this.setSize(this.myView.getWidth(), this.myView.getHeight());
		this.onViewChange.dispatch(null);
	}

	public final void setViewport(int width, int height) {
		// An unchanged size returns early, and a zero width or height is logged and ignored,
		// keeping the previous viewport. Any other change stores both values and invalidates.
		if (MathUtils.isEqual(this.myViewportWidth, width) && MathUtils.isEqual(this.myViewportHeight, height)) {
			return;
		}
		if (width != 0 && height != 0) {
			this.myViewportWidth = width;
			this.myViewportHeight = height;
			this.invalidate();
			return;
		}
		DebugLog.logSevere("Landscape.setViewWidth(), unexpected input, viewportWidth=" + width + ", viewportHeight=" + height);
	}

	public void specialEvent(String eventName) {
		this.myRootPart.specialEvent(eventName);
	}

	public String toString() {
		return super.toString();
	}

	/**
	 * Builds and caches the source from the loaded atlas. A null atlas, or source arrays already
	 * nulled by dispose, answer the callback with null instead.
	 */
	private void requestHorseSource(int type, final TextureAtlasLoadTask task, final HorseSource.Callback callback) {
		task.loadAtlas(atlas -> {
			if (atlas == null) {
				callback.onReady(null);
				return;
			}
			if (Landscape.this.myHorseSources == null) {
				DebugLog.failWithStack("myHorseSources is null");
				callback.onReady(null);
				return;
			}
			Landscape.this.myHorseSources[type] = Horse.createHorseSource(type, atlas);
			callback.onReady(Landscape.this.myHorseSources[type]);
		});
	}
	
	/**
	 * Needs init to have run, since PrecipiBox and getStageModel use the stored stage. Passing
	 * info subscribes to its changes, which detach removes; attach() without info subscribes to
	 * nothing.
	 */
	public final void attach(LandscapeInfo info) {
		this.myRootPart.attach();
		this.doAttach();
		if (info != null) {
			this.info = info;
			info.onChange.add(this.onInfoChange);
		}

		this.myPrecipiBox = new PrecipiBox(this.myYoStage);
		this.myPrecipiBox.setPlay(this.isPlay());
		this.myPrecipiBox.setSize(this.getWidth(), this.getHeight());
		this.addChild(this.myPrecipiBox);

		this.getStageModel().onChange.add(this.onStageModelChange);
	}
}
