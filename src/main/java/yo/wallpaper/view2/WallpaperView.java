/*
 * Groups the wallpaper's view controller, GL runtime and wait screen. dispose releases the
 * controller first, then the runtime, and nulls all three, so getStage must not be called after
 * dispose.
 */
package yo.wallpaper.view2;

import rs.lib.gl.GLWallpaperRuntime;
import rs.lib.mp.display.Stage;

import yo.lib.gl.ui.screen.wait.WaitScreen;

public class WallpaperView {
	public BaseWallpaperViewController view;
	public GLWallpaperRuntime stage;
	public WaitScreen waitScreen;

	public void dispose() {
		if (view != null) {
			view.dispose();
			view = null;
		}
		stage.dispose();
		stage = null;
		waitScreen = null;
	}

	public Stage getStage() {
		return stage.stage;
	}
}
