/*
 * Batches layout validation of SizedObject trees on the stage thread. scheduleValidation() adds a
 * box to a pending set and schedules one shared Notifier. When that runs, each pending box is
 * traced to its topmost SizedObject ancestor and that subtree is validated depth-first. Visited
 * boxes are struck from the set, so a tree is laid out once per pass.
 */
package rs.lib.gl.display;

import java.util.HashSet;

import app.core.DebugLog;
import app.eventloop.Notifier;
import rs.lib.core.ErrorLogger;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.Stage;
import rs.lib.mp.s.stage.StageHolder;

public class BoxManager extends StageHolder {
	private Notifier scheduledTask;
	private HashSet<SizedObject> pendingBoxes;
	private Runnable validateAllTask = new Runnable() {
		
		@Override
		public void run() {
			if (!getStage().getThreadController().isCurrentThread()) {
				throw new RuntimeException("Bad thread");
			}
			
			// The field is cleared before draining, so boxes invalidated during this pass land in
			// a new set and a new schedule.
			HashSet<SizedObject> boxes = pendingBoxes;
			if (boxes == null) return;
			pendingBoxes = null;
			
			int maxIterations = 200;
			int count;
			int startCount = boxes.size();
			while (!boxes.isEmpty()) {
				SizedObject box = boxes.iterator().next();
				boxes.remove(box);
				// validation starts from the topmost box so that the whole tree is laid out
				box = topmostBox(box);
				validateBoxTree(boxes, box);
				
				maxIterations--;
				count = 200 - maxIterations;
				// With startCount 5 the failure is logged from count 36 on; at 200 iterations the
				// loop stops.
				if (count > startCount + 30) {
					DebugLog.failWithStack("RsBoxManager.validateAllControls(), too many iterations, count=" + count + ", startCount=" + startCount);
				}
				
				if (maxIterations == 0) {
					ErrorLogger.recordException(new IllegalStateException("RsBoxManager.validateAllBoxes(), infinite loop, after " + 200 + " attempts, terminated"));
					break;
				}
			}
		}
	};


	public BoxManager(Stage stage) {
		super(stage);
	}

	/**
	 * Climbing stops at the first parent that is not a SizedObject, even if a SizedObject sits
	 * above that parent.
	 */
	private SizedObject topmostBox(SizedObject box) {
		SizedObject p = box;

		SizedObject m = box;
		while (p != null) {
			p = p.parent instanceof SizedObject ? (SizedObject) p.parent : null;
			if (p == null) break;
			m = p;
		}

		return m;
	}

	@Override
	public void dispose() {
		if (scheduledTask != null) {
			scheduledTask.reset();
			scheduledTask = null;
		}
	}

	private void validateBoxTree(HashSet<SizedObject> boxes, SizedObject box) {
		boxes.remove(box);
		
		System.currentTimeMillis();

		// Disposed, hidden or off-stage boxes are skipped along with their whole subtree.
		if (box.isDisposed()) return;
		if (!box.myIsContentVisible) return;
		if (box.getStage() == null) return;

		box.validate();

		int i, n = box.getChildren().size();
		for (i = 0; i < n; i++) {
			DisplayObject child = box.getChildAt(i);
			if (child instanceof SizedObject) {
				validateBoxTree(boxes, ((SizedObject)child));
			}
		}
	}

	public void scheduleValidation (SizedObject box) {
		getStage().getThreadController().checkThread();

		if (scheduledTask == null) {
			scheduledTask = new Notifier(validateAllTask, "RsBoxManager.validateAllBoxes()");
		}
		
		if (pendingBoxes == null) {
			pendingBoxes = new HashSet<SizedObject>();
		}
		
		pendingBoxes.add(box);
		
		scheduledTask.schedule();
	}
}
