/*
 * Lays out a RadarPlayButton and a TimeLineSeekBar in a horizontal bar and lets touches that land
 * in the zones bordering the seek bar's track move the seek bar. When interceptEnabled is true,
 * onInterceptTouchEvent claims an ACTION_DOWN that isTouchOnSeekBar places in one of those zones
 * and sets touchCaptured. Android then delivers the rest of the gesture to this bar's own touch
 * listener, handleTouch, which passes DOWN and MOVE to the seek bar's seekToTouch. ACTION_UP ends
 * the capture and resets the seek bar.
 */
package yo.radar.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import app.map.log.AppLogger;

import yo.app.R;

public class RadarTimeControlBar extends LinearLayout {
	private RadarPlayButton playButton;
	private TimeLineSeekBar seekBar;
	private ViewGroup seekBarSection;

	/**
	 * Unlike the other constructors, this one does not inflate the layout, so playButton, seekBar
	 * and seekBarSection stay null.
	 */
	public RadarTimeControlBar(Context context) {
		super(context);
	}

	public RadarTimeControlBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	@TargetApi(11)
	public RadarTimeControlBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews();
	}

	private void initViews() {
		setOrientation(LinearLayout.HORIZONTAL);
		setGravity(Gravity.CENTER);
		// The layout is attached directly under this bar, and the three ids below must exist in it
		// with these view types or the casts fail.
		LayoutInflater.from(getContext()).inflate(R.layout.view_radar_time_control_bar, this, true);
		playButton = (RadarPlayButton) findViewById(R.id.btn_action);
		seekBar = (TimeLineSeekBar) findViewById(R.id.sb_current_time);
		seekBarSection = (ViewGroup) findViewById(R.id.seek_bar_section);
		setOnTouchListener((view, event) -> handleTouch(view, event));
	}

	public RadarPlayButton getPlayButton() {
		return this.playButton;
	}

	public ViewGroup getSeekBarSection() {
		return this.seekBarSection;
	}

	public TimeLineSeekBar getTimeLineSeekBar() {
		return this.seekBar;
	}

	/**
	 * Set when an ACTION_DOWN is intercepted and cleared on ACTION_UP; handleTouch ignores every
	 * event while it is false.
	 */
	private boolean touchCaptured = false;
	/**
	 * While this is false, onInterceptTouchEvent returns false at once and touchCaptured is never
	 * set, so handleTouch never acts.
	 */
	private boolean interceptEnabled = false;

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (!interceptEnabled) {
            return false;
        }
        // After a true return, Android sends the rest of that gesture to this view's touch
        // handling without calling here again. So the reset below only runs for gestures that were
        // not claimed.
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            if (isTouchOnSeekBar(event)) {
                AppLogger.debug("YoRadar::RadarTimeControlBar", "onInterceptTouchEvent: intercepting action=%d", event.getAction());
                touchCaptured = true;
                return true;
            } else {
                break;
            }
        case MotionEvent.ACTION_UP:
            touchCaptured = false;
            return false;
        default:
            break;
        }
        touchCaptured = false;
        return false;
	}

    public void setPlayVisible(boolean v) {
		playButton.setVisibility(v ? VISIBLE : GONE);
	}

	/**
	 * True when the touch lies in one of four zones bordering the track. Two are strips above and
	 * below it, from this bar's top down to the track's top and from the track's bottom downward,
	 * both also checked by insideBarX. The other two are the strips left and right of the track
	 * inside seekBarSection's bounds. A touch strictly inside the track matches none of these and
	 * is left to the SeekBar.
	 */
	private boolean isTouchOnSeekBar(MotionEvent event) {
		SeekBar seekBar = this.seekBar.getSeekBarWithLabel().getSeekBar();
		int[] location = new int[2];
		getLocationOnScreen(location);
		int[] barLocation = new int[2];
		seekBar.getLocationOnScreen(barLocation);
		// Screen coordinates of the track area's top and left edges, inside the SeekBar's padding.
		float rawBarTopY = barLocation[1] + seekBar.getPaddingTop();
		float rawBarLeftX = barLocation[0] + seekBar.getPaddingLeft();

		boolean insideTopRect = event.getRawY() < rawBarTopY && event.getRawY() > ((float) location[1]);
		boolean insideBarX = event.getX() > rawBarLeftX && event.getX() < (rawBarLeftX + ((float) this.seekBar.getSeekBarWithLabel().getAxisWidth()));
		boolean insideBottomRect = event.getRawY() > rawBarTopY + ((float) seekBar.getHeight()) && event.getRawY() < rawBarTopY + ((float) getHeight());

		int[] sectionLocation = new int[2];
		this.seekBarSection.getLocationOnScreen(sectionLocation);
		boolean insideLeftRect = event.getRawX() <= rawBarLeftX && event.getRawX() >= ((float) sectionLocation[0]);
		boolean insideRightRect = event.getRawX() >= rawBarLeftX + ((float) this.seekBar.getSeekBarWithLabel().getAxisWidth()) && event.getRawX() <= ((float) sectionLocation[0]) + ((float) this.seekBarSection.getWidth());
		return (insideTopRect && insideBarX) || ((insideBottomRect && insideBarX) || ((insideLeftRect && (event.getRawY() >= ((float) sectionLocation[1]) && event.getRawY() <= ((float) sectionLocation[1]) + ((float) this.seekBarSection.getHeight()))) || (insideRightRect && (event.getRawY() >= ((float) sectionLocation[1]) && event.getRawY() <= ((float) sectionLocation[1]) + ((float) this.seekBarSection.getHeight())))));

	}

	/**
	 * Runs as this bar's OnTouchListener, and a true result consumes the event. While captured,
	 * DOWN refreshes the seek bar and seeks to the touch, and MOVE keeps seeking. A move that
	 * leaves the zones is not consumed but keeps the capture, so coming back into a zone resumes
	 * seeking.
	 */
	public boolean handleTouch(View view, MotionEvent event) {
        if (!touchCaptured) {
            return false;
        }
        if (isTouchOnSeekBar(event)) {
            AppLogger.debug("YoRadar::RadarTimeControlBar", "onTouch: action=%d", event.getAction());
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                this.seekBar.refresh();
                this.seekBar.seekToTouch(event);
	            return true;
            case MotionEvent.ACTION_MOVE:
                this.seekBar.seekToTouch(event);
	            return true;
            case MotionEvent.ACTION_UP:
                touchCaptured = false;
                seekBar.reset();
	            return true;
            default:
                break;
            }
        }
        // An ACTION_UP outside the zones still ends the capture and resets the seek bar, so the
        // capture never outlives the gesture.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            touchCaptured = false;
            this.seekBar.reset();
        }
        return false;
	}
}
