/*
 * A task group that switches the stage to a location, keeping the stage hidden while it works. An
 * init step resolves the abstract id. When no LocationInfo is known for that id, it adds a
 * download child whose finish listener calls loadWeather; otherwise it calls loadWeather directly.
 * loadWeather adds a weather load child, picks the landscape id and selects the location on the
 * stage model. applyLocation runs only after both the init step and any download have finished; it
 * applies the location and moment models and loads a new landscape when the id differs. doFinish
 * shows the stage and installs that landscape, or on cancel stops a pending download.
 */
package yo.host.sensor;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import app.core.SystemContext;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.task.Task2;
import rs.lib.mp.task.TaskEvent;
import rs.lib.mp.task.TaskGroup;
import rs.lib.mp.task.ThreadedTask;
import rs.lib.util.CoreUtils;

import yo.host.YoHost;
import yo.host.migration2.HostConfig;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.LandscapeLoadTask;
import yo.lib.gl.stage.landscape.LandscapeLoadTaskFactory;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.weather.LocationWeather;
import yo.lib.model.weather.WeatherLoadTask;
import yo.lib.model.weather.WeatherRequest;

public class SelectLocationTask extends TaskGroup {
	private LocationInfoDownloadTask myLocationInfoTask;
	private LandscapeLoadTask myLandscapeTask;
	private String myAbstractId;
	private String myPreferredId;
	private String myResolvedId;
	private YoStage stage;

	public SelectLocationTask(YoStage stage, String abstractId) {
		super();
		this.myInfoFinishListener = new Listener<Event>() {
			@Override
			public void onEvent(Event e) {
				// The download field is cleared before anything else, so the init callback's null
				// check sees the download as done; the listener then detaches itself.
				Task2 task = myLocationInfoTask;
				myLocationInfoTask = null;
				task.onFinishSignal.removeListener(this);
				// A failed download stops here, so neither weather nor landscape is loaded.
				if (!task.isSuccess()) return;
				loadWeather();
				// If the init step has not finished yet, its callback will call applyLocation,
				// because myLocationInfoTask is already null by then.
				if (myInitDone) {
					applyLocation();
				}
			}
		};
		// Runs when the threaded init step finishes. While info is still downloading, the
		// landscape step waits for myInfoFinishListener, since loadWeather sets myResolvedId.
		this.myInfoFinishCallback = new Task2.FinishCallback() {
			@Override
			public void onFinish(TaskEvent e) {
				// A failed init step leaves myInitDone false, so the download listener will not
				// apply the location either.
				if (!e.getTask().isSuccess()) return;
				myInitDone = true;
				if (myLocationInfoTask != null) return;
				applyLocation();
			}
		};
		this.stage = stage;
		this.myAbstractId = abstractId;
		setUserCanCancel(true);
		setName("SelectLocationTask, abstractId=" + abstractId);
	}

	@Override
	protected void doFinish(TaskEvent event) {
		super.doFinish(event);
		if (isCancelled()) {
			if (myLocationInfoTask != null) {
				// Cancellation is sent to the main thread and re-checked there, because the
				// download may have finished and cleared the field by the time the posted code
				// runs.
				SystemContext.getInstance().mainThreadDispatcher.post(new Function0<Unit>() {
					@Override
					public Unit invoke() {
						if (myLocationInfoTask == null || !myLocationInfoTask.isRunning()) {
							return null;
						}
						myLocationInfoTask.cancel();
						return null;
					}
				});
			}
		} else {
			// The stage is shown again even on error, but a loaded landscape is installed only
			// when there is no error.
			this.stage.setVisible(true);
			if (this.getError() != null) {
				return;
			}
			// myLandscapeTask stays null when the landscape id did not change, so the current
			// landscape is kept.
			if (this.myLandscapeTask != null) {
				this.stage.setLandscape(this.myLandscapeTask.landscape);
			}
		}
	}

	@Override
	protected void doInit() {
		super.doInit();
		ThreadedTask task = new ThreadedTask(SystemContext.getInstance().mainThreadDispatcher, () -> {
			LocationManager manager = YoHost.getInstance().getModel().getLocationManager();
			String id = manager.resolveId(SelectLocationTask.this.myAbstractId);
			LocationInfoCollection ic = LocationInfoCollection.geti();
			LocationInfo info = ic.get(id);
			if (info == null) {
				ServerLocationInfoRequest request = new ServerLocationInfoRequest(id);
				request.clientItem = "SelectLocationTask";
				myLocationInfoTask = new LocationInfoDownloadTask(request, manager);
				myLocationInfoTask.setName("LocationInfoDownloadTask from SelectLocationTask");
				myLocationInfoTask.onFinishSignal.add(myInfoFinishListener);
				SelectLocationTask.this.add(myLocationInfoTask, true);
			} else {
				loadWeather();
			}
		});
		// The callback sets myInitDone and, when no download is pending, applies the location.
		task.onFinishCallback = this.myInfoFinishCallback;
		this.add(task);
	}

	@Override
	protected void doStart() {
		this.stage.setVisible(false);
		super.doStart();
	}

	private void loadWeather() {
		SystemContext.getInstance().checkMainThread();
		YoHost host = YoHost.getInstance();
		HostConfig model = host.getModel();
		SystemContext.getInstance().isNetworkConnected();

		LocationManager locationManager = model.getLocationManager();
		WeatherRequest weatherRequest = locationManager.createWeatherRequest(this.myAbstractId, "current");
		weatherRequest.clientItem = "selectLocationTask";
		WeatherLoadTask task = new WeatherLoadTask(weatherRequest);
		task.setName(task.getName() + " from onLocationInfoKnown.SelectLocationTask");
		// The weather child times out after 2000 ms and offers the user no retry after an error.
		task.setTimeoutMs(2000);
		task.setUserCanRetryAfterError(false);
		this.add(task, true);
        // An id given through setPreferredId takes priority over the shortcut manager's lookup for
        // the abstract id.
        String resultId = this.myPreferredId;
        if (resultId == null) {
            resultId = YoHost.getInstance().getShortcutManager().findLandscapeId(this.myAbstractId);
        }
        this.myResolvedId = resultId;
        this.stage.getModel().getLocation().select(this.myAbstractId);
	}

	private void applyLocation() {
		myLandscapeTask = null;
		// The current landscape's id is compared with the resolved id; when they differ, the old
		// landscape is closed before the models are applied.
		String newId = stage.getLandscape().info.getId();
		boolean landscapeChanged = !CoreUtils.areEqual(newId, myResolvedId);
		if (landscapeChanged) {
			stage.closeLandscape();
		}
		MomentModel momentModel = stage.getModel().momentModel;
		Location location = momentModel.location;
		location.apply();
		LocationWeather weather = location.weather;
		momentModel.apply();
		// For example, if the current landscape is "a" and the resolved id is "a", nothing is
		// closed or loaded; if the resolved id is "b", "a" is closed and a load task for "b" is
		// added.
		if (Boolean.valueOf(CoreUtils.areEqual(newId, myResolvedId)).booleanValue()) {
			return;
		}
		myLandscapeTask = LandscapeLoadTaskFactory.build(stage, myResolvedId);
		add(myLandscapeTask, true);
	}

	public String getAbstractId() {
		return this.myAbstractId;
	}

	/**
	 * This only takes effect if it is called before loadWeather runs, which happens during the
	 * init step.
	 */
	public void setPreferredId(String value) {
		this.myPreferredId = value;
	}

	private Listener myInfoFinishListener;
	private Task2.FinishCallback myInfoFinishCallback;
	private boolean myInitDone;
}
