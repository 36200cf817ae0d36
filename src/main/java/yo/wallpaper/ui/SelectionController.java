/*
 * Creates and starts the wallpaper's wait screen controller on the runtime, and sets its screen as
 * the view's waitScreen, a child of the view controller. reset resizes the screen and shows it;
 * release stops the controller.
 */
package yo.wallpaper.ui;

import yo.host.skins.WaitScreenController;
import yo.lib.gl.ui.screen.wait.WaitScreen;
import yo.wallpaper.WallpaperController;
import yo.wallpaper.view2.WallpaperView;

/**
 * The wait screen of a wallpaper: it covers the stage while a landscape or location selection
 * runs. Its screen is the view's waitScreen and is drawn over the wallpaper view.
 */
public class SelectionController {
    private final WallpaperController host;
    private final WaitScreenController waitController;

    public SelectionController(WallpaperController host) {
        this.host = host;
        WallpaperView view = host.getWallpaper().getView();
        waitController = new WaitScreenController(view.stage);
        waitController.name = "WaitScreenController.Wallpaper";
        WaitScreen screen = waitController.getScreen();
        view.waitScreen = screen;
        // view.view must already be set when this is built, or addChild is called on null;
        // Wallpaper makes the view controller before the WallpaperController.
        view.view.addChild(screen);
        waitController.start();
    }

    public WaitScreenController getWaitController() {
        return waitController;
    }

    /**
     * The first landscape is in: the wait screen is sized to the view and shown at full
     * opacity, ready for the fade-out that reveals the landscape.
     */
    public void reset() {
        WallpaperView view = host.getWallpaper().getView();
        // Takes the view size at the moment of the call, so later resizes are not followed unless
        // reset runs again.
        view.waitScreen.setSize(view.view.getWidth(), view.view.getHeight());
        view.waitScreen.instantFadeIn();
    }

    public void release() {
        waitController.stop();
    }
}
