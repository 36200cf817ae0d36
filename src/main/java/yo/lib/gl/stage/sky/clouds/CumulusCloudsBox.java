/*
 * Drives the cumulus ClassicCloudField from the stage model. The weather's current and next cloud
 * modes map to density and horizon-gap templates, light and mist give the color blend, and wind
 * gives the scroll speed. doSkyChange pushes cloud parameters at once and invalidates, so that
 * doValidate later sets geometry, speed, light and play state. The stage ticker forwards each
 * frame's time to the field. The play flag is also passed to an AmelieController that spawns extra
 * content into the same field. doDispose detaches the ticker listener and the controller.
 */
package yo.lib.gl.stage.sky.clouds;

import java.util.HashMap;

import app.core.color.AlphaColor;
import app.core.color.ColorUtils;
import app.core.DebugLog;
import app.core.Range;
import app.events.ValueEvent;

import rs.lib.gl.sprite.TextureAtlas;
import rs.lib.mp.color.ColorMath;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.util.CoreUtils;

import yo.lib.gl.stage.model.YoStageModelDelta;
import yo.lib.gl.stage.sky.ClassicSky;
import yo.lib.gl.stage.sky.Sky;
import yo.lib.gl.stage.sky.SkyPartBox;
import yo.lib.gl.stage.sky.clouds.classicCloudField.ClassicCloudField;
import yo.lib.gl.stage.sky.model.SkyModelDelta;
import yo.lib.model.weather.model.MomentWeather;
import yo.lib.model.weather.model.part.WeatherSky;

/**
 * Box containing cumulus clouds
 */

public class CumulusCloudsBox extends SkyPartBox {
	private ClassicCloudField myField;
	private AmelieController myAmelieController;

	public String textureNamePrefix;
	public int textureCount;

	public float debugAcceleration;

	private AlphaColor myTempAlphaColor = new AlphaColor();

	private HashMap<String, CumulusCloudTemplate> myTemplateMap;
	private Listener<Event> tick = new Listener<Event>() {
		@Override
		public void onEvent(Event event) {
            long t = mySky.getModel().stageModel.ticker.time;
            myField.tick(t);
		}
	};

	public CumulusCloudsBox (Sky sky) {
		super(sky);
		this.debugAcceleration = 1;
		// The controller is made before myField exists. Its constructor only reads the stage model
		// and leaves the spawn timer stopped, so nothing reaches the field yet.
		this.myAmelieController = new AmelieController(this);
		this.textureNamePrefix = "cloud";
		this.textureCount = 5;
		// mySky must be a ClassicSky; any other Sky fails this cast with ClassCastException.
		ClassicSky skyClassic = (ClassicSky)mySky;
		TextureAtlas atlas = skyClassic.getAtlas();
		// textureNamePrefix and textureCount are passed to the field only here, so they must be
		// set before this line.
		myField = new ClassicCloudField(atlas, textureNamePrefix, textureCount);

		myField.coupleScaleAndZ(1, 4000);
		myField.setZRange(new Range(2000, 4500));
		addChild(myField);

        mySky.getModel().stageModel.ticker.tickEvent.add(tick);
	}

	private CumulusCloudTemplate getTemplate(String cloudsMode) {
		if (myTemplateMap == null) {
			myTemplateMap = new HashMap<String, CumulusCloudTemplate>();
			myTemplateMap.put("fair", new CumulusCloudTemplate(10, 0.075f));
			myTemplateMap.put("partlyCloudy", new CumulusCloudTemplate(10, 0.75f));
			myTemplateMap.put("mostlyCloudy", new CumulusCloudTemplate(52, 1.5f));
		}
		CumulusCloudTemplate template = myTemplateMap.get(cloudsMode);
		// Only fair, partlyCloudy and mostlyCloudy have templates; any other mode that reaches
		// this lookup throws.
		if (template == null) throw new RuntimeException("clouds template not found, cloudsMode=\"" + cloudsMode + "\"");
		return template;
	}

