/*
 * Holds a landscape scene's shared state around one MomentModel: view direction, play state,
 * display flags and the thunder, air, light, new-year and egg-hunt sub-models. Changes are
 * batched: moment-model events and value-changing setters call requestDelta, which creates or
 * reuses a single pending YoStageModelDelta and invalidates myValidateAction. When that notifier
 * runs validate, the pending delta is dispatched once on onChange and cleared. apply() runs
 * momentModel.apply() and then flushes the notifier. findColorTransform mixes distance air cover,
 * thunder flash and ambient light into an 8-float color vector.
 */
package yo.lib.gl.stage.model;

import app.core.DebugLog;
import app.eventloop.Notifier;
import app.core.color.ColorUtils;
import app.core.color.HslColor;
import app.core.color.HslConverter;
import app.audio.AudioSession;
import app.events.Signal;
import app.events.ValueEvent;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.time.Moment;
import rs.lib.time.Ticker;

import yo.lib.gl.effects.eggHunt.EggHuntModel;
import yo.lib.gl.stage.landscape.monitors.NewYearMonitor;
import yo.lib.model.location.Location;
import yo.lib.model.location.moment.MomentAstro;
import yo.lib.model.location.moment.MomentDay;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.moment.MomentModelDelta;
import yo.lib.model.weather.model.MomentWeather;

public class YoStageModel {
	public static float DEFAULT_VIEW_ANGLE = 180;
	/**
	 * Delta gathered since the last onChange dispatch; null when nothing is pending. validate
	 * takes it and resets it to null.
	 */
	private YoStageModelDelta myDelta = null;
	private boolean myIsPlay = false;
	private float myViewDirection = DEFAULT_VIEW_ANGLE;
	public String clipDir = "clip";
	public int appRole = 0;
	public String name;
	public long uin = 0L;
	/**
	 * Counts constructions, so the first model gets uin 1, the second 2, and so on.
	 */
	private static long ourUin = 0L;
	/**
	 * Scratch HSL reused by the snow branches of findColorTransform and replaced by whatever toHsl
	 * returns.
	 */
	private HslColor myTempHsl = new HslColor();
	public YoStageDebugModel debugModel = new YoStageDebugModel();
	private boolean myIsFun = true;
	private boolean myIsAnimatePhotoLandscapes = true;
	private float myScreenTopY = 0;
	public float medMaskPercent;
	public static int MOON_LIGHT_COLOR = 0xdbd8a2;
	private Notifier myValidateAction;
	public MomentModel momentModel;
	public Moment moment;
	public ThunderModel thunder;
	public AudioSession soundManager;
	public NewYearMonitor newYearMonitor;
	public Ticker ticker;
	public AirModel air;
	public LightModel light;
	public EggHuntModel eggHuntModel;
	public Signal<Event> onChange;
	public Signal<Event> onPlayChange;
	
	
	public YoStageModel(MomentModel momentModel, AudioSession soundManager) {
		ourUin++;
		this.uin = ourUin;

		this.ticker = new Ticker();
		this.momentModel = momentModel;
		this.soundManager = soundManager;
		this.moment = this.momentModel.moment;
		this.onChange = new Signal();
		this.onPlayChange = new Signal();
		// onMomentModelChange is a field initializer, so it is already non-null here; this same
		// instance is removed in dispose.
		this.momentModel.onChange.add(this.onMomentModelChange);
		this.thunder = new ThunderModel(this);
		this.air = new AirModel(this);
		this.light = new LightModel(this);
		this.newYearMonitor = new NewYearMonitor(this);
		this.eggHuntModel = new EggHuntModel();
		
		// Must exist before the synthetic event below, because requestDelta invalidates it.
		this.myValidateAction = new Notifier(this.validate, "YoStageModel.validate()");
		// Pushes a synthetic all-changed delta so the sub-models and the first pending delta
		// reflect the initial moment; it has no effect while the location has no info.
		MomentModelDelta delta = new MomentModelDelta();
		delta.all = true;
		ValueEvent e = new ValueEvent(Event.Companion.getChange(), delta);
		this.onMomentModelChange(e);
	}
	
	/**
	 * Does nothing until the location has info. The all flag is only ever set here, never cleared,
	 * so several changes before one dispatch still report all, while weather and day keep the
	 * latest values.
	 */
	private void onMomentModelChange(ValueEvent e) {
		if (this.momentModel.location.getInfo() != null) {
			this.thunder.onMomentModelChange(null);
			this.light.invalidateOvercastSheetLight();
			this.air.updateMistColor();
			this.light.onMomentModelChange();
			this.air.onMomentModelChange();
			MomentModelDelta momentDelta = (MomentModelDelta) e.value;
			YoStageModelDelta delta = this.requestDelta();
			if (momentDelta.all) {
				delta.all = true;
			}
			delta.momentModelDelta = momentDelta;
			delta.weather = momentDelta.weather;
			delta.day = momentDelta.day;
		}
	}
	
