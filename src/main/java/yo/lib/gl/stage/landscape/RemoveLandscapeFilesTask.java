/*
 * Background task that recursively deletes a downloaded landscape's folder. doRun builds the path
 * "landscape/<short id>" from the landscape id and resolves it through LandscapeServer. If the
 * deletion reports failure, it logs an exception with the absolute path attached instead of
 * throwing.
 */
package yo.lib.gl.stage.landscape;

import java.io.File;

import app.core.DebugLog;

import rs.lib.core.ErrorLogger;
import rs.lib.mp.file.FileUtil;
import rs.lib.mp.file.RunnableTask;
import rs.lib.mp.task.TaskEvent;

import yo.lib.gl.stage.landscape.photo.PhotoLandscape;
import yo.lib.model.server.LandscapeServer;

public class RemoveLandscapeFilesTask extends RunnableTask<Object> {
	private final String myLandscapeId;

	public RemoveLandscapeFilesTask(String landscapeId) {
		myLandscapeId = landscapeId;
	}

	@Override
	protected void doRun() {
		
		String fileName = "landscape/" + PhotoLandscape.parseShortId(myLandscapeId);
		File file = LandscapeServer.resolveFile(fileName);
		boolean ok = FileUtil.deleteRecursively(file);
		if (!ok) {
			ErrorLogger.setParam("downloadDir", file.getAbsolutePath());
			ErrorLogger.logException(new IllegalStateException("landscape delete failed"));
		}
	}
	
	@Override
	protected void log(String s, Object... args) {
		// Copies each task log line to the debug log, prefixed with the task's toString, before
		// the base logging runs.
		DebugLog.logDebugFormat("RemoveLandscapeFilesTask", super.toString() + "::" + s, args);
		super.log(s, args);
	}

	@Override
	protected void doFinish(TaskEvent event) {
	}
}
