/*
 * Builds a Water display object on attach and colours its wave sheet, moon glint sheet, flat
 * colour sheet and reflection from the stage model's weather, light, air mist and thunder state.
 * Subclasses adjust the water through the empty do* hooks. update first runs the wave-sheet hook,
 * then places the moon glint, then applies light to the waves, the sheet and the reflection. Sky
 * deltas flagged all or size, and stage deltas flagged all, weather or light, run update again.
 * Detach removes the water, disposes it and unsubscribes from the sky.
 */
package yo.lib.gl.stage.landscape.parts;

import app.core.color.ColorInterpolator;
import app.core.color.ColorUtils;
import app.events.ValueEvent;
import app.render.BaseTexture;
import app.render.BitmapSprite;
import rs.lib.gl.display.DisplayUtil;
import app.render.ThreadStage;

import rs.lib.mp.color.ColorMath;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.Point2;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.util.CoreUtils;
import rs.lib.util.MathUtils;

import yo.lib.gl.effects.water.Water;
import yo.lib.gl.effects.water.WaveSheet;
import yo.lib.gl.effects.water.WindToWaterColorInterpolatorForSea;
import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.gl.stage.model.YoStageModelDelta;
import yo.lib.gl.stage.sky.model.SkyModel;
import yo.lib.gl.stage.sky.model.SkyModelDelta;

/**
 * The part with classic water.
 *
 */
public class ClassicWaterPart extends LandscapePart {
	/**
	 * Ice blends in across this range: full ice at or below the minimum and none at the maximum.
	 */
	public static final float MIN_ICE_WATER_TEMPERATURE = -10;
	public static final float MAX_ICE_WATER_TEMPERATURE = -2;
	/**
	 * White is used both as the ice tint and as the tint for lightning flashes.
	 */
	private static final int ICE_COLOR = 0xffffff;
	protected Water myWater;

	private Listener<Event> onSkyChange = event -> {
		SkyModelDelta delta = (SkyModelDelta)((ValueEvent)event).value;
		boolean needUpdate = delta.all || delta.size;
		if (!needUpdate) return;
		update();
	};
	
	protected boolean myShowMoonWaves = true;
	
	/**
	 * NaN means the reflection uses the midpoint of the front and back distances.
	 */
	private float myReflectionDistance = Float.NaN;

	private float myFrontDistance = 0;
	private float myBackDistance = 0;
	
	private Point2 myTempPoint = new Point2();
	private ColorInterpolator myWindToWaterColorInterpolator = new WindToWaterColorInterpolatorForSea();

	public ClassicWaterPart() {
		super((String) null, null);
	}

	public ClassicWaterPart(String path, String anchor) {
		super(path, anchor);
	}

	/**
	 * Copies the source sheet's scale, period, shift and perspective settings, so the glint waves
	 * line up with the main waves while using the shared wave texture.
	 */
	public WaveSheet createMoonWaveSheetFromSource(WaveSheet source) {
		BaseTexture texture = getYostage().getTextureController().waveTextureTask.getTexture();
		WaveSheet moonWaves = new WaveSheet(texture);
		moonWaves.name = "moonWaves_mc";
		moonWaves.setWaveIdentityScale(source.getWaveIdentityScale());
		moonWaves.periodMs = source.periodMs;
		moonWaves.waveShiftXDiameter = source.waveShiftXDiameter;
		
		moonWaves.setEyeY(source.getEyeY());
		moonWaves.setFocalLength(source.getFocalLength());
		moonWaves.setFrontZ(source.getFrontZ());
		moonWaves.setBackZ(source.getBackZ());
		moonWaves.setDensity(source.getDensity());
		return moonWaves;
	}

	/**
	 * The water is created before doInitWater so subclasses can configure it, and it is added to
	 * the container before update, which reads it.
	 */
	protected void doAttach() {
		myWater = new Water();
		myWater.name = "water_mc";
		doInitWater();
		getContentContainer().addChild(myWater);
		update();

		myWater.setPlay(isPlay());
		SkyModel sky = getView().getSkyModel();
		if (sky != null)
			sky.onChange.add(onSkyChange);


	}
	

	@Override
	protected void doStart () {
	}
	
	
	
	protected void doDetach() {
		getContentContainer().removeChild(myWater);
		myWater.dispose();
		myWater = null;
		SkyModel sky = getView().getSkyModel();
		if (sky != null)
			sky.onChange.removeListener(onSkyChange);
	}
	
	protected void doDispose () {
		
	}
	
	protected void doInitWater () {
		
	}
	
