/*
 * Renders a date line, and when there is room an alarm row, into a home-screen widget's
 * RemoteViews, then renders again just after each local midnight. fillViews fills the views and
 * arms a timer. onStart attaches tickListener to that timer, and onStop detaches it and stops the
 * timer, so ticks reach the widget only between those two calls. Each tick refreshes through the
 * controller and re-arms the timer, which is armed only while the model's moment is live.
 * setBigView and setAvailableWidth feed the width test that decides whether the alarm row is
 * shown.
 */
package yo.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import java.util.List;

import app.util.DeviceUtils;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.locale.DateNames;
import rs.lib.mp.locale.LocaleManager;
import rs.lib.mp.time.DateUtil;
import rs.lib.mp.time.Timer;
import rs.lib.time.Moment;
import rs.lib.time.TimeFormatter;

import yo.app.R;
import yo.widget.clock.util.AlarmFormatter;
import yo.widget.clock.util.TextMeasurer;
import yo.widget.remote.RemoteViewsHelper;

public class DateClockWidget extends WidgetRenderer {
    /**
     * Pixel width that the short date plus the alarm row must stay under. It is 0 until
     * setAvailableWidth is called, so until then the alarm row can never fit.
     */
    private int availableWidth;
    private boolean bigView;
    private final Context context;
    /**
     * Runs on each timer tick: refreshes the views through the controller, then re-arms the timer
     * for the following midnight.
     */
    private Listener<Event> tickListener = (Listener<Event>) event -> {
        widgetController.updateViews();
        scheduleNextUpdate();
    };
    private final TextMeasurer textMeasurer;
    /**
     * scheduleNextUpdate replaces the 1000 ms delay given here before every start.
     */
    private Timer updateTimer = new Timer(1000);

    public void onSizeChanged(int size) {
    }

    public DateClockWidget(WidgetController widgetController) {
        super(widgetController);
        textMeasurer = new TextMeasurer(widgetController.context);
        context = widgetController.context;
    }

    private String getDateText() {
        long moment = widgetController.getWidgetData().getMomentModel().moment.getCurrentLocalTime();
        List<String> list = DateNames.getLongDayNames();
        int dayOfWeek = DateUtil.getDayOfWeek(moment);
        // getDayOfWeek is treated as one-based, so 1 selects the first entry of the day-name list.
        // The month, by contrast, indexes the month list without adjustment.
        String dayName = list.get(dayOfWeek - 1);
        String dayOfMonth = "" + DateUtil.getDayOfMonth(moment);
        List<String> monthNames = DateNames.getShortMonthNames();
        int month = DateUtil.getMonth(moment);
        return TimeFormatter.formatDate(dayName, monthNames.get(month), dayOfMonth, LocaleManager.getLanguageCode(LocaleManager.getLocale()));
    }

    /**
     * Same as getDateText but with short day names, so the date takes less room when the alarm row
     * has to fit beside it.
     */
    private String getShortDateText() {
        long moment = widgetController.getWidgetData().getMomentModel().moment.getCurrentLocalTime();
        List<String> list = DateNames.getShortDayNames();
        int dayOfWeek = DateUtil.getDayOfWeek(moment);
        String dayName = list.get(dayOfWeek - 1);
        String dayOfMonth = "" + DateUtil.getDayOfMonth(moment);
        List<String> monthNames = DateNames.getShortMonthNames();
        int month = DateUtil.getMonth(moment);
        return TimeFormatter.formatDate(dayName, monthNames.get(month), dayOfMonth, LocaleManager.getLanguageCode(LocaleManager.getLocale()));
    }

    private void scheduleNextUpdate() {
        Moment moment = widgetController.getWidgetData().getMomentModel().moment;
        // Stopping first means a moment that is not live leaves no pending timer behind.
        updateTimer.stop();
        if (!moment.isLive()) {
            return;
        }
        // fire shortly after the next local midnight
        long v = 86400000 - (moment.getCurrentLocalTime() % 86400000) + 100;
        updateTimer.setDelay(v);
        updateTimer.start();
    }

    @Override
    protected void fillViews(RemoteViews remoteViews) {
        updateViews2(remoteViews);
        scheduleNextUpdate();
    }

    @Override
    protected void onStop() {
        // Removing the listener and stopping the timer undo both onStart and any delay that
        // fillViews armed.
        updateTimer.getTickEvent().remove(tickListener);
        updateTimer.stop();
    }

    @Override
    protected void onStart() {
        updateTimer.getTickEvent().add(tickListener);
    }

    private void updateViews2(RemoteViews remoteViews) {
        long moment = widgetController.getWidgetData().getMomentModel().moment.getCurrentLocalTime();
        // The long date is written first and stays unless an alarm exists and the short date plus
        // the alarm fit.
        setText(remoteViews, R.id.date, getDateText());
        String alarmText = AlarmFormatter.getAlarmText(context);
        boolean showAlarm = !TextUtils.isEmpty(alarmText);
        if (showAlarm) {
            int halfMargin = context.getResources().getDimensionPixelSize(R.dimen.half_content_margin);
            int dateSizePlusMargin = context.getResources().getDimensionPixelSize(R.dimen.clock_widget_big_view_date_text_size) + halfMargin;
            int dateTextSize = bigView ? context.getResources().getDimensionPixelSize(R.dimen.clock_widget_big_view_date_text_size) : context.getResources().getDimensionPixelSize(R.dimen.clock_widget_small_view_date_text_size);
            String shortDateText = getShortDateText();
            TextMeasurer textMeasurer = this.textMeasurer;
            // The measurer is shared, so its text size is set on every call to the current big or
            // small date size before measuring.
            textMeasurer.textSize = dateTextSize;
            // The reserve always uses the big-view date size plus half a margin. Example: a half
            // margin of 8 and a big size of 40 give 48; a short date of 120 px and an alarm of 60
            // px give 48 + 188 = 236, so the row shows only if availableWidth exceeds 236.
            showAlarm = dateSizePlusMargin + (this.textMeasurer.measure(shortDateText) + this.textMeasurer.measure(alarmText) + halfMargin) < availableWidth;
            if (showAlarm) {
                setText(remoteViews, R.id.date, shortDateText);
            }
        }
        // Visibility is set on every call, so a row shown earlier is hidden again once the alarm
        // is gone or no longer fits.
        remoteViews.setViewVisibility(R.id.alarm_container, showAlarm ? View.VISIBLE : View.GONE);
        if (showAlarm) {
            setText(remoteViews, R.id.alarm_time, alarmText);
            RemoteViewsHelper.setViewColorFilter(remoteViews, R.id.alarm_icon, widgetController.getStyle().textColor);
            remoteViews.setOnClickPendingIntent(R.id.alarm_container, PendingIntent.getActivity(context, 0, DeviceUtils.getAlarmIntent(), 0));
        }
        // Pushes the filled views straight to this widget's id through AppWidgetManager.
        AppWidgetManager.getInstance(widgetController.getContext()).updateAppWidget(widgetController.getWidgetData().getWidgetInfo().widgetId, remoteViews);
    }

    public void setBigView(boolean bigView) {
        this.bigView = bigView;
    }

    public void setAvailableWidth(int width) {
        availableWidth = width;
    }
}
