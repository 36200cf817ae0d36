/*
 * A built-in landscape made only of sky, with a fixed id and name. The constructor builds its info
 * and manifest in code before calling init, and doInit installs a SkyLandscapeView.
 */
package yo.lib.gl.stage.landscape;

import yo.lib.gl.stage.YoStage;

public class SkyLandscape extends Landscape {
	public static final String ID = "com.yowindow.sky";
	private static final String NAME = "Sky";
	
	public SkyLandscape(YoStage stage) {
		// The info must exist before init, which receives it.
		info = new LandscapeInfo(ID);
		LandscapeManifest m = new LandscapeManifest();
		m.setName(NAME);
		info.setManifest(m);
		name = "SkyLandscape";
		init(stage, info);
	}
	
	@Override
	protected void doInit() {
		setView(new SkyLandscapeView(this));
	}
	
	@Override
	public String toString() {
		return "SkyLandscape";
	}

}
