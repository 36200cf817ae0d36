/*
 * Pairs a SeekBar with a floating badge that shows the label of the current step, where each step
 * is one TimeLineValue and its list index is the progress. setValues sets max to the last index
 * and widens the SeekBar's margins by half the widest label. Every progress change rebuilds the
 * badge, measures it and places it centred over the thumb's spot on the axis, then forwards the
 * change to the outside listener on a later pass of the message queue. Starting a drag hides newly
 * built badges and stopping it shows the badge again. Helper methods convert between times, axis
 * positions and progress using the positions stored in the values.
 */
package yo.radar.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import androidx.core.view.MarginLayoutParamsCompat;
import androidx.core.view.ViewCompat;

import java.util.List;

import app.util.DensityUtils;

import yo.app.R;

public class SeekBarWithLabel extends LinearLayout implements SeekBar.OnSeekBarChangeListener {
	/**
	 * The outside listener: progress changes reach it through post, and tracking events reach it
	 * directly.
	 */
	private SeekBar.OnSeekBarChangeListener progressListener;
	private TextView labelView;
	/**
	 * False while the user drags; a badge built during a drag is added as invisible.
	 */
	private boolean labelVisible = true;
	/**
	 * Text for the next badge built by updateLabel.
	 */
	private String currentLabel;
	/**
	 * The lookups below find a segment between neighbours, so they assume timeMillis and position
	 * both rise with index.
	 */
	private List<TimeLineValue> values;
	private SeekBar seekBar;
	private ViewGroup badgeSection;

	@Deprecated
	private void setProgressLabels(List<String> list) {
	}

	protected void setLabelAndProgress(String label, int progress) {
		currentLabel = label;
		seekBar.setProgress(progress);
	}

	public SeekBarWithLabel(Context context) {
		super(context);
		initView(context);
	}

	public SeekBarWithLabel(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	@TargetApi(11)
	public SeekBarWithLabel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	private void initView(Context context) {
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.view_seekbar_with_label, this, true);
		labelView = (TextView)findViewById(R.id.tv_progress);
		seekBar = (SeekBar)findViewById(R.id.bar);
		seekBar.setOnSeekBarChangeListener(this);
		badgeSection = (ViewGroup)findViewById(R.id.badge_section);
		badgeSection.setVisibility(View.GONE);
		// The thumb is wrapped so DrawableCompat can tint it with the radar progress colour.
		Drawable thumb = DrawableCompat.wrap(ContextCompat.getDrawable(getContext(), R.drawable.ic_radar_thumb_circle));
		DrawableCompat.setTint(thumb, ContextCompat.getColor(getContext(), R.color.radar_progress_color));
		seekBar.setThumb(thumb);
	}

	/**
	 * Converts progress to pixels along the axis: with max 10, an axis 400 px wide and progress 3,
	 * r is 0.3 and the offset is 120.
	 */
	private int progressToOffset(int progress) {
		float r = ((float) progress) / ((float)seekBar.getMax());
		return (int) (((float) getAxisWidth()) * r);
	}

	/**
	 * Interpolates linearly inside the first segment containing the time: for values at 1000 ms
	 * (position 0) and 2000 ms (position 100), 1250 ms gives k 0.25 and position 25. It returns 0
	 * for no values, a single value or a time outside all segments.
	 */
	public float timeToPosition(long time) {
		if (values == null || values.isEmpty()) {
			return 0;
		}
		for (int i = 0; i < values.size() - 1; i++) {
			TimeLineValue range1 = values.get(i);
			TimeLineValue range2 = values.get(i + 1);
			if (time >= range1.timeMillis && time <= range2.timeMillis) {
				float k = (float)(time - range1.timeMillis) / (float)(range2.timeMillis - range1.timeMillis);
				return range1.position + (k * (range2.position - range1.position));
			}
		}
		return 0;
	}

