/*
 * A skinned widget on the YoStage that starts hidden unless Debug2 is enabled.
 */
package yo.wallpaper.view2;

import rs.lib.core.Debug2;
import app.stage.screen.SkinnedWidget;
import yo.lib.gl.stage.YoStage;

public class WallpaperWidget extends SkinnedWidget {
	public WallpaperWidget(YoStage stage) {
		super(stage);
		if (!Debug2.isEnabled) hidden = true;
	}
}
