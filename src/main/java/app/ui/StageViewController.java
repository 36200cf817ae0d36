/*
 * Creates the stage screen and places it in the scene root at index 0, ahead of the root's
 * existing children. The screen type is chosen from DisplayInfo: the yo.tv tablet controller on
 * desktop, the phone screen when DPI scaling is on, and the app.screen tablet controller
 * otherwise. The renderer and scene root are read from surfaceView, which must be assigned from
 * outside before attach(), detach() or the getters are used.
 */
package app.ui;

import app.core.DisplayInfo;
import app.render.FrameRenderer;

import app.main.AppController;
import app.view.StageSurfaceView;
import app.phone.screen.AppPhoneScreen;
import app.stage.screen.StageScreen;

import rs.lib.mp.display.Stage;

import yo.lib.gl.ui.screen.wait.WaitScreen;
import yo.tv.tablet.AppTabletScreenController;

/** 
 * Creates the scene view and attaches it to the scene root.
 */
public class StageViewController {
	private AppController controller;
	public StageSurfaceView surfaceView;
	public StageScreen sceneView;
	public WaitScreen waitScreen;

	public StageViewController(AppController controller) {
		this.controller = controller;
	}

	public void attach() {
		StageScreen screen = null;

		if (DisplayInfo.isDesktop) {
			screen = new AppTabletScreenController(this.controller);
		}
		else if (DisplayInfo.dpiScalingEnabled) {
			screen = new AppPhoneScreen(this.controller);
		}
		else {
			screen = new app.screen.tablet.AppTabletScreenController(this.controller);
		}

		this.sceneView = screen;
		this.getSceneRoot().addChildAt(screen, 0);
	}

	/**
	 * The scene view is disposed before the surface view is released. surfaceView is not
	 * null-checked, so it must still be set when this is called.
	 */
	public void detach() {
		if (this.sceneView != null) {
			this.sceneView.dispose();
			this.sceneView = null;
		}

		this.surfaceView.release();
		this.surfaceView = null;
	}

	public FrameRenderer getStage() {
		return this.surfaceView.renderer;
	}

	public Stage getSceneRoot() {
		FrameRenderer stage = this.surfaceView.renderer;
		// Returns null while the surface view has no renderer.
		return stage == null ? null : stage.root;
	}

	public FrameRenderer getRenderer() {
		return getStage();
	}
}