	/**
	 * With an axis 400 px wide and max 10, one step is 40 px, so position 130 gives 3.25,
	 * truncated to 3; positions past the end clamp to max.
	 */
	public int positionToProgress(float position) {
		float axisWidth = (float) getAxisWidth();
		float max = (float) seekBar.getMax();
		return (int) Math.min(max, position / (axisWidth / max));
	}

	/**
	 * Reverses timeToPosition but rounds the fraction to whole percent: with positions 0 and 100
	 * at 1000 and 2000 ms, position 33.7 gives k 34 and time 1000 + 1000*34/100 = 1340. The result
	 * -1 means there are no values or the position is outside every segment.
	 */
	public long positionToTime(float position) {
		if (values == null || values.isEmpty()) {
			return -1;
		}
		for (int i = 0; i < values.size() - 1; i++) {
			TimeLineValue range1 = values.get(i);
			TimeLineValue range2 = values.get(i + 1);
			if (position >= range1.position && position <= range2.position) {
				int k = Math.round((position - range1.position) / (range2.position - range1.position) * 100);
				return range1.timeMillis + ((range2.timeMillis - range1.timeMillis) * k / 100);
			}
		}
		return -1;
	}

	/**
	 * Replaces the badge on each call instead of moving it. A fresh one is inflated and measured
	 * unconstrained to get its half width. Its x is then built from axisStart, minus that half
	 * width, plus the exact axis width at max or progressToOffset in between.
	 */
	private void updateLabel(int progress) {
		badgeSection.removeAllViews();
        TextView badge = (TextView) ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.view_seekbar_label, this, false);
		int axisStart = getAxisStart();
		int axisWidth = getAxisWidth();
		int offset = progressToOffset(progress);
		badge.setText(currentLabel);
		badge.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		int badgeWidth = (int) (((float) badge.getMeasuredWidth()) / 2.0f);
		float xPos;
		if (progress == 0) {
			xPos = (float) DensityUtils.directionalSum(DensityUtils.resolveDirection(this), new int[]{axisStart, -badgeWidth});
		} else if (progress == seekBar.getMax()) {
			xPos = (float) DensityUtils.directionalSum(DensityUtils.resolveDirection(this), new int[]{axisStart, axisWidth, -badgeWidth});
		} else {
			xPos = (float) DensityUtils.directionalSum(DensityUtils.resolveDirection(this), new int[]{axisStart, offset, -badgeWidth});
		}

