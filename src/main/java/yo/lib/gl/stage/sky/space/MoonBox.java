/*
 * Places and tints the Moon inside the sky. The moon is created on the first content-visible call.
 * Each validation then hides it under cloud cover or against a bright sky, or else positions,
 * scales, phases and rotates it. Mist at its height is blended into the body only; the back and
 * shadow keep the dark-side colour.
 */
package yo.lib.gl.stage.sky.space;

import app.core.color.AlphaColor;
import app.core.color.ColorUtils;
import app.events.ValueEvent;
import rs.lib.mp.color.ColorMath;
import rs.lib.mp.display.Point2;

import yo.lib.gl.stage.sky.ClassicSky;
import yo.lib.gl.stage.sky.SkyPartBox;
import yo.lib.gl.stage.sky.model.SkyModel;
import yo.lib.gl.stage.sky.model.SkyModelDelta;

public class MoonBox extends SkyPartBox {

	/**
	 * Sky luminance below this shows the moon fully; at INVISIBLE_SKY_LUMINANCE and above it
	 * vanishes.
	 */
	private static float FULL_VISIBLE_SKY_LUMINANCE = 0.05f;

	private static float INVISIBLE_SKY_LUMINANCE = 0.6f;

	public MoonBox(ClassicSky sky) {
		super(sky);
		this.name = "moonBox";
	}

	private Moon myMoon;

	@Override
	protected void doContentVisible(boolean visible) {
		if (!visible) return;
		
		if (myMoon == null) {
			myMoon = new Moon(((ClassicSky)mySky).getAtlas());
			this.addChild(myMoon);
		}

		this.invalidate();
	}

	@Override
	protected void doSkyChange(ValueEvent e) {
		SkyModelDelta delta = (SkyModelDelta) e.value;
		
		if (delta.all || delta.stageDelta != null) {
			this.invalidate();
		}
	}

	@Override
	protected void doValidate() {
		this.update();
	}

	private float myAlpha;

	private void update() {
		boolean visible = !this.getSkyModel().isCoveredWithClouds();
		
		if (!visible) {
			this.myMoon.setVisible(visible);
			return;
		}

		myAlpha = this.computeMoonAlpha();

		// A zero alpha from a bright sky hides the moon before any placement work.
		visible = this.myAlpha > 0;
		this.myMoon.setVisible(visible);

		if (!visible) return;

		this.getSkyModel().getMoonPointInsideSky(this.myTempPoint);
		
		this.myMoon.setX(this.myTempPoint.getX());
		this.myMoon.setY(this.myTempPoint.getY());

		float scale = this.getSkyModel().getMoonDiameter() / SkyModel.DEFAULT_MOON_DIAMETER;
		// Rescale only when the change exceeds 0.005, to avoid repeated tiny updates.
		if (Math.abs(this.myMoon.getScaleX() - scale) > 0.005) {
			this.myMoon.setScaleX(scale);
			this.myMoon.setScaleY(scale);
		}
		
		int darkColor = this.getSkyModel().createMoonDarkColor();
		this.myMoon.setDarkSideColor(darkColor);
		this.myMoon.setPhase((float) this.getStageModel().getAstro().sunMoonState.moonPhase);
		
		// South of the equator the whole moon is turned by pi. The shadow angle is -moonAngle - 90
		// degrees, converted to radians, so a moonAngle of 0 gives -pi/2.
		boolean inverted = this.getSkyModel().momentModel.location.getInfo().getEarthPosition().getLatitude() < 0;
		float angleDegrees = (float) (-this.getStageModel().getAstro().sunMoonState.moonAngle - 90);

		this.myMoon.setRotation((float) (inverted ? Math.PI : 0));
		this.myMoon.setShadowRotation((float) (angleDegrees * Math.PI / 180));

		AlphaColor mistColor = this.getSkyModel().getMistCover().getAlphaColorForY(this.myMoon.getY(), myTempAlphaColor);
		int mistTintColor = 0;
		float mistTintAlpha = 0;
		// The tint stays 0 when there is no mist colour or its alpha is 0.
		if (mistColor != null) {
			mistTintAlpha = mistColor.alpha;
			if (mistTintAlpha > 0) {
				mistTintColor = ColorUtils.applyAlpha(mistColor.color, mistTintAlpha);
			}
		}
		
		float[] f = this.getStage().getTempColorTransform();
		ColorMath.instance.setBlend(f, 0xffffff, mistTintColor, myAlpha);
		this.myMoon.getBody().setColorTransform(f);
	}

	/**
	 * Luminance is sampled from the sky colour at the moon's y. Between the two limits it falls
	 * linearly: 0.325 gives 1 - 0.275 / 0.55 = 0.5.
	 */
	private float computeMoonAlpha() {
		float moonScreenElevation = this.getSkyModel().getMoonScreenElevation();
		float moonY = this.getSkyModel().moonElevationToY(moonScreenElevation);
		float lum = ColorUtils.luminance(this.getSkyModel().getSkyColorForY(moonY));
		if (lum < FULL_VISIBLE_SKY_LUMINANCE) return 1;
		if (lum >= INVISIBLE_SKY_LUMINANCE) return 0;
		return 1f - (lum - FULL_VISIBLE_SKY_LUMINANCE) / (INVISIBLE_SKY_LUMINANCE - FULL_VISIBLE_SKY_LUMINANCE);
	}

	/**
	 * Scratch objects reused on every update instead of allocating new ones.
	 */
	private Point2 myTempPoint = new Point2();
	private AlphaColor myTempAlphaColor = new AlphaColor();

	
	public Moon getMoon() {
		return this.myMoon;
	}

}
