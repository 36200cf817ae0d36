/*
 * Collects running file tasks in one watcher task group and runs a single purge task only while
 * that group is idle. schedulePurge keeps just the newest purge task, cancelling the one it
 * replaces, and either starts it at once or waits for the group's next finish. When the purge
 * finishes the field is cleared, so getPurgeTask returns null until another purge is scheduled.
 */
package app.download;

import app.core.DebugLog;
import app.core.task.TimeoutTask;

import rs.lib.core.Debug2;
import rs.lib.core.ErrorLogger;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.task.Task2;
import rs.lib.mp.task.TaskGroup;

public class FilePurgeManager {
	private static FilePurgeManager myInstance;
	private Task2 purgeTask;

	private TaskGroup taskGroup;
	private FilePurgeManager() {
		// timeout listener that is created but never registered
		new Listener<Event>() {

			@Override
			public void onEvent(Event event) {
				ErrorLogger.setExtra("tasks", taskGroup.toString());
				RuntimeException error = new IllegalStateException("File tasks timeout");
				if (Debug2.isBeta) throw error;
				ErrorLogger.report(error);
			}
			
		};
		taskGroup = new TaskGroup();

		taskGroup.setWatcher(true);
	}

	public static FilePurgeManager getInstance() {
		if (myInstance == null) {
			myInstance = new FilePurgeManager();
		}
		return myInstance;
	}
	
	/**
	 * The purge task must be fresh: a task that is running or already finished is rejected.
	 */
	private void startPurge() {
		DebugLog.logInfo("FilePurgeManager.purge()");
		if (purgeTask.isRunning()) {
			throw new IllegalStateException("purge task running");
		}
		if (purgeTask.isFinished()) {
			throw new IllegalStateException("purge task finished");
		}
		purgeTask.onFinishSignal.addOnce((rs.lib.mp.event.Event event) -> {
			DebugLog.logInfo("FilePurgeManager, purge finished");
			purgeTask = null;
		});
		purgeTask.start();
	}

	public void schedulePurge(Task2 task) {
		if (purgeTask != null) {
			// prevent and forget unfinished old task
			purgeTask.cancel();
		}
		purgeTask = task;
		if (!taskGroup.isRunning()) {
			startPurge();
			return;
		}
		taskGroup.onFinishSignal.addOnce((rs.lib.mp.event.Event event) -> {
			// Each call made while the group runs adds its own one-shot listener, so this check
			// lets only the first listener start the newest task. After two such calls, the second
			// listener sees the task running and does nothing.
			if (purgeTask != null && !purgeTask.isRunning() && !purgeTask.isFinished()) {
				startPurge();
			}
		});
	}

	public void addTask(Task2 task) {
		// Only tasks already in progress are accepted into the group.
		if (!task.isRunning()) {
			ErrorLogger.setExtra("task", task.toString());
			throw new IllegalStateException("Task is not running");
		}
		taskGroup.add(task);
	}

	public Task2 getPurgeTask() {
		return purgeTask;
	}


	public TimeoutTask createPurgeTimeoutTask() {
		Task2 purgeTask = FilePurgeManager.getInstance().getPurgeTask();
		TimeoutTask timeoutTask = new TimeoutTask(5000, purgeTask);
		timeoutTask.enabled = true;
		timeoutTask.onTimeoutSignal.addOnce((rs.lib.mp.event.Event event) -> {
			RuntimeException error = new IllegalStateException("File purge timeout");
			if (Debug2.isBeta) throw error;
			ErrorLogger.report(error);
		});
		return timeoutTask;
	}

	public TaskGroup getTaskGroup() {
		return taskGroup;
	}
}
