/*
 * Displays the state of the current landscape's content task: a loading message and a progress bar
 * while the task runs, and an error message and a retry button when it has failed; otherwise the
 * panel hides itself. It binds start, progress, error and finish listeners to the stage's
 * landscape and rebinds them on each landscape change. After an error, an AutoRepeater schedules a
 * non-forced retry when the network is connected. When the device is offline, updateReceiver
 * registers a connectivity receiver that, on reconnect, unregisters itself and posts a forced
 * reload. The retry button also forces a reload. receiverRegistered keeps the register and
 * unregister calls paired across the error, finish, dispose and connectivity paths.
 */
package app.stage.screen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import app.landscape2.Engine;
import app.core.AutoRepeater;
import app.core.DebugLog;
import app.core.DisplayInfo;
import app.core.SystemContext;
import rs.lib.gl.control.Button2;
import rs.lib.gl.control.LayoutContainer;
import rs.lib.gl.control.ProgressIndicator;
import rs.lib.gl.control.SkinnedComponent;
import rs.lib.gl.swipe.layout.FrameLayout2;
import rs.lib.core.Debug2;
import rs.lib.core.RsError;
import rs.lib.mp.display.Stage;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.locale.LocaleManager;
import rs.lib.mp.s.host.ComponentHost;
import rs.lib.mp.task.Task2;
import rs.lib.util.CoreUtils;

import yo.lib.gl.stage.LandscapeChangeEvent;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.Landscape;

/**
 * Landscape panel. Shows landscape loading progress and loading errors.
 */
public class SkinnedWidget extends SkinnedComponent {
	private YoStage stage;
	private Button2 messageButton;
	private Button2 retryButton;
	private ProgressIndicator progressBar;
	/**
	 * When set, the panel stays hidden even if there is a message to show.
	 */
	protected boolean hidden = false;
	private Landscape landscape;
	/**
	 * Repeats errorRunnable for scheduled retries; it is reset on a manual retry, a landscape
	 * change and task finish.
	 */
	protected AutoRepeater updater;

	public SkinnedWidget (YoStage stage) {
		// The background is built by a static helper because the super call must come before any
		// instance setup.
		super(new LayoutContainer(createBackground(stage.getStage())));
		this.stage = stage;
		name = "landscapePanel";
		// Starts hidden; update() decides visibility once the task state is known.
		setVisible(false);
		ComponentHost host = stage.getStage().getComponentHost();
		float scale = host.getScale();

		Button2 messageButton = new Button2();
		messageButton.name = "yo-transparent-button";
		messageButton.setAlphaKey("alpha");
		messageButton.setColorKey("color");
		// Display-only label: it shows the loading or error text and takes no taps.
		messageButton.setInteractive(false);
		messageButton.init();
		messageButton.ensureLabel().setTextFormat(host.getBehavior().getTextFormat());
		messageButton.setVisible(false);

		getContent().addChild(messageButton);
		this.messageButton = messageButton;

		progressBar = new ProgressIndicator();
		progressBar.setFillColor(0xffffff);
		progressBar.setTrackColor(0xffffff);
		progressBar.setFillAlpha(0.8f);
		progressBar.setTrackAlpha(0.2f);
		progressBar.setHeight(8 * scale);
		getContent().addChild(progressBar);
		
		Button2 retryButton = new Button2();
		retryButton.name = "yo-transparent-button";
        retryButton.setAlphaKey("alpha");
		retryButton.setColorKey("color");
		retryButton.init();
		retryButton.ensureLabel().setTextFormat(host.getBehavior().getTextFormat());
		retryButton.ensureLabel().setText(LocaleManager.getString("Retry"));
		
		retryButton.setAlignment(Button2.ALIGN_RIGHT);
		if (DisplayInfo.isDesktop) {
			retryButton.setFocusable(true);
		}
		retryButton.handlesTouch = true;
		retryButton.onClick.add(retryListener);
        retryButton.setPendingContent(Engine.current().uiAtlas.createSprite("reload"));
        float pivot = 0 * scale;
		retryButton.setPivotX(pivot);
		retryButton.setPivotY(pivot);
        // The touch area is at least 44 scaled units on each side, e.g. 88 at scale 2.
        retryButton.minTouchWidth = retryButton.minTouchHeight = 44 * scale;
		retryButton.setVisible(false);
		getContent().addChild(retryButton);
		this.retryButton = retryButton;

		stage.onLandscapeChange.add(landscapeChangeListener);
		// The landscape may be null; then update and updateReceiver return early until a landscape
		// change event binds one.
		landscape = stage.getLandscape();

		if (landscape != null) {
			Task2 contentTask = landscape.getContentTask();
			contentTask.onStartSignal.add(startListener);
			contentTask.onProgressSignal.add(progressListener);
			contentTask.onErrorSignal.add(errorListener);
			contentTask.onFinishSignal.add(finishListener);
		}
		
		updater = new AutoRepeater(errorRunnable);
		updater.name = "LandscapePanel, stage=" + stage.getStage().name;
	}

