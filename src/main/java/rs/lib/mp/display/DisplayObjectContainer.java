/*
 * Keeps an ordered list of child display objects and pushes state changes down the tree. Adding or
 * moving a child re-parents it, marks its world alpha, clip rect, transform and visibility stale,
 * and hands it this container's stage. Removal undoes the parent and stage links. The invalidate
 * methods recurse into the children, and the update methods compute this node first and then the
 * children, in list order.
 */
package rs.lib.mp.display;

import java.util.ArrayList;
import java.util.Objects;

import rs.lib.core.Log2;
import rs.lib.mp.color.ColorMath;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Signal;

public class DisplayObjectContainer extends DisplayObject {
	/**
	 * Order matters: every loop here walks from index 0 upward, so list order is traversal order.
	 */
	private ArrayList<DisplayObject> children;
	/**
	 * The composite colour transform that children read. It may be the very array of this node's
	 * own transform or of the parent's, not a copy.
	 */
	private float[] myLastColorTransform;
	private boolean isHit;
	
	private Signal<Event> onMotion = new Signal<Event>(false, 1, null);
	private boolean myInteractive;
	private boolean myReported;
	

	public DisplayObjectContainer() {
		this.children = new ArrayList<DisplayObject>();
		// A container is not rendered itself.
		myRenderable = false;
		myColor = -1;
	}

	public void addChild(DisplayObject child) {
		if (!myReported) {
			myReported = true;
		}

		// If the child already belongs to this container, it is removed here and appended below,
		// so addChild moves it to the end of the list.
		DisplayObjectContainer parent = child.parent;
		if (parent != null) {
			parent.removeChild(child);
		}
		child.parent = this;
		child.invalidateWorldAlpha();
		child.invalidateWorldClipRect();
		// Passing true makes containers skip their early return, so the whole subtree is marked.
		child.invalidateWorldTransform(true);
		child.invalidateWorldVisible();
		// Runs after parent is set, so the child can combine its colour with this container's
		// composite.
		child.updateColorTransform();
		child.setStageRoot(getStage());
		this.children.add(child);
		// afterAdded runs last, once the child is in the list and linked to its parent and stage.
		child.afterAdded();
		
	}

	public void addChildAt(DisplayObject child, int index) {
		getThreadController().checkThread();
		// Valid indices are -1 (append) through size inclusive; with 3 children that is -1 or 0 to
		// 3.
		if (index < -1 || index > this.children.size()) {
			throw new IndexOutOfBoundsException();
		}

		if (child.parent == this) {
			// The removal shrinks the list by one, so an index equal to the old size now means
			// append. With [a, b, c], moving a to 3 leaves [b, c] and appends: [b, c, a]. A move
			// within this container does no invalidation and no afterAdded.
			this.children.remove(child);
			if (index == -1 || index >= this.children.size()) {
				this.children.add(child);
				return;				
			} else {
				this.children.add(index, child);
				return;
			}
		} else {
			DisplayObjectContainer parent = child.parent;
			// The child is detached from its old parent first. That parent's removeChild clears
			// the child's stage root and calls afterRemoved.
			if (parent != null) {
				parent.removeChild(child);
			}

			if (index == -1 || index == this.children.size()) {
				this.children.add(child);				
			} else {
				this.children.add(index, child);
			}

			child.parent = this;
			child.invalidateWorldAlpha();
			child.invalidateWorldClipRect();
			child.invalidateWorldTransform(true);
			child.invalidateWorldVisible();
			child.setStageRoot(getStageRoot());

			child.afterAdded();
		}
	}

	public void dispose() {
		if (isDisposed()) {
			Log2.error("DisplayObjectContainer() Attempt to dispose for the second time, name=" + name);
			return;
		}
		
		// The hook runs while the children are still attached.
		doBeforeChildrenDispose();
		int n = this.children.size();
		// Always disposes index 0, with the count taken before the loop. This works only because
		// each disposed child leaves this list, which setStageRoot also relies on.
		for(int i = 0; i < n; i++) {
			((DisplayObject)this.children.get(0)).dispose();
		}

		super.dispose();

	}

	public void dragged() {
		int n = this.children.size();
		for (int i = 0; i < n; i++) {
			children.get(i).dragged();
		}

		super.dragged();
	}

	public final DisplayObject getChildAt(int index) {
		return (DisplayObject)this.children.get(index);
	}

	public final DisplayObject getChildByName(String name) {
		DisplayObject result = null;
		int childByNameIndex = getChildIndexByName(name);
		if (childByNameIndex != -1) {
			result = (DisplayObject)children.get(childByNameIndex);
		}
		
		return result;
	}

	public final int getChildIndexByName(String name) {
		int n = children.size();
		
		for(int i = 0; i < n; i++) {
			DisplayObject child = children.get(i);
			if (Objects.equals(child.name, name)) {
				return i;
			}
		}
		
		return -1;
	}

	/**
	 * Returns the live list, so adding or removing through it skips the parent, stage and
	 * invalidation bookkeeping.
	 */
	public final ArrayList<DisplayObject> getChildren() {
		return this.children;
	}
	

	public float[] getCompositeColorTransform() {
		// Recomputed lazily, only after invalidateColorTransform has marked it stale.
		if (myColorTransformInvalid) {
			updateColorTransform();
		}
		
		return myLastColorTransform;
	}

	
	protected final boolean getMyInteractive() {
		return myInteractive;
	}

	
	public final Signal<Event> getOnMotion() {
		return onMotion;
	}
	
	public Stage getStageRoot() {
		return super.getStageRoot();
	}
	

