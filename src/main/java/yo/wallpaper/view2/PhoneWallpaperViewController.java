/*
 * Lays out the phone wallpaper. It places a full-width inspector just below the top inset, the
 * wallpaper widget under it and the location title centred. It then shifts the landscape up by a
 * computed screen top and adds an optional parallax strip, a dark glass tint and a debug clock. It
 * differs from the classic layout in where the inspector goes, in its dpi-based default shift, and
 * in allowing the parallax strip only in portrait. Every pass reads the settings afresh.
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
import yo.lib.gl.ui.inspector.phone.PhoneInspector;
import yo.wallpaper.Wallpaper;
import yo.wallpaper.model.settings.InspectorSettings;
import yo.wallpaper.model.settings.WallpaperLandscape;

public class PhoneWallpaperViewController extends BaseWallpaperViewController {
	private PhoneInspectorHolder inspectorHolder;

	public PhoneWallpaperViewController(Wallpaper.WallpaperEngine engine) {
		super(engine);
	}

	private int computeScreenTopY() {
		// With shift off this returns -1. With shift on it is the stored pixels or, by default,
		// one full dpi in portrait and 0 in landscape; for example, 400 dpi in portrait gives 400.
		// Unlike the classic controller, parallaxDisabled does not change this value; only the
		// offset below takes it into account.
		int screenTop = -1;
		if (WallpaperLandscape.isShiftEnabled()) {
			screenTop = WallpaperLandscape.getShiftPx();
			if (screenTop == -1) {
				screenTop = (int) (DeviceDpi.getInstance().getDpi() * 1);
				if (!getStage().isPortrait()) screenTop = 0;
			}
		}
		return screenTop;
	}

	@Override
	protected void createContent() {
		inspectorHolder = new PhoneInspectorHolder(wallpaper.getModel());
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
		yo.wallpaper.view2.WallpaperView wallpaperView = wallpaper.getView();
		Stage stage = wallpaperView.getStage();
		float scale = stage.getComponentHost().getUiScale();

		// Gap between stacked widgets. At scale 2 with a 48 px inset, inspectorTop below is 48 + 5
		// + 112.5 = 165.5, floored to 165 when applied.
		float widgetMargin = 2.5f * scale;

		// move inspector right under the top inset
		float inspectorTop = topInset + widgetMargin + (56.25f * scale);
		boolean inspectorVisible = InspectorSettings.isVisible();
		PhoneInspector inspector = inspectorHolder.getInspector();
		if (inspectorVisible && inspector == null) {
			inspector = inspectorHolder.createInspector();
			container.addChild(inspector);
		}
		if (inspector != null) {
			inspector.setVisible(inspectorVisible);
		}
		if (inspectorVisible) {
			inspector.validate();
			// The inspector spans the width minus one margin on each side; a width of 1080 at
			// scale 2 gives x 5 and a width of 1070.
			float scaledMargin = widgetMargin;
			inspector.setX(scaledMargin);
			inspector.setY((float) Math.floor(inspectorTop));
			inspector.setWidth(getWidth() - 2 * scaledMargin);
			inspectorTop += inspector.getHeight() + widgetMargin;
		}

		float quoteTop = inspectorTop;

		SkinnedWidget wallpaperLayer = this.wallpaperLayer;
		if (wallpaperLayer != null) {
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

		int w = stage.getWidth();
		int h = stage.getHeight();
		if (w == 0 || h == 0) {
			DebugLog.logSevere("WallpaperViewController.doLayout(), stage.width=" + w + ", stage.height=" + h);
			return;
		}

		boolean useTopCover = DeviceQuirks.getInstance().htcOneM8;
		TextureSprite topCover = getTopCover();
		// Here the top cover is nested in the landscape container rather than in the controller.
		DisplayUtil.nestWithoutIndex(landscapeContainer, topCover, useTopCover);
		if (useTopCover) {
			topCover.setSize(w, (int) (60 * scale));
		}

		// The parallax strip needs both shift enabled and a portrait stage.
		boolean parallaxEnabled = WallpaperLandscape.isShiftEnabled() && getStage().isPortrait();

		yo.wallpaper.view2.WallpaperView view = wallpaper.getView();
		screenTop = computeScreenTopY();
		this.stage.getStageModel().setScreenTopY(screenTop);
		// The landscape container animates to -screenTop; parallaxDisabled pins it at 0.
		setOffsetY(parallaxDisabled ?  0 : -screenTop);
		SizedObject viewPort = view.view.stage;
		viewPort.setSize(w, h);
		DisplayUtil.nestWithoutIndex(landscapeContainer, parallaxLayer, parallaxEnabled);

		// The strip starts at the viewport's bottom edge, is screenTop tall, and is offset by the
		// viewport height minus screenTop. For example, h 2000 and screenTop 400 give y 2000 and
		// an offset of 1600.
		if (parallaxEnabled) {
			parallaxLayer.setX(0);
			parallaxLayer.setY(viewPort.getHeight());
			parallaxLayer.setSize(getWidth(), screenTop);
			parallaxLayer.setOffsetY(viewPort.getHeight() - screenTop);
		}

		boolean useDarkGlass = WallpaperLandscape.isDarkGlass() && !parallaxDisabled;
		if (useDarkGlass) {
			BitmapSprite darkGlass = getDarkGlassCover();
			darkGlass.setSize(w, h);
			updateDarkGlassAlpha(darkGlass);
		}
		// Here the dark glass is nested in the controller itself rather than in the landscape
		// container.
		DisplayUtil.nestWithoutIndex(this, this.darkGlass, useDarkGlass);

		boolean nanoMonitorOn = LocationIdStore.isNanoMonitorEnabled();
		FpsLabel clock = this.clock;
		// The clock is added once, then shown or hidden by the setting, at the left edge halfway
		// down.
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
