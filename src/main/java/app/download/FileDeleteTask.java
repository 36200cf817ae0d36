/*
 * Moves files out of a directory in two worker steps that run as children of this task group.
 * First the named files are copied into the cache directory, and only if that copy reports success
 * are they deleted from the source directory. The copy step's finish callback adds the delete step
 * to the group. If either step fails, the group ends with a localized error.
 */
package app.download;

import java.io.File;

import app.core.task.WorkerTask;

import rs.lib.core.RsError;
import rs.lib.mp.file.FileUtil;
import rs.lib.mp.task.Task2;
import rs.lib.mp.task.TaskEvent;
import rs.lib.mp.task.TaskGroup;

public class FileDeleteTask extends TaskGroup {
	private final File dir;
	private final File cacheDir;
	private final String[] fileNames;

	public FileDeleteTask(File dir, File cacheDir, String[] fileNames) {
		this.dir = dir;
		this.cacheDir = cacheDir;
		this.fileNames = fileNames;
	}

	@Override
	protected void doInit() {
		super.doInit();
		// first copy local files to cache dir
		Task2 t = new WorkerTask<Boolean>() {

			@Override
			protected void doRun() {
				boolean ok = FileUtil.copyFiles(dir, cacheDir, fileNames);
				setResult(ok);
			}
			
		};
		t.onFinishCallback = deleteListener;
		add(t);
	}

	/**
	 * Runs after the copy step and stores the copy result in allDeleted; a false result stops
	 * here, so no file is deleted unless it was first copied.
	 */
	private Task2.FinishCallback deleteListener = new Task2.FinishCallback() {
		@Override
		public void onFinish(TaskEvent event) {
			WorkerTask<Boolean> copyFilesTask = (WorkerTask<Boolean>) event.getTask();
			allDeleted = copyFilesTask.getResult();

			if (!allDeleted) {
				errorFinish(new RsError("error", rs.lib.mp.locale.LocaleManager.getString("Error")));
				return;
			}
			// copy local files to cache dir has finished - delete from dir
			Task2 task = new WorkerTask<Boolean>() {
				@Override
				protected void doRun() {
					boolean ok = true;
					for (String fileName : fileNames) {
						File file = new File(dir.getAbsolutePath(), fileName);
						boolean result = file.delete();
						app.core.DebugLog.logInfo("File deleted: " + file.getAbsolutePath() + ", deleteOk=" + result);
						// The result stays true only if every file is deleted; for three files
						// where the second fails, the task result is false.
						ok = ok && result;
					}
					setResult(ok);
				}

			};
			task.onFinishCallback = errorListener;
			add(task);
		}
	};

	private Task2.FinishCallback errorListener = (TaskEvent event) -> {
		boolean deleteAllOk = ((WorkerTask<Boolean>) event.getTask()).getResult().booleanValue();
		if (!deleteAllOk) {
			errorFinish(new RsError("error", rs.lib.mp.locale.LocaleManager.getString("Error")));
		}
	};
	public boolean allDeleted;

	public String[] getFileNames() {
		return fileNames;
	}

	public File getDir() {
		return dir;
	}

	public File getCacheDir() {
		return cacheDir;
	}
}