	private void reflectSkyModel() {
		WeatherSky sky = getStageModel().momentModel.weather.sky;
		String cloudsMode = sky.clouds.getValue();
		String cloudsModeNext = sky.cloudsNext.getValue();
		float density = 0;
		float horizonGap = 0;
		float densityNext = 0;
		float horizonGapNext = 0;
		// null, clear and overcast turn cumulus off by leaving density and gap at 0; only other
		// modes look up a template.
		boolean isOn = cloudsMode != null && !CoreUtils.areEqual(cloudsMode, "clear")
				&& !CoreUtils.areEqual(cloudsMode, "overcast");
		if (isOn) {
			CumulusCloudTemplate template = getTemplate(cloudsMode);
			density = template.density;
			horizonGap = template.horizonGap;
		}

		myField.setHorizonGap(horizonGap);
		myField.setDensity(density);

		isOn = cloudsModeNext != null && !CoreUtils.areEqual(cloudsModeNext, "clear")
				&& !CoreUtils.areEqual(cloudsModeNext, "overcast");
		if (isOn) {
			CumulusCloudTemplate template = getTemplate(cloudsModeNext);
			densityNext = template.density;
			horizonGapNext = template.horizonGap;
		}

		myField.setNextHorizonGap(horizonGapNext);
		myField.setNextDensity(densityNext);

		// The phase comes from the sky model only while the current and next modes differ;
		// otherwise it is 0.
		float transitionPhase = !CoreUtils.areEqual(cloudsMode, cloudsModeNext) ? sky.getCloudsTransitionPhase() : 0;
		myField.setTransitionPhase(transitionPhase);
		myField.apply();
	}

	private void updateLight() {
		int lightColor = getStageModel().light.getCloudsLightColor();

		float y = getHeight() / 2;
		AlphaColor ac = getSkyModel().getMistCover().getAlphaColorForY(y, myTempAlphaColor);
		// The mist color is 0 when no mist covers the middle height or when its alpha is 0;
		// otherwise it carries the mist's alpha.
		int mistColor = ac == null || ac.alpha == 0 ? 0 : ColorUtils.withAlpha(ac.color, ac.alpha);

		float[] blend = myField.getColorTransformVector();
		ColorMath.setBlendDefaultAlpha(blend, lightColor, mistColor);
		myField.invalidateColorTransform();
	}

	private void updatePlay () {
		boolean isPlay = myIsContentPlay;
		myField.setPlay(isPlay);

		AmelieController ac = myAmelieController;
		if (ac != null) ac.setPlay(isPlay);
	}

	@Override
	protected void doContentPlay(boolean isPlay) {
		updatePlay();
	}

	@Override
	protected void doDispose() {
		// The controller is disposed first, which cancels its atlas load and detaches its timer,
		// then nulled so that updatePlay skips it.
		myAmelieController.dispose();
		myAmelieController = null;
        mySky.getModel().stageModel.ticker.tickEvent.remove(tick);
		super.doDispose();
	}

	@Override
	protected void doSkyChange(ValueEvent e) {
		SkyModelDelta delta = (SkyModelDelta)e.value;
		if (delta.stageDelta == null) return;
		reflectSkyModel();
		YoStageModelDelta sd = delta.stageDelta;
		// Full or weather changes always invalidate, but a light-only change invalidates only
		// while the field is visible.
		if (sd.all || sd.weather) {
			invalidate();
		} else if (sd.light) {
			if (myField.isVisible()) invalidate();
		}
	}

	@Override
	protected void doValidate() {
		MomentWeather ww = getStageModel().momentModel.weather;
		myField.setX(getX());
		myField.setY(0);
		myField.setSize(getWidth(), getHeight());
		// For example, wind 3, debugAcceleration 1 and uiScale 2 give 3 * 2 * 1 / 2 = 3.
		float speed = getStageModel().getWindSpeed2d() * 2 * debugAcceleration / DebugLog.uiScale;

		myField.setSpeed(speed);
		updateLight();
		updatePlay();
	}

	public AmelieController getAmelieController() {
		return myAmelieController;
	}

	public ClassicCloudField getField() {
		return myField;
	}

	@Override
	protected void setContentVisible(boolean isShow) {
        // A repeated call with the same flag returns early; every real show reapplies the model's
        // cloud parameters to the field.
        if (myIsContentVisible == isShow)return;
		super.setContentVisible(isShow);
		if (!isShow) return;
		reflectSkyModel();
	}
}
