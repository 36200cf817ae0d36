/*
 * Shows a wait screen while tasks such as texture reloads run, and fades it out once they are
 * done. start() builds a watcher TaskGroup for the screen to display and subscribes to the texture
 * manager's new-task signal. addTask() puts each task into that group, either after an instant
 * fade-in or after an animated fade-in completes. When the group finishes, the stuck timer stops
 * and a deferred fade-out is tried; the fade-out callback clears the running flag and dispatches
 * finishSignal. start() must run before addTask(), and stop() disposes the screen and cancels the
 * group.
 */
package yo.host.skins;

import app.core.DebugLog;
import app.events.Signal;
import app.render.FrameRenderer;

import rs.lib.core.Debug2;
import rs.lib.mp.dispatch.ControllerRegistry;
import rs.lib.mp.dispatch.Deferrer;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.task.Task2;
import rs.lib.mp.task.TaskGroup;
import rs.lib.mp.time.Timer;

import yo.host.YoHost;
import yo.lib.gl.ui.screen.wait.WaitScreen;

public class WaitScreenController {
	private WaitScreen myScreen;
	private FrameRenderer host;
	private TaskGroup myWatcherTask;
	/**
	 * Created on the first watcher start and kept until stop(). If it ticks before the watcher
	 * finishes, a report is built from the watcher's description and the log buffer.
	 */
	private Timer stuckTimer;
	private Listener<Event> onStartListener = new Listener<Event>() {
		@Override
		public void onEvent(Event e) {
			if (stuckTimer == null) {
				stuckTimer = new Timer(20000, 1);
				stuckTimer.getOnTick().addOnce(new Listener<Event>() {
				@Override
				public void onEvent(Event event) {
					String error = "WaitScreen stuck, myWatcherTask...\n" + myWatcherTask.toString()
							+ "\nlog...\n" + DebugLog.getLogBuffer();

					// Debug builds only log the report. Builds with throwOnError throw it. All
					// other builds report it as an illegal state.
					if (Debug2.isDebug) {
						DebugLog.logSevere(error);
					} else if (Debug2.throwOnError) {
						throw new RuntimeException(error);
					} else {
						DebugLog.reportIllegalState("WaitScreen stuck", error);
					}
				}

				});
			}
			// The timer is restarted on every watcher start, including when it already exists.
			stuckTimer.start();
		}
	};
	private Listener<Event> onFinishListener = new Listener<Event>() {
		@Override
		public void onEvent(Event e) {
			// Stopping the timer first keeps a completed watcher from being reported as stuck.
			stuckTimer.stop();
			tryFadeOut();
		}
	};
	private WaitScreen.FinishCallback fadeOutCallback = new WaitScreen.FinishCallback() {

		@Override
		public void onFinish(boolean isDone) {
			// A fade-out that did not complete leaves the controller marked running.
			if (!isDone) return;
			onWaitFinished();
		}
	};
	private Listener<Event> taskListener = new Listener<Event>() {
		@Override
		public void onEvent(Event event) {
			// The reload task is handed to addTask() with instant fade-in on the screen thread. If
			// it has finished by the time that queued code runs, it is skipped.
			Task2 task = host.getTextureManager().getReloadTask();
			myScreen.getThreadController().invokeLater(() -> {
				if (task.isFinished()) return null;
				addTask(task, true);
				return null;
			});

			task.onFinishSignal.add(new Listener<Event>() {
				@Override
				public void onEvent(Event e) {
					task.onFinishSignal.remove(this);
				}
			});
		}
	};
	public Signal startSignal = new Signal();
	public Signal finishSignal = new Signal();
	private boolean running;

	
	/**
	 * Used in the watcher group's name and in log messages.
	 */
	public String name = "empty";
	
	public WaitScreenController(FrameRenderer host) {
		this.host = host;
		WaitScreen screen = new WaitScreen();
		screen.fadeIntervalSec = 0.3f;
		screen.setLocationManager(YoHost.getInstance().getModel().getLocationManager());
		screen.setVisible(true);
		screen.invalidate();
		myScreen = screen;
	}
	
