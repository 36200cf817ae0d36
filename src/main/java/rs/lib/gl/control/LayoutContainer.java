/*
 * A control that hands its children to a LayoutAlgorithm and takes the algorithm's content size as
 * its own. Adding or removing a child, a child resize, or a visibleOnly change invalidates it; the
 * next doLayout validates UiControl children first so their sizes are current, then runs the
 * algorithm. The inLayout flag keeps resizes fired by that validation from invalidating the
 * container again.
 */
package rs.lib.gl.control;

import java.util.ArrayList;

import rs.lib.gl.swipe.layout.LayoutAlgorithm;
import rs.lib.gl.swipe.layout.LayoutConstraints;
import rs.lib.gl.swipe.layout.LayoutResult;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;

/**
 * Generic container that lays out children accorgin to selected LayoutAlgorithm
 */
public class LayoutContainer extends UiControl {

    /**
     * Reused list rebuilt on each layout with the children that take part.
     */
    private ArrayList<DisplayObject> visibleChildren;
    /**
     * Subscribed to onResize of each UiControl child added through addChild or addChildAt, and
     * removed again in removeChild.
     */
    private Listener<Event> childResizeListener = new Listener<Event>() {

        @Override
        public void onEvent(Event event) {
            if (inLayout) return;
            invalidate();

        }


    };

    public boolean visibleOnly = true;

    protected LayoutAlgorithm layoutAlgorithm;
    private boolean inLayout = false;
    private LayoutResult layoutResult = new LayoutResult();
    /**
     * One constraints object reused every layout; NaN in explicitWidth or explicitHeight passes
     * through as an unset dimension.
     */
    private LayoutConstraints sizeConstraints = new LayoutConstraints();

    public LayoutContainer(LayoutAlgorithm algorithm) {
        this.layoutAlgorithm = algorithm;
		visibleChildren = new ArrayList<DisplayObject>();
	}

	@Override
	public void addChild (DisplayObject displayObject) {
		super.addChild(displayObject);
        if (displayObject instanceof UiControl) {
            ((UiControl) displayObject).onResize.add(childResizeListener);
        }
        invalidate();
	}

	@Override
	public void addChildAt (DisplayObject displayObject, int index) {
		super.addChildAt(displayObject, index);
        if (displayObject instanceof UiControl) {
            ((UiControl) displayObject).onResize.add(childResizeListener);
        }
        invalidate();
	}

	@Override
	protected void doLayout () {
		// Set before validating children because their onResize events would otherwise invalidate
		// this container mid-layout.
		inLayout = true;
		visibleChildren.clear();
		for (int i = 0; i < getChildren().size(); i++) {
			DisplayObject child = getChildAt(i);
			// Hidden children are skipped entirely when visibleOnly is set, so they take no cell
			// and are not validated.
			if (visibleOnly && !child.isVisible()) {
				continue;
			}
			if (child instanceof UiControl) {
				((UiControl)child).validate();
			}

			visibleChildren.add(child);
		}

        LayoutConstraints constraints = sizeConstraints;
        constraints.width = explicitWidth;
        constraints.height = explicitHeight;
        layoutAlgorithm.layoutCells(visibleChildren, constraints, layoutResult);
        // The container's size is whatever content size the algorithm reported.
        setSizeInternal(layoutResult.contentWidth, layoutResult.contentHeight, false);

		inLayout = false;
	}

	@Override
	public void removeChild (DisplayObject displayObject) {
		super.removeChild(displayObject);
        if (displayObject instanceof UiControl) {
            ((UiControl) displayObject).onResize.removeListener(childResizeListener);
        }
        invalidate();
	}

	public void setVisibleOnly (boolean b) {
		if (visibleOnly == b) return;
		visibleOnly = b;
		invalidate();
	}

	public LayoutAlgorithm getLayoutAlgorithm() {
		return layoutAlgorithm;
	}

    /**
     * Alias of getLayoutAlgorithm.
     */
    public LayoutAlgorithm getLayout() {
        return layoutAlgorithm;
    }
}
