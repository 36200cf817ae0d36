/*
 * LinearLayout that lets outside code steer focus. A FocusSearchListener can pick where focus goes
 * next. A ChildFocusListener can take over focusing into the layout and is told whenever a child
 * gains focus. With no listener set, each hook falls back to normal LinearLayout behavior.
 */
package yo.tv;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class NavigationContentLayout extends LinearLayout
{


	public NavigationContentLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	@Override
	public View focusSearch(View focused, int direction)
	{
		// A null result from the listener means no preference, so the default search runs.
		if(focusSearchListener != null)
		{
			View result = focusSearchListener.onFocusSearch(focused, direction);
			if (result != null) return result;
		}
		return super.focusSearch(focused, direction);
	}
	
	@Override
	protected boolean onRequestFocusInDescendants(int direction,
			Rect previouslyFocusedRect)
	{
		// When set, the listener fully replaces the default descendant search, and its return
		// value is reported as whether focus was taken.
		if(childFocusListener != null)
			return childFocusListener.requestFocusIn(direction, previouslyFocusedRect);
		return super.onRequestFocusInDescendants(direction, previouslyFocusedRect);
	}
	
	@Override
	public void requestChildFocus(View child, View focused)
	{
		// The listener is called after the framework has recorded the new focused child, so it
		// sees the updated focus state.
		super.requestChildFocus(child, focused);
		if(childFocusListener != null)
			childFocusListener.onChildFocus(child, focused);
	}
	
	private ChildFocusListener childFocusListener;
	
	public void setOnChildFocusListener(ChildFocusListener value)
	{
		childFocusListener = value;
	}
	
	private FocusSearchListener focusSearchListener;
	
	public void setOnFocusSearchListener(FocusSearchListener value)
	{
		focusSearchListener = value;
	}
	

	public interface ChildFocusListener
	{
		public void onChildFocus(View child, View focused);		
		public boolean requestFocusIn(int direction, Rect previouslyFocusedRect);
	}

	public interface FocusSearchListener
	{
		public View onFocusSearch(View focused, int direction);
	}
	
}
