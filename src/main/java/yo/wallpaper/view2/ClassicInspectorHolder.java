/*
 * Builds a classic inspector for the wallpaper's moment model on demand and keeps it. A layout can
 * create it once and reuse it through getInspector, which returns null until createInspector has
 * run.
 */
package yo.wallpaper.view2;

import yo.host.migration2.HostConfig;
import yo.lib.gl.ui.inspector.classic.ClassicInspector;
import yo.wallpaper.model.WallpaperModel;

public class ClassicInspectorHolder {
	private WallpaperModel wallpaperModel;
	private ClassicInspector inspector;

	public ClassicInspectorHolder(WallpaperModel wallpaperModel) {
		this.wallpaperModel = wallpaperModel;
	}

	public ClassicInspector createInspector() {
		inspector = new ClassicInspector(wallpaperModel.getMomentModel());
		inspector.name = "background";
		inspector.allowClip = HostConfig.enabledFlag;
		inspector.setInteractive(false);
		return inspector;
	}

	public ClassicInspector getInspector() {
		return inspector;
	}

}