	private void onWaitFinished() {
		// A finish without a matching start is logged and ignored, so finishSignal fires once per
		// run.
		if (!running) {
			DebugLog.logSevere("WaitScreenController.onFinish(), not running, name=" + name);
			return;
		}
		running = false;
		finishSignal.dispatch(null);
	}
	
	private void tryFadeOut() {
		Deferrer deferrer = ControllerRegistry.getCurrentController().getDeferrer();
		deferrer.schedule();
		// fade out only after three deferred passes, if no task was added meanwhile
		deferrer.postToController(() -> {
			deferrer.postToController(() -> {
				deferrer.postToController(() -> {
					// stop() may have disposed the screen during the deferred passes.
					if (myScreen.isDisposed()) return null;

					if (myWatcherTask.getChildren().size() != 0) return null;
					myScreen.fadeOut(fadeOutCallback);
					return null;
				});
				return null;
			});
			return null;
		});
	}

	private void markRunning() {
		// A repeated start while running is logged and ignored, so startSignal fires once per run.
		if (running) {
			DebugLog.logSevere("WaitScreenController.onStart(), already running, name=" + name);
			return;
		}
		running = true;
		startSignal.dispatch(null);
	}
	
	public boolean isRunning() {
		return running;
	}
	
	/**
	 * Each call creates a fresh watcher group and replaces the screen's task.
	 */
	public void start() {
		myWatcherTask = new TaskGroup();
		myWatcherTask.setName("WatcherTask, " + name);
		myWatcherTask.setWatcher(true);
		myWatcherTask.onStartSignal.add(onStartListener);
		myWatcherTask.onFinishSignal.add(onFinishListener);
		myScreen.setTask(myWatcherTask);
		host.getTextureManager().onNewTask.add(taskListener);
	}
	
	public void stop() {
		myScreen.dispose();
		host.getTextureManager().onNewTask.remove(taskListener);
		if (myWatcherTask != null) {
			myWatcherTask.cancel();
			myWatcherTask.onFinishSignal.remove(onFinishListener);
			// With the field null, later addTask() calls log a stack and return instead of adding
			// to a cancelled group.
			myWatcherTask = null;
		}
		if (stuckTimer != null) {
			if (stuckTimer.isRunning()) {
			    stuckTimer.stop();
		    }
			stuckTimer = null;
		}
	}
	

	public void addTask(Task2 task, boolean instantFadeIn) {
		// The host can force an instant fade-in whatever the caller asked for.
		if (host.isInstantFadeInRequired()) {
			instantFadeIn = true;
		}
		if (myWatcherTask == null) {
			DebugLog.failWithStack("myWatcherTask is null");
			return;
		}
		// Already finished tasks are dropped before they can mark the controller running.
		if (task.isFinished()) return;

		if (!running) {
			markRunning();
		}
		
		// On the instant path the task joins the group at once. It is started on its own thread
		// after a hop through the screen thread, unless it was cancelled meanwhile, in which case
		// it is removed from the group instead.
		if (instantFadeIn) {
			myScreen.instantFadeIn();
			myWatcherTask.add(task);
			myScreen.getThreadController().invokeLater(() -> {
				if (task.isCancelled()) {
					myWatcherTask.remove(task);
					return null;
				}

				task.getThreadController().queueEvent(() -> {
					if (!task.isFinished() && !task.isRunning()) {
						task.start();
					}
					return null;
				});
				return null;
			});
			return;
		}
		
		// On the animated path the task joins the group only after the fade-in completes, with the
		// screen expected to be fully opaque. If by then the task was cancelled or finished and
		// the group is empty, the screen fades straight back out.
		WaitScreen.FinishCallback callback = new WaitScreen.FinishCallback() {
			@Override
			public void onFinish(boolean isFadeInDone) {
				if (!task.isCancelled() && !task.isFinished()) {
					if (myScreen.getAlpha() != 1) {
						DebugLog.failWithStack("unexpected condition, this.name=" + name);
					}
					myWatcherTask.add(task);
					if (!task.isRunning()) {
						task.start();
					}
				}
				if (myWatcherTask.getChildren().size() == 0) {
					myScreen.fadeOut(fadeOutCallback);
				}
			}
		};

		myScreen.fadeIn(callback);
	}

	public WaitScreen getScreen() {
		return myScreen;
	}
}
