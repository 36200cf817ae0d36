/*
 * Routes Android touch events to objects on a stage. A down event picks the topmost interactive
 * object under the point and captures it along with a pointer id. Later events for that pointer go
 * straight to the captured object until up or cancel ends the capture. Each dispatch goes first to
 * the stage's event listeners, then bubbles from the target through its interactive ancestors,
 * recomputing each one's hit flag on the way.
 */
package app.render;

import android.view.MotionEvent;

import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.display.Stage;
import rs.lib.mp.display.StageHandle;

public class TouchDispatcher extends StageHandle {
    /**
     * Pointer id of the captured gesture, or -1 when nothing is captured; it is reset together
     * with pressedTarget.
     */
    private int pointerId;
    private DisplayObjectContainer pressedTarget;

    public TouchDispatcher(Stage stage) {
        super(stage);
        this.pointerId = -1;
    }

    private boolean hitTestLocal(DisplayObject obj, float x, float y) {
        if (!obj.wantHitTest()) return false;

        // map the point into the object's local space by inverting its world transform
        float[] m = obj.getWorldTransform();
        float a = m[0], b = m[1], tx = m[2];
        float c = m[3], d = m[4], ty = m[5];

        float det = a * d - b * c;
        // Inverts the 2x3 affine. For example, scale 2 with tx=10 gives ia=0.5 and itx=-5, so
        // screen x=30 maps to local x=10.
        float invDet = 1.0f / det;
        float ia = invDet * d;
        float ib = -invDet * b;
        float ic = -invDet * c;
        float id = invDet * a;
        float itx = -ia * tx - ib * ty;
        float ity = -ic * tx - id * ty;

        float internalX = ia * x + ib * y + itx;
        float internalY = ic * x + id * y + ity;

        return obj.hitTest(internalX, internalY);
    }

    public void dispatchEvent(RsMotionEvent ev, long timestamp) {
        MotionEvent event = ev.getMotionEvent();
        int action = event.getActionMasked();
        int pointerIndex = event.getActionIndex();
        // True only when the captured pointer is the one this action refers to.
        boolean isSelectedPointer = this.pointerId != -1 && event.findPointerIndex(this.pointerId) == pointerIndex;

        if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_POINTER_DOWN &&
                this.pressedTarget != null && isSelectedPointer) {
            DisplayObjectContainer target = this.pressedTarget;
            ev.target = target;
            dispatchToParents(target, ev);
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL ||
                    action == MotionEvent.ACTION_POINTER_UP) {
                this.pressedTarget = null;
                this.pointerId = -1;
            }
            return;
        }

        float x = event.getX();
        float y = event.getY();
        // Walks up from the hit object to the nearest interactive ancestor, falling back to the
        // stage.
        DisplayObjectContainer target = findTargetAt(x, y);
        while (target != null && !target.isInteractive()) target = target.parent;

        if (target == null) target = getStage();

        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
            this.pressedTarget = target;
            this.pointerId = event.getPointerId(0);
            if (this.pressedTarget != null) this.pressedTarget.setHit(true);
        }

        if (target == null) target = getStage();

        // Without a capture, events that land on a non-stage object are dropped, and only events
        // that resolve to the stage go through.
        if (this.pressedTarget == null && target != getStage()) return;

        dispatchToParents(target, ev);
    }

    public DisplayObjectContainer findTargetAt(float x, float y) {
        return findTargetRecursive(getStage(), x, y, false);
    }

    private DisplayObjectContainer findTargetRecursive(DisplayObjectContainer container, float x, float y, boolean parentWantsChildKids) {
        if (!container.isVisible()) return null;

        int count = container.getChildren().size();
        // Children are scanned last to first, so the child drawn on top wins. Only container
        // children are searched, and a container's own hit test runs only after all its children
        // miss.
        for (int i = count - 1; i >= 0; i--) {
            DisplayObject child = container.getChildAt(i);
            if (child instanceof DisplayObjectContainer) {
                // Once an interactive non-stage container has been passed, descendants that are
                // TextureSprite get hit-tested even if they are not interactive themselves.
                boolean currentWantsKids = container.isInteractive() && container != getStage() || parentWantsChildKids;
                DisplayObjectContainer found = findTargetRecursive((DisplayObjectContainer) child, x, y, currentWantsKids);
                if (found != null) return found;
            }
        }

        if (container.isInteractive() || (parentWantsChildKids && container instanceof TextureSprite)) {
            if (hitTestLocal(container, x, y)) return container;
        }

        return null;
    }

    private void dispatchToParents(DisplayObjectContainer target, RsMotionEvent event) {
        event.target = target;
        getEvents().dispatch(event);
        DisplayObjectContainer obj = target;
        while (obj != null) {
            if (obj.isInteractive()) {
                // Reset for each interactive object, so every handler must set it again to let the
                // event continue.
                event.consumed = false;
                event.target = obj;
                // hit is true while the point is over the object or any visible descendant.
                obj.setHit(hitTestRecursive(obj, event.getX(), event.getY()));

                obj.getOnMotion().dispatch(event);
                // the event goes on to the parents only if a handler set the flag
                if (!event.consumed) break;
            }
            obj = obj.parent;
        }
    }

    private boolean hitTestRecursive(DisplayObject obj, float x, float y) {
        if (obj == null || !obj.isVisible()) return false;
        if (hitTestLocal(obj, x, y)) return true;

        if (obj instanceof DisplayObjectContainer) {
            DisplayObjectContainer container = (DisplayObjectContainer) obj;
            int count = container.getChildren().size();
            for (int i = 0; i < count; i++) {
                if (hitTestRecursive(container.getChildAt(i), x, y)) return true;
            }
        }
        return false;
    }
}
