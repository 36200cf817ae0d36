/*
 * Draws the Sun inside the sky. The sun is created on the first content-visible call. It is
 * invalidated by full, stage or size changes. On validation it is hidden when the sun is not
 * observed; otherwise it is placed, rescaled and given a crown size and a colour transform.
 */
package yo.lib.gl.stage.sky.space;

import app.core.DebugLog;
import app.core.color.AlphaColor;
import app.core.color.ColorUtils;
import app.events.ValueEvent;
import rs.lib.mp.color.ColorMath;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.Point2;

import yo.lib.gl.stage.sky.ClassicSky;
import yo.lib.gl.stage.sky.Sky;
import yo.lib.gl.stage.sky.SkyPartBox;
import yo.lib.gl.stage.sky.model.SkyModel;
import yo.lib.gl.stage.sky.model.SkyModelDelta;
import yo.lib.gl.stage.sky.model.SunCrownAlphaInterpolator;

public class SunBox extends SkyPartBox {

	public SunBox(Sky sky) {
		super(sky);
	}

	private Sun mySun;

	@Override
	protected void doContentVisible(boolean visible) {
		if (!visible) return;
		
		if (this.mySun == null) {
			this.name = "SunBox";
			this.mySun = new Sun(((ClassicSky)this.mySky).getAtlas());
			this.addChild(this.mySun);
		}
		
		this.invalidate();
	}

	@Override
	protected void doSkyChange(ValueEvent e) {
		SkyModelDelta delta = (SkyModelDelta) e.value;
		
		if (delta.all || delta.stageDelta != null || delta.size) {
			this.invalidate();
		}
	}

	private void update() {
		SkyModel skyModel = this.getSkyModel();
		
		boolean sunObserved = skyModel.isSunObserved();
		
		this.mySun.setVisible(sunObserved);

		if (!sunObserved) return;

		Point2 sunPoint = skyModel.getSunPointInsideSky(this.myTempPoint);
		// When the sky model gives no point, an analytics assertion records the width and sun
		// position. The sun is then drawn at (100, 10) in the scratch point.
		if (sunPoint == null) {
			DebugLog.analyticsAssertLabeled("SunBox, skyModel.sunPoint not found", "skyModel.width=" + skyModel.getWidth() + ", sunp=" + skyModel.momentModel.astro.sunMoonState.sunPosition);
			sunPoint = this.myTempPoint;
			sunPoint.setX(100);
			sunPoint.setY(10);
		}

		mySun.setX(sunPoint.getX());
		mySun.setY(sunPoint.getY());

		float sunDiameter = skyModel.getSunDiameter();
		float scale = sunDiameter / SkyModel.DEFAULT_SUN_DIAMETER;
		// Rescale only when the change exceeds 0.01.
		if (Math.abs(mySun.getScaleX() - scale) > 0.01) {
			mySun.setScaleX(scale);
			mySun.setScaleY(scale);
		}

		this.updateCrownScale();
		
		this.updateLight();
	}

	/**
	 * The interpolated value for the sun's elevation, times 0.6, becomes the crown's scale, so an
	 * interpolator value of 1 draws the crown at 0.6.
	 */
	private void updateCrownScale() {
		double sunAngleAboveHorizon = this.getStageModel().momentModel.astro.sunMoonState.sunPosition.elevation;

		DisplayObject crown = mySun.getCrown();
		float alpha = (Float) SunCrownAlphaInterpolator.instance.get((float) sunAngleAboveHorizon) * 0.6f;
		crown.setScaleX(alpha);
		crown.setScaleY(alpha);
	}

	private void updateLight() {
		int sunColor = getSkyModel().getSunColor();

		// Re-reads the sun point into the same scratch point. A null here returns early and leaves
		// the previous colour transform in place.
		Point2 spoint = getSkyModel().getSunPointInsideSky(myTempPoint);
		if (spoint == null) {
			DebugLog.logSevere("getModel().getSunPointInsideStage() is null");
			return;
		}

		if (getSkyModel() == null) {
			DebugLog.logSevere("SunBox, getModel() is null");
			return;
		}

		if (getSkyModel().getMistCover() == null) {
			DebugLog.logSevere("SunBox, getModel().getMistCover() is null");
			return;
		}

		AlphaColor mistColor = getSkyModel().getMistCover().getAlphaColorForY(spoint.getY(), myTempAlphaColor);
		int mistTintColor = 0;
		float mistTintAlpha = 0;
		if (mistColor != null) {
			mistTintAlpha = mistColor.alpha;
			// Nonzero mist alpha is first passed through SkyModel.getSunCoverAlpha before tinting
			// the mist colour.
			if (mistTintAlpha != 0) {
				mistTintAlpha = SkyModel.getSunCoverAlpha(mistTintAlpha);
				mistTintColor = ColorUtils.applyAlpha(mistColor.color, mistTintAlpha);
			}
		}

		float[] f = getStage().getTempColorTransform();
		// The same transform, built from the sun colour and the mist tint, is applied to both body
		// and crown so they match.
		ColorMath.setBlendDefaultAlpha(f, sunColor, mistTintColor);
		mySun.getBody().setColorTransform(f);
		mySun.getCrown().setColorTransform(f);
	}

	@Override
	protected void doValidate() {
		this.update();
	}
	
	private Point2 myTempPoint = new Point2();
	private AlphaColor myTempAlphaColor = new AlphaColor();

	
	public Sun getSun() {
		return mySun;
	}

}