	/**
	 * myWater exists only between doAttach and doDetach.
	 */
	protected void doPlay(boolean value) {
		myWater.setPlay(value);
	}
	
	protected void doUpdateWaveSheet() {
	}
	
	/**
	 * Returns true to mark the special event as handled; other event types return false.
	 */
	protected boolean doSpecialEvent(String type) {
		if (CoreUtils.areEqual(type, "waterSwitchVisible")) {
			myWater.setVisible(!myWater.isVisible());
			return true;
		}
		return false;
	}

	protected void doStageModelChange(YoStageModelDelta delta) {
		if (delta.all || delta.weather || delta.light) update();
	}

	protected void doUpdateMoonWaveSheet(WaveSheet moonWaves) {
		
	}
	
	/**
	 * The midpoint of the range, for example front 100 and back 300 give 200.
	 */
	protected float getDistanceAverage() {
		return myFrontDistance + (myBackDistance - myFrontDistance)/2;
	}
	
	public Water getWater() {
		return myWater;
	}

	/**
	 * Unknown (NaN) temperature counts as water with waves.
	 */
	protected boolean isNoWaveTemperature() {
		float t = stageModel.getWeather().temperature.getValue();
		boolean noWave = !Float.isNaN(t) && t < -2;
		return noWave;
	}

	public void setDistanceRange(float front, float back) {
		myFrontDistance = front;
		myBackDistance = back;
	}
	
	public void setReflectionDistance(float value) {
		myReflectionDistance = value;
	}
	
	public void setShowMoonWaves(boolean value) {
		if (myShowMoonWaves == value) return;
		myShowMoonWaves = value;
	}
	

	/**
	 * Set interpolator for wind and water color dependence.
	 * By default it's WindToWaterColorInterpolatorForSea
	 */
	public void setWindToWaterColorInterpolator(ColorInterpolator value) {
		myWindToWaterColorInterpolator = value;
	}
	
	private void update() {
		doUpdateWaveSheet();
		updateMoonWaveSheet();
		updateLight();
	}

	private void updateLight() {
		YoStageModel model = stageModel;
		float tempCelsius = model.getWeather().temperature.getValue();
		float wind = model.getWindSpeed2d();
		float distAvg = getDistanceAverage();
		updateWavesLight(distAvg, tempCelsius);
		updateSheetLight(tempCelsius, wind);
		updateReflectionLight(distAvg, tempCelsius, wind);
	}

	/**
	 * The glint follows the sun while it is above the horizon and the moon otherwise. Its point is
	 * converted to global coordinates so the view can measure how much light shines through there.
	 */
	private void updateMoonWaveSheet() {
		WaveSheet moonWaveSheet = myWater.getMoonWaveSheet();
		if (moonWaveSheet == null) return;
		SkyModel skyModel = getView().getSkyModel();
		if (skyModel == null) return;
		if (stageModel.getAstro().sunMoonState.sunPosition.elevation > 0) {
			skyModel.getSunPointInsideStage(myTempPoint);
		} else {
			skyModel.getMoonPointInsideStage(myTempPoint);
		}
		DisplayObject yostage = getYostage();
		yostage.localToGlobal(myTempPoint, myTempPoint);
		float radius = skyModel.getSunDiameter()/2;
		float r = yostage.distanceLocalToGlobal(radius);
		float shineThroughLevel = getView().getSunShineThroughLevel(myTempPoint.getX(), myTempPoint.getY(), r);
		// When no light shines through, the sheet is hidden before any weather checks.
		if (shineThroughLevel == 0) {
			moonWaveSheet.setVisible(false);
			return;
		}
		myWater.globalToLocal(myTempPoint, myTempPoint);
		float x = myTempPoint.getX();
		// Ice-cold water and mostly cloudy or overcast skies also hide the glint; a NaN
		// temperature does not.
		boolean hidden = stageModel.getWeather().temperature.getValue() <= MAX_ICE_WATER_TEMPERATURE;
		String clouds = stageModel.getWeather().sky.clouds.getValue();
		if (CoreUtils.areEqual(clouds, "mostlyCloudy") || CoreUtils.areEqual(clouds, "overcast")) hidden = true;
		moonWaveSheet.setVisible(!hidden);
		if (hidden) return;
		moonWaveSheet.setX(x);

		doUpdateMoonWaveSheet(moonWaveSheet);
		ColorMath.setBlendDefaultAlpha(moonWaveSheet.ctVector, ICE_COLOR, 0);
		moonWaveSheet.ctVectorUpdated();

	}