	private void update () {
		if (landscape == null) return;
		Task2 contentTask = landscape.getContentTask();
		// The name text is taken from the stage's current landscape, while the task comes from the
		// bound field.
		Landscape landscape = stage.getLandscape();
		float scale = stage.getStage().getComponentHost().getScale();
		// The label width is capped at the display width minus 20 scaled units.
		messageButton.getLabel().setMaxWidth(DisplayInfo.getDisplayWidth() - scale * 20);
		RsError error = contentTask.getError();
		boolean visible = false;
		String landscapeName = null;
		if (landscape.info != null) landscapeName = landscape.info.getManifest().getName();
		if (error != null) {
			visible = true;
			// With a landscape named "Forest", the text is the localized "Landscape" plus the
			// quoted name, followed by a newline and the localized error message, or by a space
			// and the localized "Error" when the message is empty.
			String errorMessage = LocaleManager.getString("Landscape") + (landscapeName != null ? (" \"" + landscapeName + "\"") : "");
			if (!TextUtils.isEmpty(error.getErrorMessage())) {
				errorMessage += "\n" + LocaleManager.getString(error.getErrorMessage());
			} else {
				errorMessage += " " + LocaleManager.getString("Error");
			}
			messageButton.setText(errorMessage);
		} else
		if (contentTask.isRunning()){
			visible = true;
			String textLabel = LocaleManager.getString("Loading landscape...");
			messageButton.setText(textLabel);
		}
		messageButton.setVisible(visible);
		
		// The progress bar shows only while the task is running without an error.
		boolean progressVisible = contentTask.isRunning() && error == null;
		progressBar.setVisible(progressVisible);
		// Units over total units; 3 of 4 gives 75 percent, and 0 of 0 gives NaN, which is mapped
		// to 0.
		float progress = (float)contentTask.getUnits() / (float)contentTask.getTotalUnits();
		if (Float.isNaN(progress)) progress = 0;
		progressBar.setProgress(progress * 100);
		
		boolean haveError = error != null;
		// An error without an error event throws when tracing is on; otherwise it is reported to
		// analytics with the error's construction stack and the log buffer.
		if (haveError && contentTask.getErrorEvent() == null) {
			String msg = "error=" + error + ", contentTask.isFinished()=" + contentTask.isFinished() + ", landscape=" + this.landscape + ", error.constructionStack...\n" + CoreUtils.stackTraceToString((Throwable)error.getConstructionStack())+"\nlog...\n"+ DebugLog.getLogBuffer();
			if (Debug2.isTracing) throw new IllegalStateException("LandscapePanel, contentTask.getErrorEvent() is null, " + msg);
			else DebugLog.analyticsAssertLabeled("LandscapePanel, contentTask.getErrorEvent() is null", msg);
		}
		if (!haveError) updater.isRunning();
		retryButton.setVisible(haveError);
		// hidden overrides the visibility computed above.
		visible = !hidden && visible;
		setVisible(visible);
		invalidate();
		apply();
	}

