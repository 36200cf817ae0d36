/*
 * Loads a sprite tree from the stage's clip directory in a background task once content is first
 * wanted, then has a subclass build a display container from it and adds that container to the
 * content container. updateContent is the entry point: it compares doNeedContent() with the last
 * requested state, so repeated calls with no change do nothing. Attaching runs updateContent, and
 * detaching removes content and clears the requested flag. The preload task is created at most
 * once until dispose, so later requests build content straight from its already loaded tree.
 */
package yo.lib.gl.stage.landscape.parts;

import rs.lib.gl.sprite.SpriteTree;
import rs.lib.gl.sprite.SpriteTreeBaseTask;
import rs.lib.gl.sprite.SpriteTreeDiskLoadTask;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.task.Task2;
import rs.lib.mp.task.TaskEvent;

import yo.lib.gl.stage.landscape.LandscapePart;

/**
 * Base class of a landscape part that loads a sprite tree as a task
 * and then shows the content created from it in the content container.
 */
public abstract class SpriteTreePart extends LandscapePart {
	protected DisplayObjectContainer myContent;
	private String myFilePath;
	private SpriteTreeBaseTask myPreloadTask;
	/**
	 * Adds content only when the task succeeded, the part is still attached and doNeedContent()
	 * still returns true at finish time.
	 */
	private Task2.FinishCallback onPreloadFinish = new Task2.FinishCallback() {
		@Override
		public void onFinish(TaskEvent event) {
			if (myPreloadTask.isCancelled() || myPreloadTask.getError() != null) {
				return;
			}
			if (!SpriteTreePart.this.isAttached) return;
			if (!doNeedContent()) {
				return;
			}
			addContent();
		}
	};
	public float scale = 1;
	private boolean myContentRequested = false;

	public SpriteTreePart(String filePath, String id, String name) {
		super(id, name);
		myFilePath = filePath;
	}

	private void addContent() {
		// Prevents adding a second container over the first, since both this callback path and
		// requestContent can reach addContent.
		if (myContent != null) throw new RuntimeException("myContent is already added, this=" + this + ", myLandscape=" + myLandscape);
		SpriteTree spriteTree = myPreloadTask.getSpriteTree();
		if (!doNeedContent()) throw new RuntimeException("content is not needed, this=" + this + ", myLandscape=" + myLandscape);
		myContent = doCreateContent(spriteTree);
		if (myContent == null) {
			throw new RuntimeException("myContent is null, this=" + this + ", myLandscape=" + myLandscape);
		}
		getContentContainer().addChild(myContent);
		doAfterAddContent();
	}
	
	protected abstract boolean doNeedContent();
	
	protected abstract DisplayObjectContainer doCreateContent(SpriteTree spriteTree);
	
	private void preload() {
		if (myPreloadTask != null) {
			return;
		}
		String filePath = this.stageModel.clipDir + "/" + myFilePath;
		SpriteTreeDiskLoadTask myPreloadTask = new SpriteTreeDiskLoadTask(getYostage().getRenderer(), filePath);
		// The field is set before start() because onPreloadFinish reads myPreloadTask, even if the
		// task finishes during start().
		this.myPreloadTask = myPreloadTask;
		myPreloadTask.onFinishCallback = onPreloadFinish;
		myPreloadTask.start();
	}
	
	protected void doAfterAddContent() {
		
	}
	
	protected void doBeforeRemoveContent() {
		
	}
	
	private void removeContent() {
		if (myContent == null) {
			return;
		}
		doBeforeRemoveContent();
		myContent.parent.removeChild(myContent);
		myContent = null;
	}
	
	private void requestContent() {
		Task2 preloadTask = myPreloadTask;
		if (preloadTask == null) {
			preload();
			return;
		}
		
		// A running task will add the content through onPreloadFinish when it finishes, so nothing
		// is done here.
		if (preloadTask.isRunning()) {
			return;
		}	
		
		if (preloadTask.getError() != null) {
			return;
		}
		
		addContent();
	}

	@Override
	protected void doAttach() {
		updateContent();
	}

	@Override
	protected void doDetach() {
		// Clearing the flag makes the next attach pass the comparison in updateContent and request
		// content again.
		if (myContentRequested) {
			myContentRequested = false;
			removeContent();
		}
	}

	@Override
	protected void doDispose() {
		Task2 preloadTask = myPreloadTask;
		if (preloadTask == null) {
			return;
		}
		if (preloadTask.isRunning()) {
			myPreloadTask.cancel();
		}
		myPreloadTask.dispose();
		myPreloadTask = null;
	}

	protected SpriteTree getSpriteTree() {
		return myPreloadTask.getSpriteTree();
	}

	protected void updateContent() {
		boolean needContent = doNeedContent();
		// Example: content already requested and doNeedContent() still true, so the call returns
		// without touching the task or the content.
		if (myContentRequested == needContent) {
			return;
		}
		myContentRequested = needContent;
		if (!needContent) {
			removeContent();
		}
		else {
			requestContent();
		}
	}
}
