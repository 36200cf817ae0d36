/*
 * Base for pages hosted by WaitScreen: a guarded attach/detach pair with subclass hooks, a
 * completion flag announced through onCompleteChange, and forwarding of task changes to
 * doTaskChange. The flag starts true, so a page that never changes it does not hold back the
 * screen's completion.
 */
package yo.lib.gl.ui.screen.wait;

import app.events.Signal;

import rs.lib.gl.display.SizedObject;
import rs.lib.mp.task.Task2;

public class WaitScreenPage extends SizedObject {
	public Signal onCompleteChange;
	private boolean myIsComplete = true;
	protected WaitScreen myScreen;
	protected boolean myIsAttached = false;
	public WaitScreenPage (WaitScreen owner) {
		myScreen = owner;
		onCompleteChange = new Signal();
	}
	
	/**
	 * A second attach throws; doAttach runs before the flag is set.
	 */
	public final void attach() {
		if (myIsAttached) {
			throw new IllegalStateException("Already attached");
		}
		doAttach();
		myIsAttached = true;
	}

	/**
	 * Called at attaching this component to parent
	 */
	protected void doAttach() {
		
	}
	
	/**
	 * Detaching an unattached page does nothing; the flag is cleared before doDetach runs.
	 */
	public final void detach() {
		if (!myIsAttached) {
			return;
		}
		myIsAttached = false;
		doDetach();
	}

	protected void doDetach() {
		
	}

	public boolean isAttached() {
		return myIsAttached;
	}

	public boolean isComplete() {
		return myIsComplete;
	}

	public void onTaskChange(Task2 task, Task2 oldTask) {
		doTaskChange(task, oldTask);
	}

	protected void doTaskChange(Task2 task, Task2 oldTask) {
		
	}

	public void setBackground(int color) {
	}
	
	public void setComplete(boolean isComplete) {
		if (myIsComplete == isComplete) {
			return;
		}
		myIsComplete = isComplete;
		 onCompleteChange.dispatch(null);
	}
}
