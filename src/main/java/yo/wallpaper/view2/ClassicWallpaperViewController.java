/*
 * Lays out the classic wallpaper. It places an optional inspector at the top right, the wallpaper
 * widget below it and the location title centred. It then shifts the landscape up by a screen-top
 * amount and adds an optional parallax strip, a dark glass tint and a debug clock. Each pass reads
 * WallpaperLandscape and InspectorSettings afresh, so changed options take effect on the next
 * invalidation. Layout does nothing until createContent has made the inspector holder. It stops
 * after placing the title when the stage has a zero size.
 */
package yo.wallpaper.view2;

import app.render.BitmapSprite;
import app.render.TextureSprite;
import app.stage.screen.SkinnedWidget;
import app.ui.base.DeviceDpi;
import app.ui.base.DeviceQuirks;
import app.core.DebugLog;
import app.view.FpsLabel;

import rs.lib.gl.display.DisplayUtil;
import rs.lib.gl.display.SizedObject;
import rs.lib.mp.dispatch.ControllerRegistry;
import rs.lib.mp.display.Stage;

import yo.host.options.LocationIdStore;
import yo.lib.gl.ui.inspector.classic.ClassicInspector;
import yo.wallpaper.Wallpaper;
import yo.wallpaper.model.settings.InspectorSettings;
import yo.wallpaper.model.settings.WallpaperLandscape;

public class ClassicWallpaperViewController extends BaseWallpaperViewController {
	private ClassicInspectorHolder inspectorHolder;

	public ClassicWallpaperViewController(Wallpaper.WallpaperEngine engine) {
		super(engine);
	}

	/**
	 * With shift off the result is -1. With shift on it is the stored pixels or, when none are
	 * stored, three quarters of the dpi; for example, 480 dpi gives 360. parallaxDisabled
	 * overrides every case with 0.
	 */
	private int computeScreenTopY() {
		int screenTop = -1;
		if (WallpaperLandscape.isShiftEnabled()) {
			screenTop = WallpaperLandscape.getShiftPx();
			if (screenTop == -1) {
				screenTop = (int) (DeviceDpi.getInstance().getDpi() * 0.75f);
			}
		}
		if (parallaxDisabled) screenTop = 0;
		return screenTop;
	}

	@Override
	protected void createContent() {
		inspectorHolder = new ClassicInspectorHolder(wallpaper.getModel());
	}

	@Override
	protected void doBeforeChildrenDispose() {
		if (inspectorHolder != null) {
			inspectorHolder = null;
		}
		super.doBeforeChildrenDispose();
	}

