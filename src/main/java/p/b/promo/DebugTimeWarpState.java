/*
 * Promo step that pins the clock and weather to fixed values, selects a landscape in summer, and
 * then advances the moment from doTick() as a small state machine. Step 1 waits 4 s after begin().
 * Step 2 runs time forward until 20:19 or later with a minute above 18. Step 3 runs it faster
 * until a day of month of at least 11 at 15:01 or later. Step 4 waits 5 s and finishes. Time
 * speeds scale down with DebugLog.uiScale, and finishing turns off two landscape debug flags.
 */
package p.b.promo;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import kotlinx.serialization.json.JsonObject;

import app.core.DebugLog;
import app.core.SystemContext;

import app.landscape.windmill.StationLandscape;
import app.main.AppController;
import p.b.location.LocationModelHolder;

import rs.lib.mp.event.Event;
import rs.lib.mp.time.DateUtil;
import rs.lib.time.Moment;

import yo.host.YoHost;
import yo.lib.debug.DebugWeatherUtil;
import yo.lib.gl.stage.landscape.monitors.NewYearMonitor;
import yo.lib.gl.stage.landscape.parts.SnowmanPart;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.climate.SeasonMap;
import yo.lib.model.location.moment.MomentModel;

/**
 * Scenario step that fast-forwards the local time through the evening and the next day.
 */
public class DebugTimeWarpState extends BaseScenarioStep {

	private long stepStartTime;

	/**
	 * 0 means prepared but not begun; begin() moves it to 1 and doTick() moves it through to 4.
	 */
	private int step = 0;

	public DebugTimeWarpState(ScenarioController sc) {
		super(sc);
	}

	@Override
	protected void prepare()   {
		this.step = 0;
		LocationModelHolder holder = this.scenarioController.getController().getModel();
		Location location = holder.getLocation();
		MomentModel model = holder.getMomentModel();
		float timeZone = model.moment.getTimeZone();
		
		// apply fixed time, fill debug data
		long gmt = (long) (DateUtil.fromComponents(2014, 9, 9, 5, 12, 0) - location.getInfo().getTimeZone() * 3.6E06F);
		DateUtil.setFixedTime(gmt);

		gmt = DateUtil.fromComponents(2014, 9, 10, (int) (20.0F - timeZone), 4, 0) - (int) timeZone;
		model.moment.setGmt(gmt);

		// This may already call begin() before the debug weather below is set, if no landscape
		// task is returned and the season is not loading.
		this.playScenario("com.yowindow.station", SeasonMap.SEASON_SUMMER);
		

		JsonObject currentJson = this.scenarioController.loadJson("currentForPromo");
		currentJson = DebugWeatherUtil.adjustCurrentDomStartTime(currentJson, gmt);
		location.weather.current.setDebugJson(currentJson);

		JsonObject forecastJson = this.scenarioController.loadJson("forecastForPromo");
		forecastJson = DebugWeatherUtil.adjustForecastDomStartTime(forecastJson, timeZone);
		location.weather.forecast.setDebugJson(forecastJson);

		final Location finalLocation = location;
		// The location name comes from the scenario's locale settings. The location manager is
		// invalidated and applied on the main thread so the new name is shown.
		SystemContext.getInstance().mainThreadDispatcher.post(new Function0<Unit>(){
			@Override
			public Unit invoke() {
				finalLocation.getMainInfo().setName(scenarioController.localeSettings.getName(9));
				LocationManager manager = YoHost.getInstance().getModel().getLocationManager();
				manager.invalidate();
				manager.apply();
				return null;
			}
		});
	}
	
	@Override
	protected void begin() {
		this.step = 1;
		this.stepStartTime = System.currentTimeMillis();
		// The cast requires the selected landscape to be a StationLandscape.
		StationLandscape landscape = (StationLandscape)this.scenarioController.getController().getStageHolder().sceneView.yostage.getLandscape();
		landscape.trainsPart.startPassengerTrain();
	}


	@Override
	protected void doTick(long deltaMs) {
		super.doTick(deltaMs);
		AppController controller = this.scenarioController.getController();
		MomentModel model = controller.getModel().getMomentModel();
		Moment moment = model.moment;
		if (this.step  == 1) {
			if ((System.currentTimeMillis() - this.stepStartTime) < 4000) return;
			this.step = 2;
			this.stepStartTime = System.currentTimeMillis();
			return;
		}
		if (this.step == 2) {
			// At uiScale 1, each real second adds 1,200,000 ms, which is 20 minutes. For example,
			// a 16 ms frame adds 19,200 ms.
			long d = (long)(deltaMs * 1200000L / 1000.0F / DebugLog.uiScale);
			long localTimeMs = moment.getLocalTime() + d;
			moment.setLocalTime(localTimeMs);
			moment.apply();
			model.invalidateAll();
			model.apply();
			if (DateUtil.getHour(localTimeMs) >= 20 && DateUtil.getMinute(localTimeMs) > 18) {
				this.step = 3;
				this.stepStartTime = System.currentTimeMillis();
			}
			return;
		}
		if (this.step == 3) {
			// At uiScale 1, each real second adds 14,400,000 ms, which is 4 hours, twelve times
			// faster than step 2.
			long d = (long)(deltaMs * 14400000L / 1000.0F / DebugLog.uiScale);
			long localTimeMs = moment.getLocalTime() + d;
			moment.setLocalTime(localTimeMs);
			moment.apply();
			model.invalidateAll();
			model.apply();
			if (DateUtil.getDayOfMonth(localTimeMs) >= 11 && DateUtil.getHour(localTimeMs) >= 15 && DateUtil.getMinute(localTimeMs) > 0) {
				this.step = 4;
				this.stepStartTime = System.currentTimeMillis();
			}
			return;
		}

		if (this.step == 4) {
			if ((System.currentTimeMillis() - this.stepStartTime) < 5000) return;
			this.finish();
		}
	}

	@Override
	protected void doFinish() {
		NewYearMonitor.DEBUG = false;
		SnowmanPart.DEBUG = false;
	}
}
