/*
 * Shows a rainbow arc in the sky on some days and fades it in or out. Sky and visibility changes
 * refresh a cached flag for rain between sunrise and sunset, then invalidate the box. doValidate
 * combines that flag with an observed sun, a temperature from 5 to 25 and a seeded random draw to
 * choose a target visibility. setTargetVisibility hooks onFadeTick onto the stage ticker until the
 * fade factor reaches 0 or 1. updateRainbow multiplies that factor with sun, overcast and air
 * factors to get the effect's alpha.
 */
package yo.lib.gl.stage.sky.rainbow;

import java.util.List;
import java.util.Random;

import app.events.ValueEvent;
import app.render.BaseTexture;
import rs.lib.gl.effect.RainbowEffect;
import rs.lib.mp.astro.RiseSetCalculator;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.time.DateUtil;
import rs.lib.time.Moment;
import rs.lib.util.MathUtils;

import yo.lib.gl.stage.model.YoStageModelDelta;
import yo.lib.gl.stage.sky.Sky;
import yo.lib.gl.stage.sky.SkyPartBox;
import yo.lib.gl.stage.sky.model.SkyModel;
import yo.lib.gl.stage.sky.model.SkyModelDelta;
import yo.lib.model.location.LocationUtil;
import yo.lib.model.location.weather.CurrentWeather;
import yo.lib.model.location.weather.ForecastWeather;
import yo.lib.model.location.weather.LocationWeather;
import yo.lib.model.location.weather.WeatherInterval;
import yo.lib.model.weather.model.MomentWeather;

public class RainbowBox extends SkyPartBox {

	/**
	 * Fade rate per millisecond of ticker time, so a full fade from 0 to 1 takes about 1000 ms.
	 */
	private static final float FADE_ALPHA_SPEED_PER_MS = 0.001f;
	
	public RainbowBox(Sky sky) {
		super(sky);
	}

	/**
	 * A live moment with current precipitation counts at once. Otherwise the forecast intervals
	 * from the one holding sunrise through the one holding sunset are scanned, and any
	 * precipitation among them gives true.
	 */
	private boolean haveRainBetweenSunriseAndSunset() {

		LocationWeather weather = this.getStageModel().getLocation().weather;
		
		CurrentWeather current = weather.current;

		if (this.getStageModel().moment.isLive() && current.have() && current.weather.sky.precipitation.isPrecipitation()) {
			return true;
		}
		
		ForecastWeather forecast = weather.forecast;
		if (!forecast.have())
			return false;

		// Rise and set arrive as hours, which are added to the moment's local day and converted
		// through its time zone before the forecast lookup.
		RiseSetCalculator riseSet = this.getStageModel().momentModel.day.getSunRiseSetTime();
		double dSunrise = riseSet.getRiseTime();
		double dSunset = riseSet.getSetTime();

		Moment moment = this.getStageModel().moment;
		float timeZone = moment.getTimeZone();
		long tSunriseGmt = DateUtil.addHours(moment.getLocalDay(), (float) dSunrise);
		long tSunsetGmt = DateUtil.addHours(moment.getLocalDay(), (float) dSunset);

		long tSunrise = DateUtil.fromGmtOffset(tSunriseGmt, timeZone);
		long tSunset = DateUtil.fromGmtOffset(tSunsetGmt, timeZone);

		List<WeatherInterval> forecastPoints = forecast.getForecastIntervals();

		int index0 = forecast.findForecastPointIndexForGmt(tSunrise);
		// A sunrise before the first forecast point starts the scan at interval 0.
		if (index0 == -1)
			index0 = 0;
		int index1 = forecast.findForecastPointIndexForGmt(tSunset);
		
		// Bounds are inclusive: indices 2 and 5 check intervals 2 to 5. An index1 of -1 runs no
		// iteration, so the result is false.
		for (int i = index0; i < index1+1; i++) {
			if (forecastPoints.get(i).getWeather().sky.precipitation.isPrecipitation()) {
				return true;
			}
		}

		return false;
	}

	private Random myRandomGenerator = new Random();

	private RainbowEffect myRainbow;
	