	@Override
	protected void doLayout() {
		if (inspectorHolder == null) {
			return;
		}
		Stage stage = wallpaper.getView().getStage();
		float scale = stage.getComponentHost().getUiScale();
		// Scaled layout constants; at a UI scale of 2 they give an inspector top of 180, a margin
		// of 20 and a gap of 5.
		float inspectorTop = 90 * scale;
		float margin = 10 * scale;
		float widgetMargin = 2.5f * scale;
		boolean inspectorVisible = InspectorSettings.isVisible();
		ClassicInspector inspector = inspectorHolder.getInspector();
		// The inspector is built only on first need and kept after that; hiding it later just
		// toggles its visibility.
		if (inspectorVisible && inspector == null) {
			inspector = inspectorHolder.createInspector();
			container.addChild(inspector);
		}
		if (inspector != null) {
			inspector.setVisible(inspectorVisible);
		}
		if (inspectorVisible) {
			// Validated before its width is read, so the right-aligned x uses the current size.
			// The next item starts one gap below the inspector.
			inspector.validate();
			inspector.setX((float) Math.floor(getWidth() - margin - inspector.getWidth()));
			inspector.setY((float) Math.floor(inspectorTop));
			inspectorTop += inspector.getHeight() + widgetMargin;
		}

		float quoteTop = inspectorTop;

		SkinnedWidget wallpaperLayer = this.wallpaperLayer;
		if (wallpaperLayer != null) {
			wallpaperLayer.validate();
			// The int cast truncates the centred x to whole pixels.
			wallpaperLayer.setX((int) (getWidth() / 2 - wallpaperLayer.getWidth() / 2));
			wallpaperLayer.setY(quoteTop);
		}

		LocationTitleView locationView = this.locationView;
		if (locationView.isVisible()) {
			locationView.validate();
			locationView.setX((float) Math.floor(getWidth() / 2 - locationView.getWidth() / 2));
			locationView.setY((float) Math.floor(getHeight() / 2 - locationView.getHeight() / 2));
		}

		yo.wallpaper.view2.WallpaperView wallpaperView = wallpaper.getView();
		int w = stage.getWidth();
		int h = stage.getHeight();
		// A zero-size stage is logged and the rest of the layout is skipped, so earlier cover,
		// offset and clock settings stay as they were.
		if (w == 0 || h == 0) {
			DebugLog.logSevere("WallpaperViewController.doLayout(), stage.width=" + w + ", stage.height=" + h);
			return;
		}

		// A device quirk flag decides whether the top cover is nested in this controller; when
		// nested it spans the stage width and is 60 scaled pixels tall.
		boolean useTopCover = DeviceQuirks.getInstance().htcOneM8;
		TextureSprite topCover = getTopCover();
		DisplayUtil.nestWithoutIndex(this, topCover, useTopCover);
		if (useTopCover) {
			topCover.setSize(w, (int) (60 * scale));
		}

		if (WallpaperLandscape.isShiftEnabled()) {
			getStage().isPortrait();
		}

		// The order matters: screenTop is computed, handed to the stage model, and then used to
		// move the landscape container up by that amount.
		screenTop = computeScreenTopY();
		this.stage.getStageModel().setScreenTopY(screenTop);
		setOffsetY(parallaxDisabled ? 0 : -screenTop);
		SizedObject viewPort = wallpaperView.view.stage;
		viewPort.setSize(w, h);
		// Here the parallax strip follows the shift setting alone. It sits at the viewport's
		// bottom edge and is screenTop tall. For example, h 2000 and screenTop 360 give y 2000 and
		// an offset of 1640.
		boolean parallaxEnabled = WallpaperLandscape.isShiftEnabled();
		DisplayUtil.nestWithoutIndex(landscapeContainer, parallaxLayer, parallaxEnabled);

		if (parallaxEnabled) {
			parallaxLayer.setX(0);
			parallaxLayer.setY(viewPort.getHeight());
			parallaxLayer.setSize(getWidth(), screenTop);
			parallaxLayer.setOffsetY(viewPort.getHeight() - screenTop);
		}

		// The dark glass covers the whole stage inside the landscape container. Its alpha is
		// refreshed here and on each stage model change.
		boolean useDarkGlass = WallpaperLandscape.isDarkGlass() && !parallaxDisabled;
		if (useDarkGlass) {
			BitmapSprite darkGlass = getDarkGlassCover();
			darkGlass.setSize(w, h);
			updateDarkGlassAlpha(darkGlass);
		}
		DisplayUtil.nestWithoutIndex(landscapeContainer, this.darkGlass, useDarkGlass);

		// The clock is added once and then shown or hidden by the setting; when shown it sits at
		// the left edge, halfway down the stage.
		boolean nanoMonitorOn = LocationIdStore.isNanoMonitorEnabled();
		FpsLabel clock = this.clock;
		if (nanoMonitorOn && clock.parent == null) {
			addChild(clock);
		}
		clock.setVisible(nanoMonitorOn);
		if (nanoMonitorOn) {
			clock.validate();
			clock.setX(0);
			clock.setY((int) (h / 2f));
		}

		ControllerRegistry.getCurrentController().checkThread();
		this.wallpaper.requestRender();
	}
}