	/**
	 * Icy water gets a fixed reflection alpha, because both output ends are 0.2. Otherwise the
	 * absolute wind is mapped from the 4 to 10 range onto alpha 1 to 0, so stronger wind fades the
	 * reflection.
	 */
	private void updateReflectionLight(float distAvg, float temperature, float wind) {
		float reflectionDistance = myReflectionDistance;
		float useDistance = !Float.isNaN(reflectionDistance) ? reflectionDistance : distAvg;
		float alpha = 0;
		wind = Math.abs(wind);
		if (!Float.isNaN(temperature) && temperature < MAX_ICE_WATER_TEMPERATURE) {
			alpha = MathUtils.mapRange(temperature, MIN_ICE_WATER_TEMPERATURE, MAX_ICE_WATER_TEMPERATURE, 0.2f, 0.2f);
		} else {
			alpha = MathUtils.mapRange(wind, 4, 10, 1, 0);
		}
		float[] cvt = ThreadStage.Companion.current().getTempColorTransform();
		stageModel.findColorTransform(cvt, useDistance);
		ColorMath.copyWithAlpha(cvt, alpha);		
		DisplayUtil.applyColorTransform(myWater.getReflection(), cvt);
	}

	/**
	 * Ice alpha comes from the temperature clamped to -10 to -2: for example, -6 gives 1 - 4/8 =
	 * 0.5, and -10 or colder gives 1.
	 */
	private void updateSheetLight(float temperature, float wind) {
		float iceAlpha = 0;
		if (!Float.isNaN(temperature) && temperature < MAX_ICE_WATER_TEMPERATURE) {
			temperature = Math.min(MAX_ICE_WATER_TEMPERATURE, Math.max(MIN_ICE_WATER_TEMPERATURE, temperature));
			temperature -= MIN_ICE_WATER_TEMPERATURE;
			float maxTempDiff = MAX_ICE_WATER_TEMPERATURE - MIN_ICE_WATER_TEMPERATURE;
			iceAlpha = 1 - temperature / maxTempDiff;
		}
		// The interpolator must return an Integer colour, or this cast fails.
		int mul = (Integer) myWindToWaterColorInterpolator.get(Math.abs(wind));
		int multiplier = mul;
		if (iceAlpha != 0) {
			
			multiplier = ColorUtils.mix(multiplier, iceAlpha, ICE_COLOR);
		}
		int light = stageModel.light.getAmbientLightColor();
		// Ambient light is applied before the flash and mist, so a lightning flash brightens even
		// a dark sheet.
		int mul2 = ColorUtils.multiply(multiplier, light);
		multiplier = mul2;
		int mistColor = stageModel.air.mistColor;
		if (stageModel.thunder.isFlash()) {
			float flashCoverAlpha = stageModel.thunder.findFlashCoverAlpha();
			multiplier = ColorUtils.mix(multiplier, flashCoverAlpha, ICE_COLOR);
			mistColor = ColorUtils.mix(mistColor, flashCoverAlpha, ICE_COLOR);
		}
		// Each edge is mixed toward the mist colour by the air alpha at its own distance, so the
		// far edge can look mistier than the near one.
		float kF = stageModel.air.distanceAirAlpha(myFrontDistance);
		int mul3 = ColorUtils.mix(multiplier, kF, mistColor);
		int frontColor = mul3;
		float kB = stageModel.air.distanceAirAlpha(myBackDistance);
		int mul4 = ColorUtils.mix(multiplier, kB, mistColor);
		int backColor = mul4;
		BitmapSprite colorSheet = myWater.getColorSheet();
		// Vertices 0 and 1 take the back colour and 2 and 3 the front colour.
		colorSheet.setVertexColor(0, backColor);
		colorSheet.setVertexColor(1, backColor);
		colorSheet.setVertexColor(2, frontColor);
		colorSheet.setVertexColor(3, frontColor);
	}

	private void updateWavesLight(float distance, float temperature) {
		if (myWater.getWaveSheet() == null) return;
		String cover = "snow";
		String clouds = stageModel.getWeather().sky.clouds.getValue();
		// Waves use the snow colour set unless the sky is overcast.
		if (CoreUtils.areEqual(clouds, "overcast")) cover = "ground";
		
		stageModel.findColorTransform(myWater.getWaveSheet().ctVector, distance, cover);
		
		// Waves are hidden from just below 2 degrees downward, which is a wider band than the ice
		// range; unknown temperature keeps them visible.
		boolean visible = Float.isNaN(temperature) || temperature >= 2;
		
		myWater.getWaveSheet().setVisible(visible);
		if (visible) {
			myWater.getWaveSheet().ctVectorUpdated();
		}
	}
}