	private void randomiseRainbow(RainbowEffect rainbow) {
		
		float alpha = 0.2333855f;

		// these random values are drawn but not used
		Math.random();
		Math.random();
		Math.random();
		Math.random();

		{
			// randomise arc parameters
			float radius = (float)(Math.random() * 200 + 350); 
			float elevation = (float)(Math.random() * 0.6);
			float elevationSign = Math.random() < 0.5 ? -1 : 1;
			float width = 120;
			
			float skyWidth = this.getWidth();

			// set parameters

			rainbow.setRadius(radius);

			// Radius 400 gives middleDx of about 201.9, acos of about 1.042 and beta of about
			// 0.529, so the arc spans -2.612 to -0.529 radians. Larger radii trim less of the
			// ends.
			float middleDx = radius - 198.0829f;
			
			float beta = (float)Math.acos(middleDx / radius);
			beta = (float)(Math.PI / 2 - beta);

			rainbow.setAngles((float) -Math.PI + beta, -beta);

			rainbow.setWidth(width);

			// Elevation is in [0, 0.6), so 0.3 with a negative sign on a box 1000 wide moves the
			// centre from 500 to 200.
			float dx = elevationSign * elevation * skyWidth;
			rainbow.setX(this.getWidth() / 2 + dx);
			this.myModelY = middleDx;
			this.myModelAlpha = alpha;
		}
		
		this.updateRainbow();
	}

	/**
	 * Each tick moves myFadeAlpha by timeDelta times the rate, so a 16 ms tick changes it by
	 * 0.016. The target is read on every tick, so flipping it mid-fade just reverses the
	 * direction.
	 */
	private Listener<Event> onFadeTick = new Listener<Event>() {
		@Override
		public void onEvent(rs.lib.mp.event.Event e) {
			boolean done;
			
			long dt = getStageModel().ticker.timeDelta;

			if (myTargetVisibility) {
				myFadeAlpha += dt * FADE_ALPHA_SPEED_PER_MS;
				if (myFadeAlpha > 1) {
					myFadeAlpha = 1;
					done = true;
				}
				else {
					done = false;
				}
			}
			else {
				myFadeAlpha -= dt * FADE_ALPHA_SPEED_PER_MS;
				if (myFadeAlpha < 0) {
					myFadeAlpha = 0;
					done = true;
					myRainbow.setVisible(false);
				}
				else {
					done = false;
				}
			}
			RainbowBox.this.updateRainbow();

			// Clearing myIsFading lets the next target change register the listener again.
			if (done) {
				myIsFading = false;
				getStageModel().ticker.listeners.remove(onFadeTick);
			}
		}
	};

	private float myModelY = 0;
	private float myModelAlpha = 1;
	
	/**
	 * Local day of the last randomisation; 0 means no arc has been placed yet.
	 */
	private long myRandomiseDate = 0;
	
	boolean myHaveRainBetweenSunriseAndSunset = false;

	private boolean myTargetVisibility = false;
	private float myFadeAlpha = 0;
	private boolean myIsFading = false;

	@Override
	protected void doContentVisible(boolean visible) {
		if (!visible) return;

		this.updateHaveRainBetweenSunriseAndSunset();
		
		this.invalidate();
	}

	@Override
	protected void doDispose() {
		if (this.myIsFading) {
			this.myIsFading = false;
			this.getStageModel().ticker.listeners.remove(this.onFadeTick);
		}
		super.doDispose();
	}

	@Override
	protected void doSkyChange(ValueEvent e) {
		SkyModelDelta delta = (SkyModelDelta) e.value;
		
		// Size-only changes revalidate without recomputing the rain flag. The flag is refreshed
		// for full changes, or for stage deltas that are full or touch weather.
		if (delta.all || delta.stageDelta != null || delta.size) {
			
			if (delta.all) {
				this.updateHaveRainBetweenSunriseAndSunset();
			}
			else {
				YoStageModelDelta yoDelta = delta.stageDelta;
				if (yoDelta != null) {
					if (yoDelta.all || yoDelta.weather) {
						this.updateHaveRainBetweenSunriseAndSunset();
					}
				}
			}
			
			this.invalidate();
		}
	}