	public void invalidateColorTransform() {
		int n = children.size();
		for (int i = 0; i < n; i++) {
			children.get(i).invalidateColorTransform();
		}
		
		// Unlike the world invalidations below, this has no early exit and always walks the whole
		// subtree.
		myColorTransformInvalid = true;
	}
	

	public void invalidateWorldAlpha() {
		// The early exit assumes that when this node is already stale, its descendants were marked
		// in the same pass, so the walk can stop here.
		if (myWorldAlphaInvalid) {
			return;
		}
		super.invalidateWorldAlpha();
		int n = children.size();
		for (int i = 0; i < n; i++) {
			children.get(i).invalidateWorldAlpha();
		}
	}

	public void invalidateWorldClipRect() {
		if (myWorldClipRectInvalid) {
			return;
		}
		super.invalidateWorldClipRect();
		int n = children.size();
		for (int i = 0; i < n; i++) {
			children.get(i).invalidateWorldClipRect();
		}
	
	}

	public void invalidateWorldTransform(boolean goDeep) {
		// goDeep true skips the early exit and re-marks the entire subtree; false stops at a node
		// that is already stale.
		if (goDeep == false && myWorldTransformInvalid) {
			return;
		}
		super.invalidateWorldTransform(goDeep);
		int n = children.size();
		for (int i = 0; i < n; i++) {
			children.get(i).invalidateWorldTransform(goDeep);
			
		}
	}

	public void invalidateWorldVisible() {
		if (myWorldVisibleInvalid) {
			return;
		}
		
		super.invalidateWorldVisible();
		int n = children.size();
		for (int i = 0; i < n; i++) {
			children.get(i).invalidateWorldVisible();
		}
	}

	public final boolean isHit() {
		return isHit;
	}

	
	public boolean isInteractive() {
		return myInteractive;
	}
	
	public void removeChild(DisplayObject child) {
		getThreadController().checkThread();
		
		// A child of another container throws rather than being ignored.
		int index = this.children.indexOf(child);
		if (index == -1) {
			throw new RuntimeException("child not found, child=" + child + ", this=" + this);
		}
		child.parent = null;
		
		Stage stage = child.getStageRoot();
		if (stage != null) {
			child.setStageRoot(null);
		}
		children.remove(index);
		child.afterRemoved();
	}

	public final void removeChildren() {
		getThreadController().checkThread();
		int n = children.size();
		// Always removes index 0, and n is fixed before the loop because each call shrinks the
		// list.
		for(int i = 0; i < n; i++) {
			removeChild(children.get(0));
		}
	}
	
	
	public final void setChildren(ArrayList<DisplayObject> arrayList) {
		// Swaps in the list as given, without setting or clearing any child's parent or stage.
		this.children = arrayList;
	}

	protected void setCompositeColorTransform(float[] value) {
		super.setCompositeColorTransform(value);
		myLastColorTransform = value;
	}
	
	
	public final void setHit(boolean value) {
		this.isHit = value;
	}
	
	
	public void setInteractive(boolean value) {
		if (myInteractive == value) {
			return;
		}
		myInteractive = value;
	}

	protected final void setMyInteractive(boolean value) {
		myInteractive = value;
	}

	
	public final void setOnMotion(Signal<Event> value) {
		onMotion = value;
	}
	
	public void setStageRoot(Stage stage) {
		super.setStageRoot(stage);
		int n = children.size();
		for(int i = 0; i < n; i++) {
			DisplayObject child = children.get(i);
			child.setStageRoot(stage);
			// a disposed child has left the list, so the same index is visited again
			if (child.isDisposed()) {
				i--;
				n--;
			}
		}
		// doAfterChildrenAdded runs only on attach, after every child already has the stage.
		if (stage != null) {
			doAfterChildrenAdded();	
		}
	}
	
	public void updateColorTransform() {

		// Three cases. Without a parent composite, this node's own transform (possibly null) is
		// passed on. With a parent composite but no own transform, the parent's array is shared.
		// With both, their product goes into the base class's composite buffer, which is created
		// as an identity on first use.
		float[] parentCompositeColorTransform = null;
		DisplayObjectContainer parent = this.parent;
		if (parent != null) {
			parentCompositeColorTransform = parent.getCompositeColorTransform();
		}
		if (parentCompositeColorTransform == null) {
			myLastColorTransform = myColorTransform;
		} else {
			if (myColorTransform == null) {
				myLastColorTransform = parentCompositeColorTransform;
			} else {
				if (super.getCompositeColorTransform() == null) {
					this.setCompositeColorTransform(ColorMath.instance.createIdentity());
				}

				ColorMath.multiply(myColorTransform, parentCompositeColorTransform, super.getCompositeColorTransform());
				myLastColorTransform = super.getCompositeColorTransform();
			}
		}
		
		// Cleared before the children are told to apply, so reading getCompositeColorTransform
		// from here on returns the value just computed.
		myColorTransformInvalid = false;
		
		int n = children.size();
		for (int i = 0; i < n; i++) {
			children.get(i).applyColorTransform();
		}

	}

	public void updateTransform() {
		// Top-down: this node's transform is updated before any child's.
		super.updateTransform();
		int n = children.size();
		for (int i = 0; i < n; i++) {
			children.get(i).updateTransform();
		}
	}
	
	
	// Hook for subclasses, called after the container got a stage.
	protected void doAfterChildrenAdded() {
		
	}
	// Hook for subclasses, called before the children are disposed.
	protected void doBeforeChildrenDispose() {
		
	}
	
	
	
}
