/*
 * A FrameLayout that routes three focus hooks to listeners set by its owner. Focus search can be
 * overridden, focus requests into descendants can be handled entirely by the listener, and each
 * change of the focused child is reported after the framework records it. With no listeners set,
 * each hook falls back to FrameLayout's own behavior.
 */
package yo.tv;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class TvRootFragmentLayout extends FrameLayout {
    private OnChildFocusListener childFocusListener;
    private OnFocusSearchListener focusSearchListener;

    public TvRootFragmentLayout(Context context) {
        this(context, null);
    }
    public TvRootFragmentLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TvRootFragmentLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public View focusSearch(View focused, int direction) {
        if (focusSearchListener != null) {
            View override = focusSearchListener.focusSearch2(focused, direction);
            // A null answer means no override, so the normal search runs.
            if (override != null) {
                return override;
            }
        }
        return super.focusSearch(focused, direction);
    }

    @Override
    protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
        if (childFocusListener != null) {
            // When a listener is set, its answer replaces the default descendant search entirely,
            // even when it is false.
            return childFocusListener.requestFocusInDescendants(direction, previouslyFocusedRect);
        }
        return super.onRequestFocusInDescendants(direction, previouslyFocusedRect);
    }

    @Override
    public void requestChildFocus(View child, View focused) {
        // super runs first, so focus is recorded before the listener reacts; the listener may then
        // move focus again.
        super.requestChildFocus(child, focused);
        if (childFocusListener != null) {
            childFocusListener.onChildFocusChanged(child, focused);
        }
    }

    /**
     * An interface which can override or augment the view that is returned
     * by {@link #focusSearch(View, int)}.
     */
    public interface OnFocusSearchListener {
        View focusSearch2(View focused, int direction);
    }

    /**
     * An interface to receive notice of focus changes so parent views can update
     * their contents accordingly.
     */
    public interface OnChildFocusListener {
        /**
         * Returns true when focus was placed, or should be treated as handled.
         */
        boolean requestFocusInDescendants(int direction, Rect previouslyFocusedRect);

        void onChildFocusChanged(View directChild, View focused);
    }

    public void setOnChildFocusListener(OnChildFocusListener listener) {
        childFocusListener = listener;
    }

    public void setOnFocusSearchListener(OnFocusSearchListener listener) {
        focusSearchListener = listener;
    }
}
