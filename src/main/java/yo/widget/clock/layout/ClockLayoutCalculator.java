/*
 * Turns the widget size, the moment's time zone, the location title and the next alarm into a
 * ClockLayoutResult. The setters must run before calculate: momentModel must be set, or calculate
 * fails. calculate measures the date and the title at the date text size to choose the layout.
 */
package yo.widget.clock.layout;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateFormat;

import java.util.Locale;

import rs.lib.time.TimeFormatter;

import yo.app.R;
import yo.lib.model.location.moment.MomentModel;
import yo.widget.WidgetInfo;
import yo.widget.clock.text.ClockTextSizer;
import yo.widget.clock.util.AlarmFormatter;
import yo.widget.clock.util.TextMeasurer;

/**
 * Lays out the clock widget (API 17+, TextClock based) for its size: the clock and am/pm text
 * sizes, the date pattern, whether the location title goes below the date line and whether the
 * next alarm fits beside the date. Sizes come from setSize in px; the big layout starts at 145 dp
 * of height.
 */
public class ClockLayoutCalculator {
    private final Context context;
    private final ClockTextSizer textSizer;
    private final TextMeasurer measurer;
    private WidgetInfo widgetInfo;
    private MomentModel momentModel;
    private String title;
    private int width;
    private int height;

    public ClockLayoutCalculator(Context context) {
        this.context = context;
        textSizer = new ClockTextSizer(context);
        measurer = new TextMeasurer(context);
    }

    public void setWidgetInfo(WidgetInfo widgetInfo) {
        this.widgetInfo = widgetInfo;
    }

    public void setMomentModel(MomentModel momentModel) {
        this.momentModel = momentModel;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        // Height bounds the clock size and width bounds the am/pm size for later computeSize
        // calls.
        textSizer.setClockSizeLimit(height);
        textSizer.setAmPmSizeLimit(width);
    }

    public ClockLayoutResult calculate() {
        float density = context.getResources().getDisplayMetrics().density;
        // At density 2, a 290 px tall widget is exactly 145 dp and gets the big layout; 289 px
        // gets the small one.
        boolean bigView = height >= 145 * density;
        ClockLayoutResult r = new ClockLayoutResult();
        r.showAmPm = !DateFormat.is24HourFormat(context);
        r.timezone = TimeFormatter.formatGmtOffset(momentModel.moment.getTimeZone());
        // Starts from 80 in the big layout and 48 in the small one, with 24 as the second
        // argument; am/pm takes a third by int division, so 50 gives 16.
        r.clockTextSize = textSizer.computeSize(bigView ? 80 : 48, 24);
        r.amPmTextSize = r.clockTextSize / 3;
        r.dateFormat = DateFormat.getBestDateTimePattern(Locale.getDefault(), bigView ? "EEEEMMMMd" : "EEEMMMd");

        int margin = context.getResources().getDimensionPixelSize(R.dimen.half_content_margin);
        measurer.textSize = context.getResources().getDimensionPixelSize(bigView
                ? R.dimen.clock_widget_big_view_date_text_size
                : R.dimen.clock_widget_small_view_date_text_size);
        // Today's date is measured, so the outcome can change from day to day as the weekday and
        // month names vary in width.
        int dateWidth = measurer.measure(DateFormat.format(r.dateFormat, System.currentTimeMillis()).toString());
        // A hidden location line takes no room.
        boolean showLocation = widgetInfo == null || widgetInfo.showLocation;
        int titleWidth = showLocation ? measurer.measure(title) : 0;
        // The title shares the date line only when both fit the width with a margin between them.
        r.locationBelow = dateWidth + margin + titleWidth + 2 * margin > width;

        String alarmText = AlarmFormatter.getAlarmText(context);
        // When the title has moved below, only the date shares the line with the alarm.
        int dateLineWidth = r.locationBelow ? dateWidth : dateWidth + margin + titleWidth;
        // The alarm icon is about as wide as the text is tall.
        r.showAlarm = !TextUtils.isEmpty(alarmText)
                && dateLineWidth + 2 * margin + measurer.textSize + measurer.measure(alarmText) + 2 * margin <= width;
        r.alarmTime = r.showAlarm ? alarmText : null;
        return r;
    }
}
