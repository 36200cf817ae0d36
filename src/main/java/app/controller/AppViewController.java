/*
 * Coordinates the scene on the stage and the single game that can run on it. loadLandscape sizes
 * the scene view, follows stage size changes, sets the landscape, starts a UiSchemeController and
 * then runs onStageReady. startGame puts a Game on the scene with the HUD and event box disabled.
 * When the game's readySignal fires, they are enabled again and the game receives the task that
 * later removes it and clears the field. Both points post to the main thread to update gameStarted
 * and fire readyEvent. dispose cancels queued tasks, detaches the renderer and, once a stage was
 * loaded, unhooks resizing and stops the guides and overlay.
 */
package app.controller;

import app.main.AppController;
import app.ui.StageViewController;
import app.ui.UiSchemeController;
import app.ui.tool.Game;
import app.hint.widget.HintPanel;
import app.stage.screen.StageScreen;

import java.util.ArrayList;

import app.core.DebugLog;
import app.core.SystemContext;
import app.events.Signal;

import rs.lib.gl.display.SizedObject;
import rs.lib.mp.display.Stage;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.s.host.ComponentHost;
import rs.lib.mp.task.Task2;

import yo.activity.guide.SwipeHudController;
import yo.activity.guide.TutorialInspectorTouchController;
import yo.activity.guide.TutorialTimeSwipeController;
import yo.host.skins.WaitScreenController;
import yo.host.skins.YoStageController;
import yo.lib.gl.stage.landscape.Landscape;

public class AppViewController {
	private AppController app;
	private UiSchemeController renderer;
	private WaitScreenController overlay;
	private TutorialInspectorTouchController tourGuide;
	private SwipeHudController helpGuide;
	private TutorialTimeSwipeController menuGuide;
	private boolean disposed;
	private Stage stage;
    private Game game;
	/**
	 * Kept in a field so dispose can remove the same listener instance that loadLandscape added.
	 */
	private Listener resizeListener = (Listener<Event>)(Event e) -> {
        updateSceneSize();
    };

	public AppViewController(AppController app) {
        this.app = app;
	}

	/**
	 * Copies the stage's current size onto the scene view and applies it, so a 1080x1920 stage
	 * gives a 1080x1920 scene view.
	 */
	private void updateSceneSize() {
        StageViewController holder = app.getStageHolder();
        Stage stage = holder.getSceneRoot();
        SizedObject sceneView = holder.sceneView;
        int width = stage.getWidth();
        int height = stage.getHeight();
        sceneView.setSize(width, height);
        sceneView.apply();
    }

	public boolean hasGame() {
	    return game != null;
    }

    /**
     * Added with addOnce in startGame, so it runs once per game. It re-enables input that
     * startGame disabled, without the null check startGame makes on the event box.
     */
    private Listener gameStartListener = new Listener<Event>() {
        public void onEvent(Event e) {
            StageViewController holder = app.getStageHolder();
            StageScreen sceneView = holder.sceneView;
            sceneView.getHud().setInteractive(true);
            HintPanel eventBox = sceneView.getEventBox();
            eventBox.setEnabled(true);
            // disposeGameTask is the only code here that sets game back to null, which startGame
            // needs before it accepts another game.
            game.addDisposeTask(disposeGameTask);
            SystemContext.getInstance().mainThreadDispatcher.post(() -> {
                gameStarted = false;
                readyEvent.dispatch(null);
                return null;
            });
        }
    };

	/**
	 * Returns false when disposed or before the thread controller exists. Otherwise it returns
	 * gameStarted as it is now, before the posted finish has run.
	 */
	public boolean tryStop() {
	    if (disposed) return false;

        // thread controller is not available yet
	    if (app.getThreadController() == null) return false;

        app.getThreadController().post(() -> {
            // Checked again inside because dispose can run between posting and execution.
            if (disposed) return null;
            if (game != null) {
                if (!game.isFinished()) {
                    game.finish();
                }
            }
            return null;
        });
        return gameStarted;
    }

	/**
	 * The thread controller's queue is processed first; a missing scene controller ends the call
	 * after that step.
	 */
	public void requestWake() {
		app.getThreadController().processQueue();
		YoStageController ctrl = app.getSceneController();
		if (ctrl == null) return;

		ctrl.releaseSleep();
	}

	public void requestSleep() {
        DebugLog.logInfo("AppViewController.requestSleep()");
		app.getThreadController().processQueue();

		// A missing stage holder is logged as severe and the scene controller is left untouched.
		StageViewController stageView = app.getStageHolder();
		if (stageView == null) {
		    DebugLog.logSevere("AppViewController.requestSleep(), getView() is null");
		    return;
        }

		YoStageController controller = app.getSceneController();
		if (controller == null) return;
        controller.requestSleep();
	}

	/**
	 * The helpGuide, tourGuide and menuGuide getters each create their guide on first call;
	 * dispose stops and clears them, so a later call builds a new one.
	 */
	public SwipeHudController getHelpGuide() {
		if (this.helpGuide == null) {
			this.helpGuide = new SwipeHudController(app);
		}
		return this.helpGuide;
	}

