/*
 * Provides a two-state image button: state 0 shows the play icon and state 1 the pause icon, and
 * each click dispatches the signal for the current state and then switches to the other state and
 * its icon.
 */
package yo.radar.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

import app.events.Signal;

import yo.app.R;

public class RadarPlayButton extends AppCompatImageButton {
	public Signal playSignal = new Signal();
	public Signal pauseSignal = new Signal();
	/**
	 * Only 0 and 1 have meaning; any other value is stored but leaves the icon unchanged.
	 */
	private int actionState = 0;

	public RadarPlayButton(Context context) {
		this(context, null, 0);
	}

	public RadarPlayButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RadarPlayButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initClickListener();
	}


	private void initClickListener() {
		setOnClickListener(view -> performAction(actionState));
		setActionState(0);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		playSignal.removeAll();
		pauseSignal.removeAll();
	}

	/**
	 * Changes only the state and its icon and dispatches no signal, unlike a click.
	 */
	public void setActionState(int state) {
		actionState = state;
		int res;
		switch (actionState) {
			case 0:
				res = R.drawable.ic_play_circle_outline_white_v;
				break;

			case 1:
				res = R.drawable.ic_pause_circle_outline_white_v;
				break;

			default:
				return;
		}

		setImageResource(res);
	}

	private void performAction(int state) {
		// With any state other than 0 or 1, a click does nothing.
		switch (state) {
			case 0:
				playSignal.dispatchNull();
				setActionState(1);
				break;

			case 1:
				pauseSignal.dispatchNull();
				setActionState(0);
		}
	}
}
