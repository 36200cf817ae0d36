/*
 * Draws a time line under a seek bar: a row of clickable time labels placed along the bar's axis,
 * plus a floating label that follows the thumb. setValues hands the values to the seek bar and
 * flags a relayout. The next onLayout builds fixed labels at the first value, the "now" value and
 * the last value, fills each gap with evenly spaced, rounded time labels as room allows, and
 * measures their bounds. refreshLabels rebuilds the label views from those bounds on every
 * progress change and hides fixed labels that the floating one would touch. Taps on labels and
 * seekToTouch move the thumb and report the change to the ProgressChangeListener.
 */
package yo.radar.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import app.core.SystemContext;
import app.util.DensityUtils;
import app.core.util.CollectionUtil;
import app.map.log.AppLogger;

import rs.lib.core.Debug2;
import rs.lib.mp.time.DateUtil;
import rs.lib.mp.time.TimeFormat;

import yo.app.R;

/**
 * Time line seekbar, consists of SeekBarWithLabel and time line item views
 * that change as SeekBarWithLabel moves
 */
public class TimeLineSeekBar extends LinearLayout implements SeekBar.OnSeekBarChangeListener, View.OnClickListener {
    private SeekBarWithLabel seekBar;
    private ViewGroup timeLineContainer;
    /**
     * Floating label for the thumb's current value; null while the thumb sits on the first, last
     * or anchor value.
     */
    private TimeLineLabel currentLabel;
    /**
     * Screen bounds for each entry of labels, in the same order; refreshLabels pairs the two lists
     * by index.
     */
    private List<ItemBounds> itemBounds;
    private ProgressChangeListener progressListener;
    private List<TimeLineLabel> labels;
    private List<TimeLineValue> values;
    /**
     * Index into values of the entry flagged isNow, found in computeLayout.
     */
    private int anchorIndex;
    private float timeZone; // time zone offset
    /**
     * Set by setValues so that the next onLayout rebuilds the labels once.
     */
    private boolean needsLayout;
    /**
     * These two detached templates are only measured to get label widths; the views actually shown
     * are inflated fresh in refreshLabels.
     */
    private TextView labelTemplate;
    private TextView dayLabelTemplate;
    private WeatherCellsBar weatherCellsBar;
    private int roundingMode = 1; // 1 rounds to the nearest full hour, other values round up to the next full or half hour