	public TutorialInspectorTouchController getTourGuide() {
		if (this.tourGuide == null) {
			this.tourGuide = new TutorialInspectorTouchController(app);
		}
		return this.tourGuide;
	}

	public TutorialTimeSwipeController getMenuGuide() {
		if (this.menuGuide == null) {
			this.menuGuide = new TutorialTimeSwipeController(app);
		}
		return this.menuGuide;
	}


	public Game getGame() {
	    return game;
    }

	public WaitScreenController getOverlay() {
		return this.overlay;
	}

    public void setOverlay(WaitScreenController value) {
        overlay = value;
    }

	public void dispose() {
	    // Set first so work already posted to the thread controller returns without touching the
	    // game.
	    disposed = true;
		taskQueue.cancelAll();
		if (this.renderer != null) {
			this.renderer.detach();
		}
		Stage stage = this.stage;
		// Before any loadLandscape, stage is null and the guides and overlay are not stopped here.
		if (stage == null) return;
        stage.getOnSizeChanged().removeListener(resizeListener);
		if (this.tourGuide != null) {
			this.tourGuide.stop();
			this.tourGuide = null;
		}
		if (this.helpGuide != null) {
			this.helpGuide.stop();
			this.helpGuide = null;
		}
		if (this.menuGuide != null) {
			this.menuGuide.stop();
			this.menuGuide = null;
		}
        if (overlay != null) {
            overlay.stop();
            overlay = null;
        }
	}

    /**
     * Must run before dispose can unhook resizing, since it is what sets stage. The scene
     * controllers are initialised and sized before the resize listener is added.
     */
    public void loadLandscape(Landscape landscape) {
        StageViewController holder = app.getStageHolder();
        stage = holder.getSceneRoot();
        StageScreen sceneView = holder.sceneView;
        ComponentHost host = stage.getInputHandler();

        sceneView.initControllers();
        updateSceneSize();
        stage.getOnSizeChanged().add(resizeListener);

        sceneView.getYostage().setLandscape(landscape);

        // The renderer is built from the stage's input host and the scene's YoStage, after the
        // landscape is set.
        renderer = new UiSchemeController(host, sceneView.getYostage());
		renderer.start();
		if (onStageReady != null) {
			onStageReady.run();
		}
    }

    private Runnable disposeGameTask = new Runnable() {
        public void run() {
            StageViewController holder = app.getStageHolder();
            holder.sceneView.removeGame();
            game.dispose();
            game = null;
        }
    };

	public Runnable noop = () -> {};

    /**
     * Dispatched with null both after startGame and after the game reports ready; listeners tell
     * the cases apart by gameStarted.
     */
    public Signal readyEvent = new Signal();

    /**
     * Set true by startGame's posted callback and false by the ready listener's posted callback.
     */
    private boolean gameStarted = false;

    public void startGame(Game value) {
	    // Refuses a second game while one is held or gameStarted is still true.
	    if (game != null || gameStarted) {
            DebugLog.logSevere("Game is not null");
            return;
        }
	    game = value;
        StageViewController stageController = app.getStageHolder();
        StageScreen sceneView = stageController.sceneView;
        sceneView.getHud().setInteractive(false);
        HintPanel eventBox = sceneView.getEventBox();
        if (eventBox != null) {
            eventBox.setEnabled(false);
        }
        sceneView.setGame(game);
        value.readySignal.addOnce(gameStartListener);

        value.start();
        SystemContext.getInstance().mainThreadDispatcher.post(() -> {
            gameStarted = true;
            readyEvent.dispatch(null);
            return null;
        });
    }

    /**
     * Run once the first landscape is on the stage and the screen's controllers exist.
     */
    public Runnable onStageReady;

    /**
     * Final and built with the controller, so getTaskQueue always hands out the queue that dispose
     * cancels.
     */
    private final TaskQueue taskQueue = new TaskQueue();

    /**
     * Landscape and location selections are started through this queue on the GL thread.
     */
    public TaskQueue getTaskQueue() {
        return taskQueue;
    }

    /**
     * Back stops a running game.
     */
    public boolean onBackPressed() {
        // Returns true whenever a game is held, even if tryStop declines to post the finish.
        if (game == null) {
            return false;
        }
        tryStop();
        return true;
    }

    /**
     * Starts the selection tasks it is given and keeps the unfinished ones, so dispose can cancel
     * them.
     */
    public static final class TaskQueue {
        /**
         * Holds started tasks until their onFinishSignal removes them.
         */
        private final ArrayList<Task2> tasks = new ArrayList<>();

        /**
         * Starts the task at once; a failing task does not stop the others. Preview selections
         * (preview true) are run like any other.
         */
        public void add(Task2 task, boolean preview) {
            // Added before start so a task that finishes during start still removes itself from
            // the list.
            tasks.add(task);
            task.onFinishSignal.add(e -> tasks.remove(task));
            task.start();
        }

        void cancelAll() {
            // Copied and cleared first, so removals made by finish signals during cancel do not
            // alter the list being iterated.
            ArrayList<Task2> running = new ArrayList<>(tasks);
            tasks.clear();
            for (Task2 task : running) {
                if (task.isRunning()) {
                    task.cancel();
                }
            }
        }
    }
}
