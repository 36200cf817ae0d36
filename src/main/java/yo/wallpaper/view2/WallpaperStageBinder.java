/*
 * Keeps the wallpaper view controller sized to the display stage. attach initializes the
 * controller, subscribes to stage size changes and applies the current size once. detach
 * unsubscribes and stops any stored wait screen handle. attach must come first, because detach
 * returns early while no stage has been captured.
 */
package yo.wallpaper.view2;

import rs.lib.gl.display.SizedObject;
import rs.lib.mp.display.Stage;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;

import yo.host.skins.WaitScreenController;
import yo.wallpaper.WallpaperController;

public class WallpaperStageBinder  {
	private Stage stage;
	private WaitScreenController stageHandle;
	private Listener<Event> onStageChange = event -> applyStageSize();
	private WallpaperController wallpaper;

	public WallpaperStageBinder(WallpaperController wallpaper) {
		this.wallpaper = wallpaper;
	}

	private void applyStageSize() {
		WallpaperView wallpaperView = wallpaper.getWallpaper().getView();
		SizedObject viewPort = wallpaperView.view;
		// Pushes the stage's width and height into the controller, then calls apply on it.
		viewPort.setSize(stage.getWidth(), stage.getHeight());
		viewPort.apply();
	}


	public void attach() {
		WallpaperView wallpaperView = wallpaper.getWallpaper().getView();
		stage = wallpaperView.getStage();
		wallpaperView.view.initialize();
		stage.getOnSizeChanged().add(onStageChange);
		applyStageSize();
	}

	public void detach() {
		if (stage == null) {
			return;
		}
		stage.getOnSizeChanged().remove(onStageChange);
		if (stageHandle != null) {
			// The handle is stopped and cleared, so a later detach does not stop it a second time.
			stageHandle.stop();
			stageHandle = null;
		}
	}

	public WaitScreenController getStageHandle() {
		return stageHandle;
	}

	public void setStageHandle(WaitScreenController handle) {
		this.stageHandle = handle;
	}

}