	public void apply() {
		this.momentModel.apply();
		this.myValidateAction.flush();
	}
	
	/**
	 * If the notifier fires with no pending delta, it logs and dispatches nothing. The delta is
	 * detached before dispatch, so listeners that request a new delta get a fresh one.
	 */
	private Runnable validate = new Runnable() {
		@Override
		public void run() {
			if (myDelta == null) {
				DebugLog.logSevere("YoStageModel.validate(), myDelta instanceof null");
				return;
			}
			
			YoStageModelDelta delta = myDelta;
			myDelta = null;
			delta.model = YoStageModel.this;
			ValueEvent e = new ValueEvent(Event.Companion.getChange(), delta);
			YoStageModel.this.onChange.dispatch(e);
		}
	};
	

	/**
	 * After this, value-changing setters must not be called: requestDelta uses myValidateAction,
	 * which is now null.
	 */
	public void dispose() {
		this.newYearMonitor.dispose();
		this.newYearMonitor = null;
		this.momentModel.onChange.removeListener(this.onMomentModelChange);
		this.thunder.dispose();
		this.air.dispose();
		this.light.dispose();
		this.myValidateAction.cancel();
		this.myValidateAction = null;
		this.ticker.dispose();
		this.ticker = null;
	}
	
	/**
	 * Example: wind direction 90 and view 180 give (90-180+360)%360-180 = 90, so +1; wind 270
	 * gives 90-180 = -90, so -1.
	 */
	private float computeWindSpeedSign() {
		float angle = (this.getWeather().wind.direction.getValue() - this.myViewDirection + 360.0F) % 360.0F - 180.0F;
		return angle >= 0.0F ? 1.0F : -1.0F;
	}
	
	/**
	 * Prefers gust speed and falls back to speed, then 0 when both are NaN. Example: gusts NaN,
	 * speed 5 and sign -1 give -5.
	 */
	public float getWindSpeed2d() {
		float v;
		v = this.getWeather().wind.gustsSpeed.getValue();
		if (Float.isNaN(v)) {
			v = this.getWeather().wind.speed.getValue();
		}

		if (Float.isNaN(v)) {
			v = 0.0F;
		}

		float sign = this.computeWindSpeedSign();
		if (Float.isNaN(sign)) {
			DebugLog.logSevere("wind sign instanceof missing");
			return v;
		} else {
			return v * sign;
		}
	}
	
	public Location getLocation() {
		return this.momentModel.location;
	}

	public MomentWeather getWeather() {
		return this.momentModel.weather;
	}
	public boolean isPlay() {
		return this.myIsPlay;
	}
	
	public MomentDay getDay() {
		return this.momentModel.day;
	}
	
	public MomentAstro getAstro() {
		return this.momentModel.astro;
	}
	
	public float getScreenTopY() {
		return this.myScreenTopY;
	}
	
	/**
	 * Returns the same object until validate runs, so callers can set several flags cumulatively
	 * on it.
	 */
	public YoStageModelDelta requestDelta() {
		if (this.myDelta == null) {
			this.myDelta = new YoStageModelDelta();
		}
		this.myValidateAction.invalidate();
		return this.myDelta;
	}
	
	public float getViewDirection() {
		return this.myViewDirection;
	}
	
	public void setViewDirection(float value) {
		if (this.myViewDirection == value) {
			return;
		}
		this.myViewDirection = value;
		this.requestDelta().all = true;
	}
	
	/**
	 * Not batched: onPlayChange fires synchronously, before the ticker and thunder get the new
	 * state.
	 */
	public void setPlay(boolean value) {
		if (this.myIsPlay == value) {
			return;
		}
		
		this.myIsPlay = value;
		this.onPlayChange.dispatch(null);
		this.ticker.setPlay(value);
		this.thunder.setPlay(value);
	}

	public boolean haveFun() {
		return this.myIsFun;
	}

	public void setFun(boolean value) {
		if (this.myIsFun == value) {
			return;
		}

		this.myIsFun = value;
		this.requestDelta().all = true;
	}

	public boolean toAnimatePhotoLanscapes() {
		return this.myIsAnimatePhotoLandscapes;
	}

	public void setAnimatePhotoLandscapes(boolean value) {
		if (this.myIsAnimatePhotoLandscapes == value) {
			return;
		}

		this.myIsAnimatePhotoLandscapes = value;
		// Marks only this flag, not all, unlike the other setters.
		this.requestDelta().animatePhotoLandscapes = true;
	}
	
	public void setScreenTopY(float value) {
		if (this.myScreenTopY == value) {
			return;
		}
		
		this.myScreenTopY = value;
		this.requestDelta().all = true;
	}

	@Override
	public String toString() {
		return super.toString() + ", name=" + this.name;
	}
	