	@Override
	public void doDispose () {
		stage.onLandscapeChange.removeListener(landscapeChangeListener);
		if (landscape != null) {
			Task2 contentTask = landscape.getContentTask();
			contentTask.onStartSignal.removeListener(startListener);
			contentTask.onProgressSignal.removeListener(progressListener);
			contentTask.onErrorSignal.removeListener(errorListener);
			contentTask.onFinishSignal.removeListener(finishListener);
			// Before unbinding, a landscape that still has content tasks is told to resume them
			// with (false, true).
			if (landscape.haveContentTasks()) landscape.resumeContentTasks(false, true);
			landscape = null;
		}
		updater.stop();
		updater = null;
		if (receiverRegistered) {
			receiverRegistered = false;
            Context context = SystemContext.getInstance().getContext();
			context.unregisterReceiver(connectivityReceiver);
		}
		super.doDispose();
	}

	private final Listener<Event> startListener = new Listener<Event>() {
		@Override
		public void onEvent (Event event) {
			// A newly started task cancels any pending scheduled retry.
			if (updater.isRunning()) updater.cancelLastRetry();
			update();
		}
	};

	private final Listener<Event> progressListener = new Listener<Event>() {
		@Override
		public void onEvent (Event event) {
			// Same computation as in update, but only the bar is refreshed; the text and
			// visibility are left unchanged.
			Task2 contentTask = landscape.getContentTask();
			float progress = (float)contentTask.getUnits() / (float)contentTask.getTotalUnits();
			if (Float.isNaN(progress)) progress = 0;
			progressBar.setProgress(progress * 100);
		}
	};

	private final Listener<Event> errorListener = new Listener<Event>() {
		@Override
		public void onEvent (Event event) {
			// The receiver is refreshed first, so an error raised while offline waits for
			// connectivity instead of retrying.
			updateReceiver();
			Task2 contentTask = landscape.getContentTask();
			RsError error = contentTask.getError();
			if (error != null) {

				// An error must come with an error event, otherwise this throws.
				if (contentTask.getErrorEvent() == null) throw new IllegalStateException("contentTask.getErrorEvent() is null, error=" + error + ", contentTask.isFinished()=" + contentTask.isFinished());
				// Automatic retries are scheduled only while connected; offline recovery relies on
				// the connectivity receiver.
				if (SystemContext.getInstance().isNetworkConnected()) updater.scheduleNextRetry();
			}
			update();
		}
	};

	private final Listener<Event> finishListener = new Listener<Event>() {
		@Override
		public void onEvent (Event event) {
			Task2 contentTask = landscape.getContentTask();
			// On finish, scheduled work is cancelled, the repeater is reset and the receiver is
			// dropped; a cancelled task leaves the display as it is.
			getThreadController().cancelScheduled();
			updater.reset();
			if (receiverRegistered) {
				receiverRegistered = false;
                Context context = SystemContext.getInstance().getContext();
				context.unregisterReceiver(connectivityReceiver);
			}
			if (contentTask.isCancelled()) return;
			update();
		}
	};

	private final Runnable errorRunnable = new Runnable() {
		@Override
		public void run () {
			// A scheduled retry reloads, without forcing, only if the task still has an error.
			RsError error = landscape.getContentTask().getError();
			if (error == null) {
				return;
			}
			reloadLandscape(false);
		}
	};

	@Override
	protected void doStageAdded () {
		super.doStageAdded();
		// When the panel joins a stage, a running task with an error is force-reloaded, while an
		// error on a task that is not running is only reported.
		updateReceiver();
		if (landscape != null) {
			Task2 contentTask = landscape.getContentTask();
			RsError error = contentTask.getError();
			if (error != null) {
				if (contentTask.isRunning()) {
					reloadLandscape(true);
				} else {
					DebugLog.reportError("contentTask.getError() != null, but task not running, contentTask.getError()=" + error);
				}
			}
		}
		update();
	}

