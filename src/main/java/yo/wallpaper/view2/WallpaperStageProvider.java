/*
 * Builds the wallpaper's YoStage from the engine's moment model, renderer and sound manager, and
 * keeps the landscape panned to the engine's offset. Parallax is first enabled on anything but
 * desktop, then replaced by the stored setting once the stage is ready. Each landscape change
 * re-applies the pan.
 */
package yo.wallpaper.view2;

import app.core.DisplayInfo;
import app.render.FrameRenderer;

import yo.host.skins.YoStageController;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.Landscape;
import yo.wallpaper.Wallpaper;
import yo.wallpaper.model.settings.WallpaperLandscape;

public class WallpaperStageProvider extends YoStageController {

	private Wallpaper.WallpaperEngine wallpaper;

	public WallpaperStageProvider(Wallpaper.WallpaperEngine wallpaper) {
		this.wallpaper = wallpaper;
	}

	@Override
	protected YoStage createStage() {
		final FrameRenderer renderer = (FrameRenderer) wallpaper.getView().getStage().getRenderer();
		final YoStage stage = new YoStage(wallpaper.getModel().getMomentModel(), renderer, wallpaper.getSoundManager());
		stage.name = "YoStage Wallpaper";
		stage.getModel().name = "YoStage Wallpaper";
		stage.getModel().clipDir = "clip";
		stage.getStageModel().appRole = 4;
		stage.setParallaxEnabled(!DisplayInfo.isDesktop);
		applyParallax(wallpaper.getOffset());
		this.myStage = stage;
		return stage;
	}

	@Override
	protected void onLandscapeChanged() {
		applyParallax(wallpaper.getOffset());
	}

	@Override
	protected void onStageReady() {
		myStage.setParallaxEnabled(WallpaperLandscape.isParallaxEnabled());
	}

	/**
	 * Does nothing until both the stage and its landscape exist. A centered setting overrides the
	 * pan with 0.5. The ratio is set only on an initialised landscape, but a render is requested
	 * either way.
	 */
	public void applyParallax(float panx) {
		if (myStage == null) {
			return;
		}

		Landscape landscape = myStage.getLandscape();
		if (landscape == null)
			return;

		if (WallpaperLandscape.isCentered()) {
			panx = 0.5f;
		}

		if (landscape.isInitialised()) {
			landscape.getView().setXPanRatio(panx);
		}
		wallpaper.requestRender();
	}
}
