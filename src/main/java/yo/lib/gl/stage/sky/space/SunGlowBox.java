/*
 * Draws a glow sprite centred on the sun and recomputes its visibility, position, scale and tint
 * each time the box is validated. While content is visible, the box listens to the sky model and
 * invalidates itself on each change, so doValidate runs again. init must run before the first
 * validation, because doValidate uses the sprite that init creates. The glow is hidden when the
 * sun is off the sky, fully blocked, or the overcast phase reaches 1. Otherwise it fades with sun
 * elevation, with how much of the sun shows through, with distant mist and with cloudiness.
 */
package yo.lib.gl.stage.sky.space;

import app.core.color.HslColor;
import app.core.color.HslConverter;
import app.render.TextureSprite;

import rs.lib.mp.color.ColorMath;
import rs.lib.mp.display.Point2;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.util.MathUtils;

import yo.lib.gl.stage.StagePartBox;
import yo.lib.gl.stage.landscape.LandscapeView;
import yo.lib.gl.stage.sky.model.SkyModel;
import yo.lib.gl.stage.sky.model.SunGlowAlphaInterpolator;
import yo.lib.gl.stage.sky.model.SunGlowScaleInterpolator;

/**
 * Sun glow
 */
public class SunGlowBox extends StagePartBox {
	private TextureSprite myGlow;
	private Listener<Event> onSkyChange = (Event e) -> {
		invalidate();
	};
	/**
	 * Scratch objects that every doValidate call reuses.
	 */
	private HslColor myTempHsl = new HslColor();
	private Point2 myTempPoint = new Point2();
	private final LandscapeView myLandscapeView;

	public SunGlowBox(LandscapeView skyBox) {
		super(skyBox.getYostage());
		myLandscapeView = skyBox;
	}

	@Override
	protected void doContentVisible(boolean value) {
		SkyModel skyModel = myLandscapeView.getSkyModel();
		// Removing the listener first keeps it from being added twice when visibility is set to
		// true more than once.
		skyModel.onChange.remove(onSkyChange);
		if (value) {
			skyModel.onChange.add(onSkyChange);
		}
	}

	@Override
	protected void doValidate() {
		LandscapeView skyBox = myYoStage.getLandscape().getView();

		SkyModel skyModel = skyBox.getSkyModel();
		boolean isSunOnSky = skyModel.isSunVisible() && skyModel.isSunObserved();
		if (isSunOnSky) {
			isSunOnSky = skyBox.wantSky();
		}
		if (!isSunOnSky) {
			myGlow.setVisible(false);
			return;
		}

		// we need point in the stage coordinate system
		skyModel.getSunPointInsideStage(myTempPoint);

		float shineLevel;
		// The shine-through query takes global coordinates, so the point is converted here and
		// turned back to local after the query.
		myYoStage.localToGlobal(myTempPoint, myTempPoint);
		if (skyBox != null) {
			// The sun disc's radius, scaled and converted to a global distance.
			float r = distanceLocalToGlobal(skyModel.getSunDiameter() * skyModel.getScale() / 2);
			shineLevel = skyBox.getSunShineThroughLevel(myTempPoint.getX(), myTempPoint.getY(), r);
			isSunOnSky = shineLevel > 0;
		} else shineLevel = 1;

		myYoStage.globalToLocal(myTempPoint, myTempPoint);
		float x = myTempPoint.getX();
		float y = myTempPoint.getY();

		float cloudy = getModel().getWeather().sky.getOvercastTransitionPhase();
		boolean hide = cloudy == 1;

		isSunOnSky = isSunOnSky && !hide;

		myGlow.setVisible(isSunOnSky);
		if (!isSunOnSky) return;

		float elevation = skyModel.getSunScreenElevation();
		float sunPhase = seenLevelToShineLevel(shineLevel);

		int airMistColor = getModel().air.distanceMistCover(4500);
		float am = (airMistColor >> 24) & 0xFF;
		float mistPhase = 1;
		if (am > 0) {
			// A mist alpha byte of 180 maps to 1 and 255 maps to 0; for example, 217.5 gives 0.5.
			mistPhase = MathUtils.mapLinear(am, 180, 255, 1, 0);
		}

		float a = ((Float)SunGlowAlphaInterpolator.instance.get(elevation)) * .8f * sunPhase * mistPhase;

		// Cloudiness fades the glow twice as fast as its phase: an overcast phase of 0.25 halves
		// alpha, and 0.5 or more sets it to zero.
		a *= (1 - Math.min(1, cloudy * 2));

		float scale = ((Float)SunGlowScaleInterpolator.instance.get(elevation));
		myGlow.setScaleX(scale * skyModel.getScale() * 15);
		myGlow.setScaleY(scale * skyModel.getScale() * 15);
		myGlow.setX(x);
		myGlow.setY(y);

		HslConverter.toHsl(skyModel.getSunColor(), myTempHsl);
		myTempHsl.setLightness(myTempHsl.getLightness() * (1 - cloudy * 2));
		int c = HslConverter.toRgb(myTempHsl);
		float[] ct = getStage().getTempColorTransform();
		// The sun colour, darkened by cloudiness, is blended with the mist colour using a as the
		// blend amount, and the result is applied to the sprite as a colour transform.
		ColorMath.instance.setBlend(ct, c, airMistColor, a);
		myGlow.setColorTransform(ct);
	}

	public void init () {
		myGlow = new TextureSprite(
				myYoStage.getTextureController().skyAtlasTask.getAtlas().getRegion("glow")
		);
		// The pivot sits at the centre, so setX and setY in doValidate put the glow's centre on
		// the sun.
		myGlow.setPivotX(myGlow.getWidth() / 2);
		myGlow.setPivotY(myGlow.getHeight() / 2);
		if (myGlow == null) return;
		myGlow.setVisible(false);
		addChild(myGlow);
	}
	
	@Override
	protected void doLayout() {
	}

	/**
	 * Converts the seen part of the sun to a shine level. Above 0.7 the sun
	 * shines fully, below it the level is proportional, but any non-zero
	 * level is at least 0.4.
	 */
	private float seenLevelToShineLevel(float seenLevel) {
		float y;
		if (seenLevel > .7) {
			y = 1;
		} else {
			// For example, 0.35 gives 0.5, while 0.1 gives about 0.14 and is raised to 0.4;
			// exactly 0 stays 0.
			y = seenLevel / .7f;
		}
		if (y != 0 && y < .4) {
			y = .4f;
		}
		return y;
	}
}
