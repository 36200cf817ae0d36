/*
 * Collects the clock widget's values through setters and writes them into RemoteViews in
 * fillViews. When gmtText is set, the clock and date are driven by a time zone and a date pattern.
 * Otherwise the preformatted time, date and am/pm texts are shown. One color, taken from hasIcon
 * with full alpha forced, paints all texts and the button icons. Clicks are wired to the root, the
 * clock, the date and the two buttons.
 */
package yo.widget.clock.layout;

import android.app.PendingIntent;
import android.view.View;
import android.widget.RemoteViews;

import yo.app.R;
import yo.widget.WidgetUtils;
import yo.widget.forecast.cell.LayoutBuilder;
import yo.widget.remote.RemoteViewsHelper;

/**
 * The clock part of the small clock widget, filled by ClockWidgetBuilder. From API 17 the clock and
 * date are TextClocks driven by a time zone (gmtText) and a date pattern (dateText); below that they
 * are plain texts (timeText, amPm, date).
 */
public class ClockLayoutBuilder extends LayoutBuilder {
    /**
     * Text and icon color.
     */
    public int hasIcon;
    public String title;
    public int iconRes;
    public boolean hasAmPm;
    private String timeText;
    private String amPm;
    private String date;
    private String gmtText;
    private String dateText;
    private String temperature;
    private boolean contentVisible;
    private String description;
    private boolean daytime;
    /**
     * Defaults to fully opaque, so the refresh icon is undimmed unless setAlpha is called.
     */
    private int alpha2 = 0xff;
    private PendingIntent refreshIntent;
    private PendingIntent clockIntent;
    private PendingIntent calendarIntent;
    private PendingIntent topExtra;
    private PendingIntent bottomExtra;

    @Override
    protected void fillViews(RemoteViews views) {
        // Forces full opacity: 0x00336699 becomes 0xff336699, so a color passed without alpha is
        // still drawn.
        int color = hasIcon | 0xff000000;
        // setString and setCharSequence call view methods by name, so in this branch the clock and
        // date views must be TextClocks.
        if (gmtText != null) {
            views.setString(R.id.clock, "setTimeZone", gmtText);
            views.setString(R.id.date, "setTimeZone", gmtText);
            // The same pattern for 12- and 24-hour mode keeps the date the same whatever the
            // device's clock setting is.
            views.setCharSequence(R.id.date, "setFormat12Hour", dateText);
            views.setCharSequence(R.id.date, "setFormat24Hour", dateText);
        } else {
            views.setTextViewText(R.id.clock, timeText);
            views.setTextViewText(R.id.date, date);
        }
        // am/pm shows only in plain-text mode and only when hasAmPm is set; in TextClock mode the
        // view is hidden whatever hasAmPm says.
        RemoteViewsHelper.setViewVisible(views, R.id.ampm, gmtText == null && hasAmPm);
        if (gmtText == null && hasAmPm) {
            views.setTextViewText(R.id.ampm, amPm);
        }
        views.setTextColor(R.id.clock, color);
        views.setTextColor(R.id.ampm, color);
        views.setTextColor(R.id.date, color);

        views.setTextViewText(R.id.location_name, title);
        views.setTextColor(R.id.location_name, color);
        views.setTextViewText(R.id.temperature, temperature);
        views.setTextColor(R.id.temperature, color);
        // INVISIBLE keeps the space of the weather, so the clock does not move when it is missing.
        int visibility = contentVisible ? View.VISIBLE : View.INVISIBLE;
        views.setViewVisibility(R.id.temperature, visibility);
        // An iconRes of -1 means no icon and hides it even when content is visible; otherwise the
        // icon follows the temperature's visibility.
        views.setViewVisibility(R.id.weather_icon, iconRes == -1 ? View.INVISIBLE : visibility);
        // The icon style is applied only when the icon is shown.
        if (contentVisible && iconRes != -1) {
            WidgetUtils.applyIconStyle(views, R.id.weather_icon, description, iconRes);
        }

        // Hidden buttons still get their color, alpha and click intents below.
        RemoteViewsHelper.setViewVisible(views, R.id.buttons_container, daytime);
        RemoteViewsHelper.setViewColorFilter(views, R.id.iv_refresh, color);
        RemoteViewsHelper.setViewColorFilter(views, R.id.iv_configuration, color);
        // Only the refresh icon takes alpha2; the configuration icon is not dimmed here.
        RemoteViewsHelper.setViewAlpha(views, R.id.iv_refresh, alpha2);

        // The root, clock and button intents are passed as they are, even when null; only the date
        // skips the call when its intent is null.
        views.setOnClickPendingIntent(R.id.root, refreshIntent);
        views.setOnClickPendingIntent(R.id.clock, clockIntent);
        if (calendarIntent != null) {
            views.setOnClickPendingIntent(R.id.date, calendarIntent);
        }
        views.setOnClickPendingIntent(R.id.btn_refresh, topExtra);
        views.setOnClickPendingIntent(R.id.btn_configuration, bottomExtra);
    }

    public void setTimeText(String timeText) {
        this.timeText = timeText;
    }

    public void setAmPm(String amPm) {
        this.amPm = amPm;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setGmtText(String gmtText) {
        this.gmtText = gmtText;
    }

    public void setDateText(String dateText) {
        this.dateText = dateText;
    }

    public void setTemperature(String temperature) {
        this.temperature = temperature;
    }

    public void setContentVisible(boolean contentVisible) {
        this.contentVisible = contentVisible;
    }

    /**
     * Icon set id, see WidgetUtils.applyIconStyle.
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Shows the refresh and configuration buttons.
     */
    public void setDaytime(boolean daytime) {
        this.daytime = daytime;
    }

    /**
     * Alpha of the refresh button, 0..255; it is dimmed while a refresh runs.
     */
    public void setAlpha(int alpha) {
        this.alpha2 = alpha;
    }

    /**
     * Tap on the widget.
     */
    public void setRefreshIntent(PendingIntent refreshIntent) {
        this.refreshIntent = refreshIntent;
    }

    public void setClockIntent(PendingIntent clockIntent) {
        this.clockIntent = clockIntent;
    }

    public void setCalendarIntent(PendingIntent calendarIntent) {
        this.calendarIntent = calendarIntent;
    }

    /**
     * Refresh button.
     */
    public void setTopExtra(PendingIntent topExtra) {
        this.topExtra = topExtra;
    }

    /**
     * Configuration button.
     */
    public void setBottomExtra(PendingIntent bottomExtra) {
        this.bottomExtra = bottomExtra;
    }
}
