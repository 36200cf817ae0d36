/*
 * Shows the static star sheet and holds a child ShootingStarBox, fading the stars by sun elevation
 * and mist. Visibility changes, and sky changes that touch mist or everything, run a full update.
 * Light-only changes just reapply the mist alpha. A full update hides the sheet under cloud cover.
 * Otherwise it computes alpha from the sun and shows the sheet and the shooting box only when that
 * alpha is above zero.
 */
package yo.lib.gl.stage.sky.star;

import app.core.DisplayInfo;
import app.core.color.AlphaColor;
import app.events.ValueEvent;

import yo.lib.gl.stage.model.YoStageModelDelta;
import yo.lib.gl.stage.sky.Sky;
import yo.lib.gl.stage.sky.SkyPartBox;
import yo.lib.gl.stage.sky.model.SkyModel;
import yo.lib.gl.stage.sky.model.SkyModelDelta;

public class StarBox extends SkyPartBox {
	private float myAlpha = 1.0f;
	private AlphaColor myTempAlphaColor = new AlphaColor();

	public ShootingStarBox shootingBox;
	private StarSheet mySheet;
	private static final float INVISIBLE_SUN_ELEVATION = 1.0f;
	private static final float STRONG_VISIBLE_SUN_ELEVATION = -15.0f;
	
	public StarBox(Sky sky) {
		super(sky);
		mySheet = new StarSheet();
		mySheet.setTexture(sky.getYoStage().getTextureController().starTextureTask.getTexture());
		
		mySky.getModel();
		
		if (DisplayInfo.isTelevision) mySheet.setDensity(.5f);
		
		mySheet.setVisible(false);
		mySheet.setEnabled(isContentVisible());
		mySheet.play = isPlay();
		addChild(mySheet);
		
		shootingBox = new ShootingStarBox(mySky);
		addChild(shootingBox);
	}
		
	private float findAlpha() {
		SkyModel skyModel = getSkyModel();
		float astroElevation = (float)skyModel.stageModel.getAstro().sunMoonState.sunPosition.elevation;
		// Alpha is 0 at an elevation of 1 or higher and 1 at -15 or lower, changing linearly
		// between them: -7 gives 8/16 = 0.5.
		if (astroElevation >= INVISIBLE_SUN_ELEVATION) return 0;
		if (astroElevation <= STRONG_VISIBLE_SUN_ELEVATION) return 1;
		
		return 1 * (1 - astroElevation) / (INVISIBLE_SUN_ELEVATION - STRONG_VISIBLE_SUN_ELEVATION);
	}
	
	private void update () {
		SkyModel skyModel = getSkyModel();
		boolean sun = !skyModel.isCoveredWithClouds();
		
		if (!sun) {
			mySheet.setVisible(sun);
			return;
		}
		
		updateAlpha();
		
		boolean show = myAlpha > 0;
		mySheet.setVisible(show);
		shootingBox.setVisible(show);
		
		if (!show) return;
		
		updateLight();
	}

	private void updateAlpha () {
		myAlpha = findAlpha();
	}
	
	private void updateLight () {
		float h = getHeight();
		// This step is skipped while the height is still NaN.
		if (Float.isNaN(h)) return;
		AlphaColor ac = getSkyModel().getMistCover().getAlphaColorForY(h, myTempAlphaColor);
		mySheet.setAlpha(myAlpha * (1 - ac.alpha));
	}

	@Override
	protected void doContentPlay(boolean value) {
		mySheet.play = value;
	}

	@Override
	protected void doContentVisible(boolean isVisible) {
		if (isDisposed()) return;
		mySheet.setEnabled(isVisible);
		if (isVisible) update();
	}

	@Override
	protected void doDispose() {
		super.doDispose();
		if (!mySheet.isDisposed()) mySheet.dispose();
	}

	@Override
	protected void doLayout() {
		layoutExpandChildren();
		mySheet.setY(getHeight());
		mySheet.setSize((int)getWidth(), (int)getHeight());
	}

	@Override
	protected void doSkyChange(ValueEvent event) {
        // Sky changes are ignored while the box is hidden; doContentVisible runs update when it is
        // shown again.
        if (!isContentVisible()) return;
		SkyModelDelta delta = (SkyModelDelta)event.value;
		if (delta.all || delta.mist) {
			update();
		}
		else {
			YoStageModelDelta smd = delta.stageDelta;
			if (smd != null && smd.light) {
				updateLight();
			}
		}
	}

}