		ViewCompat.setX(badge, xPos);
		badge.setVisibility(this.labelVisible ? View.VISIBLE : View.INVISIBLE);
		badgeSection.addView(badge);
		badgeSection.setVisibility(View.VISIBLE);
		// labelView now refers to the badge inside the section, so onStopTrackingTouch can show it
		// again.
		labelView = badge;
		invalidate();
	}

	public int getProgress() {
		return seekBar.getProgress();
	}

	@Override
	public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
		// Before layout the SeekBar width is 0, so no label or badge is computed and the outside
		// listener is not told.
		if (this.seekBar.getWidth() == 0) {
			return;
		}
		currentLabel = labelAt(progress);
		updateLabel(progress);
        // The outside listener hears of the change after this call returns, with the badge already
        // updated.
        post(() -> {
            if (progressListener != null) {
                progressListener.onProgressChanged(seekBar, progress, fromUser);
            }
        });
	}

	public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener listener) {
		progressListener = listener;
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// Only badges built later pick this up; a badge that already exists stays visible until
		// the next updateLabel replaces it.
		labelVisible = false;
		if (progressListener != null) {
			progressListener.onStartTrackingTouch(seekBar);
		}
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		labelVisible = true;
		if (labelView != null) {
			labelView.setVisibility(labelVisible ? View.VISIBLE : View.INVISIBLE);
		}
		if (progressListener != null) {
			progressListener.onStopTrackingTouch(seekBar);
		}
	}

	/**
	 * Runs the same tracking steps as a real drag for code that moves the bar itself.
	 */
	public void notifyStartTracking() {
		onStartTrackingTouch(seekBar);
	}

	public void notifyStopTracking() {
		onStopTrackingTouch(seekBar);
	}

	public void setMax(int max) {
		seekBar.setMax(max);
	}

	public void setProgress(int progress) {
		String label = labelAt(progress);
		int oldProgress = seekBar.getProgress();
		setLabelAndProgress(label, progress);
		// SeekBar does not report a change to the value it already holds, so the badge is redrawn
		// here directly; otherwise onProgressChanged redraws it.
		if (oldProgress == progress) {
			updateLabel(progress);
		}
	}

	/**
	 * The list must be non-null; three values give max 2, so progress 0 to 2 indexes the list.
	 */
	public void setValues(List<TimeLineValue> values) {
		this.values = values;
		seekBar.setMax(values.size() - 1);
		updateLabelMargins();
		invalidate();
	}

	/**
	 * Measures every label in a throwaway badge and keeps the widest. Half of that, less the
	 * SeekBar's own padding, becomes its start and end margin, giving a badge centred on either
	 * end of the axis room for its outer half. Example: widest 80 px and padding 16 give a margin
	 * of 24 on each side.
	 */
	private void updateLabelMargins() {
		if (values != null && !values.isEmpty()) {
			TextView badge = (TextView) ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.view_seekbar_label, this, false);
			int margin = 0;
			for (int i = 0; i < values.size(); i++) {
				badge.setText(values.get(i).label);
				badge.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
				margin = Math.max(margin, badge.getMeasuredWidth());
			}
			int halfMargin = margin / 2;
			ViewGroup.LayoutParams layoutParams = seekBar.getLayoutParams();
			if (layoutParams instanceof MarginLayoutParams) {
				MarginLayoutParams params = (MarginLayoutParams) layoutParams;
				int leftOffset = halfMargin - ViewCompat.getPaddingStart(seekBar);
				int rightOffset = halfMargin - ViewCompat.getPaddingEnd(seekBar);
				MarginLayoutParamsCompat.setMarginStart(params, leftOffset);
				MarginLayoutParamsCompat.setMarginEnd(params, rightOffset);
				seekBar.setLayoutParams(params);
			}
			postInvalidate();
		}
	}

	/**
	 * An index past the list, or any index when there are no values, falls back to the number
	 * itself, so 7 with five values gives "7".
	 */
	public String labelAt(int value) {
		if (values == null || value >= values.size()) {
			return Integer.toString(value);
		}
		return values.get(value).label;
	}

	public SeekBar getSeekBar() {
		return seekBar;
	}

	public String getLabelForProgress() {
		return labelAt(seekBar.getProgress());
	}

	/**
	 * Adds the SeekBar's start padding and start margin; updateLabel uses the result as the point
	 * where badge positions begin.
	 */
	public int getAxisStart() {
		int start;
		ViewGroup.LayoutParams params = seekBar.getLayoutParams();
        start = ViewCompat.getPaddingStart(seekBar);
        if (params instanceof MarginLayoutParams) {
            start += MarginLayoutParamsCompat.getMarginStart((MarginLayoutParams) params);
		}
		return start;
	}

	/**
	 * Track length in pixels, 0 before layout.
	 */
	public int getAxisWidth() {
		return seekBar.getWidth() - (ViewCompat.getPaddingStart(seekBar) + ViewCompat.getPaddingEnd(seekBar));
	}

	/**
	 * Mirrors getAxisStart on the end side, using end padding plus end margin.
	 */
	public int getAxisEnd() {
		ViewGroup.LayoutParams params = seekBar.getLayoutParams();
        int end = ViewCompat.getPaddingEnd(seekBar);
        if (params instanceof MarginLayoutParams) {
            end += MarginLayoutParamsCompat.getMarginEnd((MarginLayoutParams) params);
		}
		return end;
	}
}
