package yo.lib.gl.stage.landscape;

import android.net.Uri;

import rs.lib.core.ErrorLogger;
import rs.lib.mp.file.FileUtil;

import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.photo.PhotoLandscapeLoadTask;

public class LandscapeLoadTaskFactory {
	
	public static LandscapeLoadTask build(YoStage yoStage, String landscapeId) {
		LandscapeLoadTask task;
		Uri photoUri = null;
		// Ids starting with "#" are rejected, for example the placeholder id that
		// LandscapeManifest.writeJson writes.
		if (landscapeId.startsWith("#")) {
			ErrorLogger.log("landscapeId", landscapeId);
			throw new IllegalArgumentException("unexpected landscape id");

		}
		boolean isPath = landscapeId.startsWith("/");
		if (FileUtil.hasScheme(landscapeId)) photoUri = Uri.parse(landscapeId);
		else if (isPath) photoUri = Uri.parse("file://" + landscapeId);

        if (photoUri != null) {
            task = new PhotoLandscapeLoadTask(yoStage, photoUri);
        }
        else {
            task = new LandscapeClassLoadTask(yoStage, landscapeId);
        }
		return task;
	}
}