	private void updateHaveRainBetweenSunriseAndSunset() {
		myHaveRainBetweenSunriseAndSunset = this.haveRainBetweenSunriseAndSunset();
	}

	@Override
	protected void doValidate() {

		SkyModel model = this.getSkyModel();

		Moment moment = this.getStageModel().moment;
		
		long t = moment.getLocalDay();
		
		boolean sunObserved = model.isSunObserved();
		boolean showingStage = this.isContentVisible() && this.getStageModel().haveFun();
		// Without an observed sun or a showing stage, the rainbow is hidden at once with no fade.
		// The target is also reset, so a later show fades it in again.
		if (!(sunObserved && showingStage)) {
			if (myRainbow != null) {
				myRainbow.setVisible(false);
				myTargetVisibility = false;
			}
			return;
		}
		
		// The seed mixes the numeric location id with the GMT time divided by 3600000. Repeated
		// validations in one such span at one place draw the same value, roughly one in ten below
		// 0.1, so the decision does not flicker.
		long daysSinceEpoch = this.getStageModel().momentModel.moment.getGmt() / 3600000L;
		String locationId = this.getStageModel().getLocation().getResolvedId();
		long locationIdLong = LocationUtil.getLong(locationId);
		if (DateUtil.isZero(locationIdLong)) throw new IllegalStateException("Unexpected locationId, not a long, id=" + locationId);
		
		myRandomGenerator.setSeed((locationIdLong + daysSinceEpoch) * 1111151);
		float value = myRandomGenerator.nextFloat();
		
		MomentWeather weather = this.getStageModel().getWeather();
		float temperature = weather.temperature.getValue();
		boolean temperatureIsOk = weather.have && temperature >= 5 && temperature <= 25;
		
		boolean targetVisibility = 
				temperatureIsOk &&
				myHaveRainBetweenSunriseAndSunset && 
				value < 0.1f
		;

		if (targetVisibility && myRainbow == null) {
			this.name = "RainbowBox";
			BaseTexture texture = this.mySky.getYoStage().getTextureController().rainbowTextureTask.getTexture();
			myRainbow = new RainbowEffect(texture);
			this.addChild(myRainbow);
		}

		if (myRainbow == null) return;

		this.setTargetVisibility(targetVisibility);

		if (!myRainbow.isVisible()) return;

		// Randomise the first time. After that, only when the moment is today and its local day
		// differs from the stored one.
		boolean doRandomise = DateUtil.isZero(myRandomiseDate) || (
				(moment.isToday() && myRandomiseDate != t)
				) ? true : false
				;
		
		if (doRandomise) {
			myRandomiseDate = t;
			this.randomiseRainbow(myRainbow);
		}

		this.updateRainbow();
	}

	private void setTargetVisibility(boolean targetVisibility) {
		if (myTargetVisibility == targetVisibility) return;
		
		myTargetVisibility = targetVisibility;
		
		if (myTargetVisibility) {
			myRainbow.setVisible(true);
		}
		
		// A running fade's listener picks up the new target on its next tick.
		if (myIsFading) return;
		
		myIsFading = true;
		this.getStageModel().ticker.listeners.add(this.onFadeTick);
		this.updateRainbow();
	}

	private void updateRainbow() {
		myRainbow.setY(this.getHeight() + myModelY);

		double sunAngleAboveHorizon = this.getStageModel().getAstro().sunMoonState.sunPosition.elevation;

		float skyOvercastAlpha = 1 - this.getStageModel().getWeather().sky.getOvercastTransitionPhase();

		float airAlpha = 1 - this.getStageModel().air.distanceAirAlpha(1500);

		float alpha0 = 5;
		float alpha1 = 10;
		// A sun elevation between 5 and 10 maps to a factor from 0 to 1.
		float sunAlpha = MathUtils.interpolate((float) sunAngleAboveHorizon, alpha0, alpha1, 0, 1);
		// With fade 0.5, model alpha 0.2333855 and the other factors at 1, the alpha is about
		// 0.117.
		float alpha = myFadeAlpha * this.myModelAlpha * sunAlpha * skyOvercastAlpha * airAlpha;
		
		myRainbow.setAlpha(alpha);
	}

	public void test() {
		this.randomiseRainbow(myRainbow);
	}


}