	/**
	 * Uses brightness 1.
	 */
	private static void fillVectorWithLightAndCover(float[] v, int lightColor, int coverColor) {
		YoStageModel.fillVectorWithLightAndCover(v, lightColor, coverColor, 1.0F);
	}
	
	// v[0..3] receive the light multipliers, v[4..7] the cover color offsets
	private static void fillVectorWithLightAndCover(float[] v, int lightColor, int coverColor, float brightness) {
		// Alpha is divided by 256, so 0xff gives about 0.996. Example: cover 0x80000000 and light
		// 0xffffff give coverAlpha 0.5, so v[0..2] = 255*0.5/256 ≈ 0.498 and v[4..6] = 0.
		float coverAlpha = ((coverColor >> 24) & 0xff) / 256.0F * brightness;
		float lightAlpha = 1.0F - coverAlpha;
		v[0] = ((lightColor >> 16) & 0xff) * (lightAlpha * brightness) / 256.0F;
		v[1] = ((lightColor >> 8) & 0xff) * (lightAlpha * brightness) / 256.0F;
		v[2] = (lightColor & 255) * (lightAlpha * brightness) / 256.0F;
		v[3] = brightness;
		v[4] = ((coverColor >> 16) & 0xff) * (coverAlpha / 255.0F);
		v[5] = ((coverColor >> 8) & 0xff) * (coverAlpha / 255.0F);
		v[6] = (coverColor & 255) * (coverAlpha / 255.0F);
		v[7] = 0.0F;
	}
	
	public void findColorTransform(float[] v, float airLayerScale) {
		// Defaults the kind to "ground".
		this.findColorTransform(v, airLayerScale, "ground");
	}

	public void findColorTransform(float[] v, float airLayerScale, String kind) {
		// A colorMul of 0xffffff leaves the ambient light unmultiplied.
		this.findColorTransform(v, airLayerScale, kind, 0xffffff);
	}
	
	public void findColorTransform(float[] v, float airLayerScale, String kind, int colorMul) {
		float overcastPhase = this.getWeather().sky.getOvercastTransitionPhase();
		boolean isFlash = this.thunder.isFlash();
		int coverColor = this.air.findDistanceAirCover(airLayerScale);
		int lightColor;
		// A thunder flash overrides every kind: the cover's RGB is blended with white by its own
		// alpha, and its alpha is raised to at least the flash alpha. The light becomes white.
		if (isFlash) {
			float alpha = this.thunder.findFlashCoverAlpha();
			float coverAlpha = ((coverColor >> 24) & 0xff) / 255.0F;
			coverColor = ColorUtils.blend(0xffffff, coverAlpha, (coverColor & 0xffffff));
			coverColor = ColorUtils.setAlpha(coverColor, Math.max(coverAlpha, alpha));
			lightColor = 0xffffff;
		} else if ("light".equals(kind)) {
			lightColor = 0xffffff;
		} else {
			if (colorMul == 0xffffff) {
				lightColor = this.light.getAmbientLightColor();
			} else {
				lightColor = ColorUtils.multiply(colorMul, this.light.getAmbientLightColor());
			}
			
			// Scales lightness by the air-snow ratio, capped at 1, and zeroes saturation, which
			// yields a gray of that lightness.
			if ("air_snow".equals(kind)) {
				float a = LightModel.AIR_SNOW_REFLECTION_RATIO;
				HslColor hsl = HslConverter.toHsl(lightColor, this.myTempHsl);
				this.myTempHsl = hsl;
				hsl.setLightness(Math.min(1.0F, hsl.getLightness() * a));
				hsl.setSaturation(0.0F);
				lightColor = HslConverter.toRgb(this.myTempHsl);
			} else if ("snow".equals(kind)) {
				HslColor hsl = HslConverter.toHsl(lightColor, this.myTempHsl);
				this.myTempHsl = hsl;
				hsl.setLightness(Math.min(1.0F, hsl.getLightness() * LightModel.DEFAULT_SNOW_REFLECTION_RATIO));
				int snowLight = HslConverter.toRgb(this.myTempHsl);
				lightColor = ColorUtils.interpolate(snowLight, lightColor, overcastPhase);
			}
		}
		
		YoStageModel.fillVectorWithLightAndCover(v, lightColor, coverColor);
	}

	/**
	 * Repeats the mist, light and air updates of onMomentModelChange for thunder changes.
	 */
	void onThunderChange() {
		this.air.updateMistColor();
		this.light.onThunderChange();
		this.air.onThunderChange();
	}

	
	/**
	 * Casts each event to ValueEvent; the constructor and the moment model are expected to send
	 * ValueEvents carrying a MomentModelDelta.
	 */
	private Listener<Event> onMomentModelChange = trigger -> {
		onMomentModelChange((ValueEvent)trigger);
	};
}
