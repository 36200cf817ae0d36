/*
 * Image button for the location menu that shows its state through alpha and scale: when hidden it
 * fades to fully transparent, when unfocused it dims to 0.3 alpha at normal scale, and when
 * focused it goes opaque and scales up by the 1.2 factor given to FocusScaleAnimator. Pressing
 * left leaves the menu for the focused view of the locations fragment, reached through the parent
 * LocationMenuView.
 */
package yo.tv;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import yo.app.R;

public class LocationMenuButton extends ImageButton {
	private boolean hidden;
	private final FocusScaleAnimator focusAnimator;

	public LocationMenuButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		hidden = false;
		focusAnimator = new FocusScaleAnimator(this, 1.2f, 120);
		focusAnimator.animateTo(false, true);
		updateAppearance();
	}

	private void updateAppearance() {
		if (hidden) {
			animate().alpha(0);
		} else if (!isFocused()) {
			animate().alpha(0.3f);
			focusAnimator.animateTo(false, false);
		}
		else {
			animate().alpha(1);
			focusAnimator.animateTo(true, false);
		}
	}

	private LocationMenuView getMenuView() {
		return (LocationMenuView) getParent();
	}

	@Override
    public View focusSearch(int direction) {
        // Left from any button except the delete button jumps out of the menu; the delete button
        // keeps the default search. This needs the parent to be a LocationMenuView.
        if (direction == FOCUS_LEFT && getId() != R.id.delete_button) return getMenuView().getNavigationFragment().getFocusedView();
        return super.focusSearch(direction);
    }

	@Override
	protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
		updateAppearance();
	}

	public void setHidden(boolean value)
	{
		// Repeated values return early so the alpha animation is not restarted.
		if (hidden == value) return;
		hidden = value;
		updateAppearance();
	}
}
