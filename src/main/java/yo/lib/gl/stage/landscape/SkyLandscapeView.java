/*
 * View for the sky-only landscape, made of a classic sky part, a land part and balloons placed 300
 * to 800 deep. Layout scales the sky by screen density on non-television displays. It then sizes
 * the sky model to the viewport, ending the sky at the manifest's horizon level when one is set.
 */
package yo.lib.gl.stage.landscape;

import app.core.DisplayInfo;
import app.core.Range;

import yo.lib.gl.stage.landscape.parts.balloon.BalloonsPart;
import yo.lib.gl.stage.sky.ClassicSkyPart;
import yo.lib.gl.stage.sky.model.SkyModel;

public class SkyLandscapeView extends LandscapeView {

	public SkyLandscapeView(Landscape landscape) {
		super(landscape);
	}

	protected void doInit() {
		addSkyPart(new ClassicSkyPart("sky"));
		addLandPart(new LandPart("land"));
		BalloonsPart balloonsPart = new BalloonsPart("balloons");
		balloonsPart.zRange = new Range(300f, 800f);
		add(balloonsPart);
	}
	
	protected void doLayout() {
		if (!DisplayInfo.isTelevision) {
			// For example, at 320 dpi the scale is 320 / 160 * 1.2 = 2.4.
			skyPart.getSkyView().getModel().setScale(DisplayInfo.originalDpi / 160f * 1.2f);
		}
		
		float w = myLandscape.getViewportWidth();
		float h = myLandscape.getViewportHeight();
		// Layout waits until the viewport size is known, the content is visible and a host exists.
		if(w == -1 || h == -1 || !myLandscape.isContentVisible() || myLandscape.getHost() == null) return;

		doLayoutSky();
		boolean updateSize = myLandscape.getWidth() != w || myLandscape.getHeight() != h;
		if (updateSize) setSize(w, h);
	}
	
	protected void doLayoutSky() {
		float w = myLandscape.getViewportWidth();
		float h = myLandscape.getViewportHeight();
		if (w == -1 || h == -1) return;
		
		LandscapeViewInfo info = getInfo();
		float level = info.getManifest().getHorizonLevel();
		// With a horizon level set, the sky ends there instead of at the viewport bottom: a height
		// of 1080 with level 600 gives 600.
		if(level != -1) h = level;
		
		SkyModel skyModel = skyPart.getSkyView().getModel();
		float scale = skyModel.getScale();
		if (skyModel != null) {
			skyModel.setLocation(0, 0);
			// Sizes are divided by the sky scale so the scaled sky fills the area; a width of 1200
			// at scale 2.4 becomes 500.
			skyModel.setSize(w / scale, h / scale);
			skyModel.setSunAzimuthWidth(w / scale);
		}
	}
	
	protected void doReflectTransform() {
		// nothing to reflect
	}

	protected float doGetSunShineThroughLevel(float left, float right, float top) {
		return 1.f;
	}


}
