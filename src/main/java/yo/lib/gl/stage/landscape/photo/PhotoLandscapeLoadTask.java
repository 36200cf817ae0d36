/*
 * Loads a photo landscape from a URI. It builds a PhotoLandscape with a placeholder info,
 * initialises it on the stage and runs its preload task as a child of this task. If the task is
 * cancelled, the landscape it built is disposed.
 */
package yo.lib.gl.stage.landscape.photo;

import android.net.Uri;

import app.core.DisplayInfo;

import rs.lib.mp.task.Task2;
import rs.lib.mp.task.TaskEvent;

import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeLoadTask;
import yo.lib.gl.stage.landscape.LandscapeManifest;
import yo.lib.gl.stage.landscape.LandscapeViewManifest;

public class PhotoLandscapeLoadTask extends LandscapeLoadTask {

    private Uri myUrl;

    public PhotoLandscapeLoadTask(YoStage stage, Uri url) {
        super(stage, url.toString());
        myUrl = url;
        setName("PhotoLandscapeLoadTask, uri:" + url);
    }

    @Override
    protected void doInit() {
        super.doInit();

		Landscape l = new PhotoLandscape(myUrl);
		// The placeholder uses the URI as its id and a default view that wants sky, sized 1024x768
		// scaled by display density, e.g. 2048x1536 at density 2.
		LandscapeInfo ci = createCleanInfo();
        l.init(myYoStage, ci);

		Task2 preloadTask = l.createPreloadTask(myYoStage);
		// Marked not progressable before being added as a child.
		preloadTask.setProgressable(false);
		add(preloadTask, false);
		landscape = l;
    }

    private LandscapeInfo createCleanInfo() {
		float density = DisplayInfo.densityScale;

		LandscapeInfo c = new LandscapeInfo(myUrl.toString());
		LandscapeManifest m = new LandscapeManifest();
		LandscapeViewManifest vm = m.getDefaultView();
		vm.setWantSky(true);
		vm.setWidth((int)(1024*density));
		vm.setHeight((int)(768*density));
		c.setManifest(m);
		
		return c;
	}

    @Override
    protected void doFinish(TaskEvent e) {
        super.doFinish(e);
        // A cancelled load disposes the landscape it created and clears the field, so no partial
        // landscape is handed out.
        if (isCancelled()) {
			if (landscape != null) {
				landscape.dispose();
				landscape = null;
			}
		}
    }
}