    /**
     * Receives the seek bar callbacks forwarded by this view, plus the synthetic ones raised by
     * label taps and seekToTouch.
     */
    public interface ProgressChangeListener {
        void onStartTrackingTouch(SeekBar seekBar);
        void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser);
        void onStopTrackingTouch(SeekBar seekBar);
    }

    public TimeLineSeekBar(Context context) {
        super(context);
        init(context);
    }

    public TimeLineSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public TimeLineSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.view_time_line_seekbar, this, true);
        seekBar = (SeekBarWithLabel) findViewById(R.id.seek_bar);
        seekBar.setOnSeekBarChangeListener(this);
        timeLineContainer = (ViewGroup) findViewById(R.id.time_line);
        weatherCellsBar = (WeatherCellsBar) findViewById(R.id.icons);
        // Copies the seek bar's side padding onto the icon bar so both rows use the same
        // horizontal inset.
        weatherCellsBar.setPadding(seekBar.getPaddingLeft(), 0, seekBar.getPaddingRight(), 0);
        labelTemplate = (TextView) inflater.inflate(R.layout.view_time_line_item, this, false);
        dayLabelTemplate = (TextView) inflater.inflate(R.layout.view_time_line_day_item, this, false);
    }

    public void reset() {
        seekBar.notifyStopTracking();
    }

    public void refresh() {
        seekBar.notifyStartTracking();
    }

    public SeekBarWithLabel getSeekBarWithLabel() {
        return seekBar;
    }

    public float getTimeZone() {
        return timeZone;
    }

    public WeatherCellsBar getWeatheCellsBar() {
        return weatherCellsBar;
    }

    @Override
    public void onClick(View view) {
        if (view instanceof TextView) {
            // The tag is set in refreshLabels to the label's index; here it only feeds the log.
            int timelineIndex = (Integer) view.getTag();
            // Takes the horizontal centre of the tapped label, converts it to progress and moves
            // the thumb there.
            int offsetX = (int) ViewCompat.getX(view) + view.getWidth() / 2;
            int progress = seekBar.positionToProgress((float) offsetX);
            AppLogger.log("YoRadar::TimeLineSeekBar", "onClick: picked progress %d for timeline position %d", progress, timelineIndex);
            seekBar.setProgress(progress);

            // Reports the jump as a user change followed by a stop, as if a drag had ended at that
            // point.
            if (progressListener != null) {
                progressListener.onProgressChanged(seekBar.getSeekBar(), progress, true);
                progressListener.onStopTrackingTouch(seekBar.getSeekBar());
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Labels are computed after super.onLayout, so the seek bar's axis start and width read in
        // measureItem come from this layout pass.
        super.onLayout(changed, l, t, r, b);
        if (!needsLayout && timeLineContainer.getChildCount() == 0) return;
        if (needsLayout) {
            computeLayout();
            needsLayout = false;
        }
    }

    @Override
    public void onProgressChanged(final SeekBar seekBar, int progress, boolean fromUser) {
        updateCurrentLabel(progress);
        if (progressListener != null) progressListener.onProgressChanged(seekBar, progress, fromUser);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        AppLogger.log("YoRadar::TimeLineSeekBar", "onStartTrackingTouch: progress=%d", seekBar.getProgress());
        if (progressListener != null) {
            progressListener.onStartTrackingTouch(seekBar);
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        AppLogger.log("YoRadar::TimeLineSeekBar", "onStopTrackingTouch: progress=%d", seekBar.getProgress());
        if (progressListener != null) progressListener.onStopTrackingTouch(seekBar);
    }

    public void setMax(int max) {
        this.seekBar.setMax(max);
    }

    public void setProgress(final int progress) {
        // Negative progress is rejected; the value is posted to the seek bar's message queue
        // rather than set at once.
        if (progress < 0) throw new RuntimeException("Invalid progress value " + progress);
        seekBar.post(() -> seekBar.setProgress(progress));
    }

    public void setProgressChangeListener(ProgressChangeListener progressListener) {
        this.progressListener = progressListener;
    }

    public void setRoundingMode(int mode) {
        roundingMode = mode;
    }

    public void setTimeZone(float timeZone) {
        this.timeZone = timeZone;
    }

    public void setValues(List<TimeLineValue> values) {
        // values must not be empty, because computeLayout reads its first and last entries. Labels
        // are built on the next layout, once sizes are known, not here.
        this.seekBar.setValues(values);
        this.values = values;
        this.needsLayout = true;
        requestLayout();
    }

    /**
     * Builds labels for the first, anchor and last values, adds intermediate labels into each gap
     * between them, then measures every label.
     */
    private void computeLayout() {
        List<TimeLineValue> values = this.values;
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        TextView template = (TextView) inflater.inflate(R.layout.view_seekbar_label, this, false);

        int margin = getContext().getResources().getDimensionPixelSize(R.dimen.base_content_margin);
        List<TimeLineLabel> labels = new ArrayList<>();
        List<ItemBounds> itemBounds = new ArrayList<>();

        final TimeLineValue firstValue = values.get(0);
        // The first label is pinned to fraction 0 and the last to 1, whatever their values'
        // positions; the anchor uses its value's own position.
        labels.add(new TimeLineLabel(0, firstValue.label, firstValue, DateUtil.applyGmtOffset(firstValue.timeMillis, timeZone)));

        anchorIndex = CollectionUtil.findIndex(values, new CollectionUtil.Condition<TimeLineValue>() {
            @Override
            protected boolean condition() {
                return item.isNow;
            }
        });
        final TimeLineValue anchorValue = values.get(anchorIndex);
        final TimeLineValue lastValue = values.get(values.size() - 1);

        labels.add(new TimeLineLabel(anchorValue.position, anchorValue.label, anchorValue, DateUtil.applyGmtOffset(anchorValue.timeMillis, timeZone)));
        labels.add(new TimeLineLabel(1f, lastValue.label, lastValue, DateUtil.applyGmtOffset(lastValue.timeMillis, timeZone)));

        // Keeps references because inserting intermediate labels shifts list indices, while these
        // objects stay the endpoints of each gap.
        TimeLineLabel first = labels.get(0);
        TimeLineLabel anchor = labels.get(1);
        TimeLineLabel last = labels.get(2);

        this.labels = labels;

        // The widest expected time text plus a margin sets how much room one intermediate label
        // needs.
        labelTemplate.setText("99:99 AM"); // max text size
        labelTemplate.measure(0, 0);
        int requiredLabelWidth = labelTemplate.getMeasuredWidth() + margin;

        ItemBounds firstBounds = measureItem(first);
        ItemBounds anchorBounds = measureItem(anchor);
        // Fits as many labels as there are whole slots in the gap between the first label's end
        // and the anchor's start; abs covers RTL. A 400 px gap with 90 px slots gives 400 / 90 = 4
        // labels.
        int firstHalfDistance = Math.round(Math.abs(anchorBounds.start - firstBounds.end));
        int firstHalfLabels = firstHalfDistance / requiredLabelWidth;
        if (firstHalfLabels > 0) {
            addIntermediateLabels(labels, firstHalfLabels, first, anchor);
        }
        anchorBounds = measureItem(anchor);
        ItemBounds lastBounds = measureItem(last);
        // The same count is made for the gap between the anchor and the last label.
        int lastHalfDistance = Math.round(Math.abs(lastBounds.start - anchorBounds.end));
        int lastHalfLabels = lastHalfDistance / requiredLabelWidth;
        if (lastHalfLabels > 0) {
            addIntermediateLabels(labels, lastHalfLabels, anchor, last);
        }
        // Bounds are measured in the final list order, so itemBounds entry i matches labels entry
        // i.
        itemBounds.clear();
        for (TimeLineLabel label : labels) {
            itemBounds.add(measureItem(label));
        }

        this.itemBounds = itemBounds;

        CollectionUtil.findIndex(this.labels, new CollectionUtil.Condition<TimeLineLabel>() {
            @Override
            protected boolean condition() {
                return (item.value != null) && item.value.isNow;
            }
        });
        refreshLabels();
    }

    private void updateCurrentLabel(int progress) {
        // Progress is an index into values. These three indices already carry a fixed label, so no
        // floating label is drawn for them.
        if (progress == 0 || progress == values.size() - 1 || (progress == anchorIndex)) {
            // progress is at an edge or at the anchor value, no current label
            currentLabel = null;
        } else {
            TimeLineValue value = values.get(progress);
            // Fraction along the axis: with 13 values and progress 3 it is 3 / 12 = 0.25.
            float positionFraction = (float) progress / (values.size() - 1);
            currentLabel = new TimeLineLabel(positionFraction, seekBar.getLabelForProgress(),
                                value, DateUtil.applyGmtOffset(value.timeMillis, timeZone));
        }
        refreshLabels();
    }

    private void refreshLabels() {
        // All label views are rebuilt on every call; before computeLayout has run there are no
        // bounds, so the row stays empty.
        timeLineContainer.removeAllViews();
        if (itemBounds == null || itemBounds.isEmpty()) return;
        LayoutInflater inflater = LayoutInflater.from(getContext());
        ItemBounds currentBounds = null;
        // The floating label is added first and gets no click listener.
        if (currentLabel != null) {
            currentBounds = measureItem(currentLabel);
            TextView view = (TextView) inflater.inflate(R.layout.view_time_line_item, this, false);
            view.setText(currentLabel.text);
            ViewCompat.setX(view, currentBounds.start);
            if (Debug2.enabled) {
                view.setBackgroundColor(0x55ff0000);
            }
            timeLineContainer.addView(view);
        }
        int margin = getContext().getResources().getDimensionPixelSize(R.dimen.base_content_margin);
        for (int i = 0; i < itemBounds.size(); i++) {
            ItemBounds bounds = itemBounds.get(i);
            // A fixed label is left out while it overlaps the floating label within the margin, so
            // the two never crowd each other.
            if (currentBounds == null || !overlaps(currentBounds, bounds, margin)) {
                TextView view = (TextView) inflater.inflate(bounds.layoutRes, this, false);
                view.setText(labels.get(i).text);
                // The index tag lets onClick identify the label; bounds and labels share indices.
                view.setTag(i);
                view.setOnClickListener(this);
                ViewCompat.setX(view, bounds.start);
                timeLineContainer.addView(view);
            }
        }
    }

    /**
     * Moves the thumb to the horizontal position of a raw touch event, clamped to the axis, and
     * reports a user progress change with no stop-tracking call.
     */
    public void seekToTouch(MotionEvent event) {
        int[] screenPosition = new int[2];
        seekBar.getSeekBar().getLocationOnScreen(screenPosition);
        int padding = seekBar.getSeekBar().getPaddingLeft();
        int touchX;
        // Touches left of the axis map to 0 in LTR and to the full axis width in RTL; touches past
        // the right end map the other way.
        if (event.getRawX() <= screenPosition[0] + padding) {
            //noinspection SuspiciousNameCombination
            touchX = DensityUtils.isRtl(this) ? seekBar.getAxisWidth() : 0;
        } else if (event.getRawX() >= screenPosition[0] + seekBar.getAxisWidth()) {
            touchX = DensityUtils.isRtl(this) ? 0 : seekBar.getAxisWidth();
        } else {
            // Inside the axis, distance is taken from the bar's left edge, or in RTL from its
            // right edge, which gives a negative value and hence the abs below. With the bar at
            // screen x 100 and 600 px wide, a touch at 250 gives 150 in LTR and abs(250 − 700) =
            // 450 in RTL.
            touchX = DensityUtils.isRtl(this) ? screenPosition[0] + seekBar.getSeekBar().getWidth() : screenPosition[0];
            touchX = Math.round(event.getRawX()) - touchX;
        }
        int progress = seekBar.positionToProgress((float) Math.abs(touchX));
        seekBar.setProgress(progress);
        if (progressListener != null) progressListener.onProgressChanged(seekBar.getSeekBar(), progress, true);
    }

    /**
     * Inserts numLabels labels evenly between two labels' value positions, each showing a rounded
     * time. From 0.2 to 0.6 with 3 labels, the step is 0.4 / 4 = 0.1, giving 0.3, 0.4 and 0.5.
     */
    private void addIntermediateLabels(List<TimeLineLabel> labels, int numLabels, TimeLineLabel startLabel, TimeLineLabel endLabel) {
        float fromPosition = startLabel.value.position;
        float toPosition = endLabel.value.position;
        float labelStep = (toPosition - fromPosition) / (numLabels + 1);
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        for (int i = 1; i <= numLabels; i++) {
            float labelPosition = fromPosition + labelStep * i;
            long rawLabelTime = seekBar.positionToTime(labelPosition);
            long labelTime;
            // Mode 1 clears the minutes in UTC and adds an hour past half past, so 14:40 becomes
            // 15:00 and 14:30 becomes 14:00; the label keeps its evenly spaced position.
            if (roundingMode == 1) {
                calendar.setTimeInMillis(rawLabelTime);
                int rawMinutes = calendar.get(Calendar.MINUTE);
                calendar.set(Calendar.MINUTE, 0);
                if (rawMinutes > 30) {
                    calendar.add(Calendar.HOUR, 1);
                }
                labelTime = calendar.getTimeInMillis();
                labelTime = DateUtil.applyGmtOffset(labelTime, timeZone);
            } else {
                // Other modes round up to the next half or full hour, so 14:10 becomes 14:30 and
                // 14:45 becomes 15:00, and they move the label to the rounded time's position;
                // exact :00 and :30 are kept.
                int rawMinutes = DateUtil.getMinute(rawLabelTime);
                if (rawMinutes > 0 && rawMinutes < 30) {
                    rawLabelTime = rawLabelTime + TimeUnit.MINUTES.toMillis(30 - rawMinutes);
                    labelPosition = seekBar.timeToPosition(rawLabelTime);
                } else
                if (rawMinutes > 30 && rawMinutes < 60) {
                    rawLabelTime = rawLabelTime + TimeUnit.MINUTES.toMillis(60 - rawMinutes);
                    labelPosition = seekBar.timeToPosition(rawLabelTime);
                }
                // The zone offset is applied only to the displayed time, after rounding.
                labelTime = DateUtil.applyGmtOffset(rawLabelTime, timeZone);
            }
            String text = formatTime(labelTime);
            // Each new label goes just before endLabel, so the labels end up in ascending order
            // between the two endpoints.
            labels.add(labels.indexOf(endLabel), new TimeLineLabel(labelPosition, text, labelTime));
        }
    }

    /**
     * 24-hour clocks and times with minutes use formatWith without seconds; only whole hours on a
     * 12-hour clock use formatHoursMinutes.
     */
    public static final String formatTime(long time) {
        TimeFormat format = SystemContext.getInstance().getClock();
        boolean isFullHour = DateUtil.getMinute(time) == 0;
        boolean seconds = false;
        if (format.isTwentyFourHour() || !isFullHour) return format.formatWith(time, seconds, false);
        return format.formatHoursMinutes(time);
    }

    /**
     * Interval test with the margin added as clearance. In RTL a label's start lies right of its
     * end, so the comparisons are mirrored. LTR example with margin 16: a spans 100–160 and b
     * starts at 170, so they overlap, since 160 + 16 = 176 is not below 170; if b started at 180
     * they would not.
     */
    private boolean overlaps(ItemBounds a, ItemBounds b, int margin) {
        boolean rtl = DensityUtils.isRtl(this);
        if (rtl) {
            return !((a.start + margin < b.end) || (a.end - margin > b.start));
        } else {
            return !((a.end + margin < b.start) || (a.start - margin > b.end));
        }
    }

    /**
     * Measures the label text with the matching template and centres it on its point along the
     * axis. The parts given to offsetFor are the axis start, the distance along the axis and minus
     * half the label width, and fractions exactly 0 and 1 use the axis ends directly. For axis
     * width 400 and fraction 0.25 the distance is 100.
     */
    private ItemBounds measureItem(TimeLineLabel label) {
        TextView l = labelTemplate;
        if (label.day) {
            l = dayLabelTemplate;
        }
        l.setText(label.text);
        l.measure(0, 0);
        int width = l.getMeasuredWidth();
        int halfWidth = width / 2;

        int axisStart = seekBar.getAxisStart();
        int axisWidth = seekBar.getAxisWidth();
        int xOffset;
        if (label.fraction == 0f) {
            xOffset = DensityUtils.offsetFor(DensityUtils.isRtl(this), new int [] {axisStart, -halfWidth});
        } else if (label.fraction == 1f) {
            xOffset = DensityUtils.offsetFor(DensityUtils.isRtl(this), new int [] {axisStart, axisWidth, -halfWidth});
        } else {
            int interX = Math.round(label.fraction * axisWidth);
            xOffset = DensityUtils.offsetFor(DensityUtils.isRtl(this), new int [] {axisStart, interX, -halfWidth});
        }
        ItemBounds bounds = new ItemBounds();
        bounds.start = xOffset;
        // The end lies one label width from the start, in the layout direction.
        bounds.end = DensityUtils.offsetBy(DensityUtils.isRtl(this), Math.abs(bounds.start), width);
        // Records the layout to inflate, so refreshLabels shows the label in the style it was
        // measured with.
        if (label.day) {
            bounds.layoutRes = R.layout.view_time_line_day_item;
        } else {
            bounds.layoutRes = R.layout.view_time_line_item;
        }
        return bounds;
    }

    /**
     * A label to draw: fraction is its place on the axis from 0 to 1, value is null for
     * intermediate labels, and day switches measuring and drawing to the day template.
     */
    private static class TimeLineLabel {
        public float fraction;
        public String text;
        public TimeLineValue value;
        public boolean day;

        public TimeLineLabel(final float fraction, String text, final TimeLineValue value, final long timeMillis) {
            this.fraction = fraction;
            this.text = text;
            this.value = value;
        }

        public TimeLineLabel(final float fraction, String text, final long timeMillis) {
            this(fraction, text, null, timeMillis);
        }
    }

    /**
     * Horizontal pixel extent of a label and the layout it is drawn with; in RTL, start can lie
     * right of end.
     */
    private static class ItemBounds {
        public float start;
        public float end;
        public int layoutRes;
    }

}
