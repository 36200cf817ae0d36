/*
 * Builds a phone inspector for the wallpaper's moment model on demand and keeps it; the inspector
 * is non-interactive and has its crumb bar hidden. getInspector returns null until createInspector
 * runs, so the layout creates it once and reuses it.
 */
package yo.wallpaper.view2;

import yo.host.migration2.HostConfig;
import yo.lib.gl.ui.inspector.phone.PhoneInspector;
import yo.wallpaper.model.WallpaperModel;

public class PhoneInspectorHolder {
	private WallpaperModel wallpaperModel;
	private PhoneInspector inspector;

	public PhoneInspectorHolder(WallpaperModel wallpaperModel) {
		this.wallpaperModel = wallpaperModel;
	}

	public PhoneInspector createInspector() {
		inspector = new PhoneInspector(wallpaperModel.getMomentModel());
		inspector.name = "background";
		inspector.allowClip = HostConfig.enabledFlag;
		inspector.setInteractive(false);
		inspector.setCrumbBarVisible(false);
		return inspector;
	}

	public PhoneInspector getInspector() {
		return inspector;
	}

}
