package app.ui.tool;

import app.main.AppController;
import app.events.Signal;

import rs.lib.gl.display.SizedObject;

/**
 * Base for mini-games. start() and finish() must alternate, and each throws Error when called out
 * of turn.
 */
public abstract class Game extends SizedObject{

	protected AppController host;
	public Signal finishListeners = new Signal();
	
	public void enqueue(Runnable runnable){
		schedule(runnable);
	}
	
	protected abstract void schedule(Runnable runnable);
	
	public boolean isReady(){
		return this.ready;
	}
	
	protected abstract void onStart();
	
	protected abstract void onFinish();
	
	private boolean running;
	protected boolean ready;
	/**
	 * Set once the game starts to close; schedule() then waits for its exit.
	 */
	protected boolean closing;

	public Game(AppController host) {
		this.host = host;
		this.setClipToBounds(true);
	}

	@Override
	protected void doDispose(){
		this.host = null;
		super.doDispose();
	}

	public void finish(){
		if(!this.running){
			throw new Error("Not running");
		}
		this.onFinish();
		// running is cleared before listeners are told, so a finish listener may start the game
		// again.
		this.running = false;
		this.finishListeners.dispatch(null);
		java.util.ArrayList<Runnable> tasks = new java.util.ArrayList<>(this.disposeTasks);
		this.disposeTasks.clear();
		for (Runnable task : tasks) {
			task.run();
		}
	}

	public void start(){
		if(this.running){
			throw new Error("Already running");
		}
		// If onStart throws, running stays false.
		this.onStart();
		this.running = true;
		this.ready = true;
		this.readySignal.dispatch(null);
	}

	/**
	 * Dispatched once the game has started and can be played.
	 */
	public Signal readySignal = new Signal();

	private final java.util.ArrayList<Runnable> disposeTasks = new java.util.ArrayList<>();

	public boolean isFinished() {
		return !this.running;
	}

	/**
	 * The task runs once the game has finished, to take it down.
	 */
	public void addDisposeTask(Runnable task) {
		this.disposeTasks.add(task);
	}
}