	private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
                onConnectivityChanged(context);
            }
        }
    };

	private boolean receiverRegistered;

	private Listener<Event> landscapeChangeListener = new Listener<Event>() {
		@Override
		public void onEvent (Event e) {
			LandscapeChangeEvent event = (LandscapeChangeEvent)e;
			Landscape oldLandscape = event.oldLandscape;
			if (oldLandscape != null) {
				Task2 oldTask = oldLandscape.getContentTask();
				oldTask.onStartSignal.removeListener(startListener);
				oldTask.onProgressSignal.removeListener(progressListener);
				oldTask.onErrorSignal.removeListener(errorListener);
				oldTask.onFinishSignal.removeListener(finishListener);
				// The old landscape's content tasks are resumed with (false, true) before the
				// listeners move to the new one.
				if (oldLandscape.haveContentTasks()) oldLandscape.resumeContentTasks(false, true);
			}
			Landscape newLandscape = event.newLandscape;
			Task2 newTask = newLandscape.getContentTask();
			newTask.onStartSignal.add(startListener);
			newTask.onProgressSignal.add(progressListener);
			newTask.onErrorSignal.add(errorListener);
			newTask.onFinishSignal.add(finishListener);
			landscape = newLandscape;
			// The new landscape starts with a fresh repeater, and an error it already carries
			// triggers an immediate forced reload.
			updater.reset();
			if (newTask.getError() != null) reloadLandscape(true);
			update();

		}
	};

	private Listener<Event> retryListener = new Listener<Event>() {
		@Override
		public void onEvent (Event e) {
			// A manual retry resets the repeater and forces a reload.
			updater.reset();
			reloadLandscape(true);
		}
	};

	private static FrameLayout2 createBackground (Stage stage) {
		float scale = stage.getComponentHost().getScale();
		FrameLayout2 background = new FrameLayout2();
		background.setAlignment(5);
		// Bottom padding of 4 scaled units, e.g. 8 at scale 2.
		background.setPaddingBottom(4 * scale);
		return background;
	}

	private void onConnectivityChanged (Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo nInfo = connectivityManager.getActiveNetworkInfo();
		// No active network counts as disconnected, and then nothing happens.
		boolean isConnected = nInfo != null && nInfo.isConnected();
		if (isConnected) {
			if (receiverRegistered) {
				receiverRegistered = false;
                Context appContext = SystemContext.getInstance().getContext();
				appContext.unregisterReceiver(connectivityReceiver);
			}
			// The reload is posted to the stage's thread controller rather than run inside the
			// broadcast callback.
			getStage().getThreadController().post(
                () -> {
                    reloadLandscape(true);
                    return null;
            }
            );
		}
	}

	private void reloadLandscape (boolean forced) {
		// Resumes the content tasks with forced passed through, then refreshes the panel.
		landscape.resumeContentTasks(true, forced);
		update();
	}

	private void updateReceiver () {
		if (landscape == null) return;
		Task2 contentTask = landscape.getContentTask();
		RsError error = contentTask.getError();
		// The receiver is wanted only while an error exists and the device is offline; the flag
		// avoids registering twice or unregistering a receiver that is not registered, which
		// Android rejects with an exception.
		if (error != null && !SystemContext.getInstance().isNetworkConnected()) {
			if (!receiverRegistered) {
				receiverRegistered = true;
				IntentFilter intentFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
                Context appContext = SystemContext.getInstance().getContext();
				appContext.registerReceiver(connectivityReceiver, intentFilter);
			}
		} else if (receiverRegistered) {
			receiverRegistered = false;
            Context appContext = SystemContext.getInstance().getContext();
			appContext.unregisterReceiver(connectivityReceiver);
		}
	}

}
