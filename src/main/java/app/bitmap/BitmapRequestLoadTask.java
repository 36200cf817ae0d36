/*
 * Task that obtains a shared pixel buffer through BitmapManager, either by resource id or by path.
 * Starting registers a request; if a buffer is already cached the task finishes at once.
 * Otherwise, on the main thread, it joins a load task already running for the key or starts a new
 * one, and waits for its finish signal. The result or error is handed back on this task's own
 * thread controller. Cancelling or calling releaseBitmap gives the request back to the manager.
 */
package app.bitmap;

import android.content.Context;

import app.core.DebugLog;
import app.core.SystemContext;

import rs.lib.core.RsError;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.task.Task2;
import rs.lib.mp.task.TaskEvent;
import rs.lib.util.StringUtils;

public class BitmapRequestLoadTask extends Task2 {
	private Context context;
	/**
	 * A value of -1 selects the path-based manager calls throughout; any other value selects the
	 * resource-based ones.
	 */
	private int resourceId = -1;
	private String path;
	private boolean fromAssets;
	private PixelBuffer bitmap;
	private BitmapLoadTask loadTask;
	
	public BitmapRequestLoadTask(Context context, int resourceId, String prefix) {
		this.context = context;
		this.resourceId = resourceId;
		this.setName(prefix + "-resourceId=" + resourceId);
	}

	public BitmapRequestLoadTask(String path, boolean fromAssets, String prefix) {
		this.path = path;
		this.fromAssets = fromAssets;
		this.setName(prefix + "-path=" + path);
	}

	private BitmapLoadTask findTask() {
		return this.resourceId != -1 ? BitmapManager.getInstance().getTaskByResource(this.context, this.resourceId) : BitmapManager.getInstance().getTaskByPath(this.path, this.fromAssets);
	}

	/**
	 * Goes through the request calls, so it raises the manager's count even when it returns null;
	 * that count is given back by releaseBitmap.
	 */
	private PixelBuffer findBitmap() {
		return this.resourceId != -1 ? BitmapManager.getInstance().requestBitmapByResource(this.context, this.resourceId) : BitmapManager.getInstance().requestBitmapByPath(this.path, this.fromAssets);
	}
	
	@Override
	protected void doStart() {
		if (DebugLog.frameLogEnabled) {
			DebugLog.logInfo("BitmapRequestLoadTask.doStart(), " + this.getName());
		}
		this.bitmap = this.findBitmap();
		if (this.bitmap != null) {
			this.done();
			return;
		} 
		
		// The lookup and the start of a load run on the main thread, and a task cancelled before
		// then does nothing.
		SystemContext.getInstance().mainThreadDispatcher.post(() -> {
			if (this.isCancelled()) {
				return null;
			}
			BitmapLoadTask existingTask = this.findTask();
			if (existingTask != null) {
				existingTask.onFinishSignal.add(this.loadListener);
				this.loadTask = existingTask;
			} else {
				// Looks up by resource for resource requests and by path otherwise.
				this.bitmap = this.resourceId != -1 ? BitmapManager.getInstance().getBitmapByResource(this.context, this.resourceId) : BitmapManager.getInstance().getBitmapByPath(path, fromAssets);
				if (this.bitmap != null) {
					// Finishing is handed to this task's own thread controller rather than done on
					// the main thread.
					this.getThreadController().enqueue(() -> {
						this.done();
						return null;
					});
				} else {
					BitmapLoadTask task = null;
					// When both are set, the path wins over the context in choosing the load.
					if (this.path != null) {
						task = new BitmapLoadTask(this.path, this.fromAssets);
					} else if (this.context != null) {
						task = new BitmapLoadTask(this.context, this.resourceId);
					} else {
						throw new IllegalStateException("Unexpected input, myPath=" + this.path + ", myContext=" + this.context);
					}
					task.onFinishSignal.add(this.loadListener);
					this.loadTask = task;
					task.start();
				}
			}

			return null;
		});
	}

	@Override
	protected void doCancel() {
		if (DebugLog.frameLogEnabled) {
			DebugLog.logInfo("BitmapRequestLoadTask.doCancel(), " + this.getName());
		}
		
		// The listener is detached on the main thread, where it was attached, while the request
		// count is given back at once.
		SystemContext.getInstance().mainThreadDispatcher.post(() -> {
			if (this.loadTask != null) {
				this.loadTask.onFinishSignal.remove(this.loadListener);
				this.loadTask = null;
			}
			
			return null;
		});
		
		this.releaseBitmap();
	}

	@Override
	protected void doFinish(TaskEvent e) {
		if (DebugLog.frameLogEnabled) {
			DebugLog.logInfo("BitmapRequestLoadTask.doFinish(), " + this.getName());
		}
	}

	/**
	 * Runs when the load task finishes: it unhooks itself, turns a cancelled load into an error
	 * and otherwise passes the buffer or error to this task's thread.
	 */
	private Listener loadListener = new Listener<Event>() {
		@Override
		public void onEvent(Event e) {
			if (BitmapRequestLoadTask.this.isCancelled()) {
				return;
			}
			BitmapLoadTask task = (BitmapLoadTask)((TaskEvent)e).getTask();
			if (DebugLog.frameLogEnabled) {
				DebugLog.logInfo("BitmapRequestLoadTask, LoadTask.onLoadFinish(), " + BitmapRequestLoadTask.this.getName() + ", cancelled=" + task.isCancelled() + ", task=" + StringUtils.formatHash(task.hashCode()));
			}
			
			task.onFinishSignal.remove(this);
			if (task.isCancelled()) {
				BitmapRequestLoadTask.this.errorFinish(new RsError("error", "Cancelled"));
				return;
			}
			
			PixelBuffer bitmap = task.getPixelBuffer();
			RsError error = task.getError();
			if (error == null && bitmap == null) {
				throw new IllegalStateException("PixelBuffer is null with no error, myPath=" + path);
			}

			BitmapRequestLoadTask.this.getThreadController().post(() -> {
				BitmapRequestLoadTask.this.loadTask = null;
				BitmapRequestLoadTask.this.bitmap = bitmap;
				if (error != null) {
					BitmapRequestLoadTask.this.errorFinish(error);
				} else {
					// Checked again because the task can be cancelled between the post and its
					// run.
					if (BitmapRequestLoadTask.this.isCancelled()) {
						return null;
					}
					BitmapRequestLoadTask.this.done();
				}
				
				return null;
			});
		}
	};

	/**
	 * Gives back the one request counted in doStart and forgets the local reference.
	 */
	public void releaseBitmap() {
		if (this.resourceId != -1) {
			BitmapManager.getInstance().releaseByResource(this.context, this.resourceId);
		} else {
			BitmapManager.getInstance().releaseByPath(this.path, this.fromAssets);
		}

		this.bitmap = null;
	}

	@Override
	public String toString() {
		return super.toString() + ", myPath=" + this.path;
	}
	
	public PixelBuffer getBitmap() {
		return this.bitmap;
	}
}
