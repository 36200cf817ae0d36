/*
 * Turns a MomentModel's time, location and weather, plus a ForecastDayData config, into a
 * ClockLayoutBuilder that describes the clock widget's contents. Callers set the config, size,
 * enabled and dimmed flags and optional extras, then call buildWidget, which reads all of them.
 * The config must be set first, because setSize and buildWidget can dereference it through
 * isWideEnough and the layout choice. Below API 17 the time and date are formatted into text here;
 * on newer versions only a GMT offset and a date pattern are passed on. Colors come from the
 * config unless the selected-location rule or backgroundStyle overrides them.
 */
package yo.widget.clock;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;

import java.util.Locale;

import app.core.DebugLog;
import app.core.SystemContext;
import app.events.Signal;
import app.units.UnitFormatter;
import app.units.UnitManager;
import app.util.DensityUtils;
import app.util.DeviceUtils;
import app.util.DimensionUtils;

import rs.lib.mp.locale.DateNames;
import rs.lib.mp.locale.LocaleManager;
import rs.lib.mp.time.DateUtil;
import rs.lib.mp.time.TimeFormat;
import rs.lib.time.Moment;
import rs.lib.time.TimeFormatter;
import rs.lib.util.CoreUtils;

import yo.app.R;
import yo.host.YoHost;
import yo.lib.gl.ui.weather.WeatherIconPicker;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.MomentWeather;
import yo.lib.model.weather.model.part.Wind;
import yo.lib.model.weather.model.part.WindDirection;
import yo.widget.PendingIntentProvider;
import yo.widget.WidgetController;
import yo.widget.WidgetUtils;
import yo.widget.clock.layout.ClockLayoutBuilder;
import yo.widget.forecast.cell.ForecastDayData;
import yo.widget.forecast.cell.LayoutBuilder;
import yo.widget.forecast.tint.ColorTint;

public class ClockWidgetBuilder {
    private final Moment moment;
    private final Location location;
    private final MomentModel momentModel;
    /**
     * True below API 17. It selects text-based time and date formatting in buildWidget.
     */
    private final boolean legacyApi;
    private Context context;
    private ForecastDayData config;
    private PendingIntentProvider topExtra;
    private PendingIntentProvider bottomExtra;
    /**
     * Background drawable for the clock. A value of 0 or less falls back to the config-based
     * default.
     */
    public int topBackgroundRes;
    /**
     * When non-null, it replaces the computed text color and alpha in buildWidget.
     */
    public ColorTint.CellColors backgroundStyle;
    private boolean dimmed;
    private boolean enabled;
    private int width;
    private int height;

    public ClockWidgetBuilder(MomentModel momentModel) {
        new Signal<Void>();
        this.topBackgroundRes = 0;
        this.context = SystemContext.getInstance().getContext();
        this.momentModel = momentModel;
        this.moment = this.momentModel.moment;
        this.location = this.momentModel.location;

        this.legacyApi = Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1;

        if (this.legacyApi) {
            new ClockRefreshTimer();

            new ClockUpdateTimer();

        }

    }

    /**
     * Returns a date pattern, not a formatted date. Below API 18 it is a fixed weekday, day and
     * short month pattern; otherwise it is the locale's best arrangement of the weekday, full
     * month and day skeleton.
     */
    private String getDatePattern() {
        StringBuilder builder = new StringBuilder();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            builder.append("EE dd MMM");
        } else {
            String prePattern = "EE MMMM dd";
            builder.append(DateFormat.getBestDateTimePattern(Locale.getDefault(), prePattern));
        }

        return builder.toString();
    }

    /**
     * Stores the pixel size that isWideEnough later checks when buildWidget picks a layout.
     */
    public void setSize(int width, int height, boolean deviceIsLandscape) {
        this.width = width;
        this.height = height;
        boolean wideEnough = this.isWideEnough(height);
        if (wideEnough) {
            getMinBigHeight();
        }
    }

    /**
     * Returns null when the location has no LocationInfo entry, so callers must check the result.
     * Otherwise the builder carries the layout, colors, texts and icon, plus click intents for
     * enabled, undimmed widgets.
     */
    public LayoutBuilder buildWidget() {
        ClockLayoutBuilder builder = new ClockLayoutBuilder();
        //get layout - big or small
        int layout = R.layout.clock_small_widget_layout;
        if (this.config.hasAlert) {
            layout = R.layout.clock_small_widget_layout_bold;
        }
        if (this.isWideEnough(this.height)) {
            layout = R.layout.clock_small_widget_layout_58;
            if (this.config.hasAlert) {
                layout = R.layout.clock_small_widget_layout_58_bold;
            }

        }
        builder.setLayoutId(layout);

        // hasWind picks the non-square background over the square one.
        int defaultBackground = this.config.hasWind ? R.drawable.small_widget_background : R.drawable.small_widget_square_background;
        builder.background = this.topBackgroundRes > 0 ? topBackgroundRes : defaultBackground;

        String locationId = location.getResolvedId();
        String selectedId = YoHost.getInstance().getPanelHost().getSelectedLocationId();
        String homeId = YoHost.getInstance().getModel().getLocationManager().resolveHomeId();
        // The highlight applies only when this location is the panel's selected location and is
        // not the home location. For example, a selected non-home city gets alpha 0.8 and a fixed
        // text color.
        boolean showAlpha = CoreUtils.areEqual(locationId, selectedId)
                && !CoreUtils.areEqual(locationId, homeId);

        // By default, alpha comes from config.tempValue and the text color from config.lowTemp.
        float alpha = this.config.tempValue;
        int textColor = this.config.lowTemp;

        if (showAlpha) {
            alpha = 0.8f;
            textColor = 0xFF117EB1;
        }

        builder.textColor = textColor;
        builder.alpha = alpha;

        //override colors with the custom style
        ColorTint.CellColors style = this.backgroundStyle;
        // A custom style wins over both the defaults and the selected-location highlight.
        if (style != null) {
            builder.textColor = style.color;
            builder.alpha = style.alpha;
        }

        builder.hasIcon = this.config.highTemp;

        if (this.legacyApi) {
            TimeFormat clock = SystemContext.getInstance().getClock();
            long time = this.moment.getCurrentLocalTime();
            // The time text has no AM/PM part. AM/PM comes separately from clock.format, and
            // hasAmPm is set only when that string is non-empty.
            builder.setTimeText(clock.formatWith(time, false, false));
            String amPm = clock.format(time);
            builder.hasAmPm = !TextUtils.isEmpty(amPm);
            builder.setAmPm(amPm);

            time = this.moment.getCurrentLocalTime();
            // getDayOfWeek is treated as 1-based, so 1 maps to index 0. getMonth indexes the short
            // month names directly.
            String dayOfWeek = DateNames.getTwoLetterDayNames().get(DateUtil.getDayOfWeek(time) - 1);
            String day = "" + DateUtil.getDayOfMonth(time);
            int month = DateUtil.getMonth(time);
            String monthName = DateNames.getShortMonthNames().get(month);
            String date = TimeFormatter.formatDate(dayOfWeek, monthName, day, LocaleManager.getLanguageCode(LocaleManager.getLocale()));
            builder.setDate(date);
        } else {
            // The float division keeps fractional offsets: 330 / 60 gives 5.5, where integer
            // division would give 5.
            builder.setGmtText(TimeFormatter.formatGmtOffset(this.moment.getTimeZone() + ((float) DateUtil.getTimezoneOffset() / 60.0f)));
            builder.setDateText(this.getDatePattern());
        }

        LocationInfo info = LocationInfoCollection.geti().get(locationId);
        // Without location info there is no title, so the whole build is abandoned with a logged
        // error.
        if (info == null) {
            DebugLog.logSevere("WidgetController.updateRemoteViews(), info is null, locationId=" + locationId + ", skipped");
            return null;
        }
        String city = info.formatTitle();
        builder.title = city;
        MomentWeather weather = this.momentModel.weather;
        builder.setTemperature(WeatherUtil.formatTemperature(weather, false));

        int contentVisibility = View.VISIBLE;
        // Missing or expired weather hides the content, and the icon is computed only while the
        // content is visible.
        if (!weather.have || weather.isExpired()) {
            contentVisibility = View.INVISIBLE;
        }
        builder.setContentVisible(contentVisibility == View.VISIBLE);
        builder.setDescription(this.config.description);

        if (contentVisibility == View.VISIBLE) {
            boolean isNight = this.momentModel.isNight();
            int idx = WidgetUtils.getIconResource(this.config.description);
            // Sum of the description-based index and the picker's day/night result; -1 when the
            // picker finds no icon.
            int iconIndex = getIconRes(weather, isNight);
            builder.iconRes = iconIndex == -1 ? -1 : idx + iconIndex;
        }

        if (weather.have && !weather.isExpired()) {
            getWindText(weather);
        }
        builder.setDaytime(this.config.isDaytime);
        // Dimmed widgets use 0x33, which is 51 of 255 or about 20% opacity; otherwise the widget
        // is fully opaque.
        builder.setAlpha(this.dimmed ? 0x33 : 0xff);

        // Click targets are attached only to enabled, undimmed widgets.
        if (!this.dimmed && this.isEnabled()) {
            // The refresh intent carries config.iconRes, the unresolved location id and 6.
            PendingIntent pendingIntent = WidgetController.createUpdatePendingIntent(this.context, this.config.iconRes, this.location.getId(), 6);
            builder.setRefreshIntent(pendingIntent);
            // Each PendingIntent pre-increments the shared request code counter. This gives each
            // one a distinct request code, so Android does not merge them.
            PendingIntent clockIntent = PendingIntent.getActivity(this.context, ++WidgetController.requestCodeCounter, DeviceUtils.getAlarmIntent(), 0);
            builder.setClockIntent(clockIntent);

            Intent calendarIntent = new Intent(Intent.ACTION_VIEW);
            calendarIntent.setComponent(new ComponentName("com.google.android.gmtCalendar", "com.android.gmtCalendar.LaunchActivity"));
            // The clock intent is already set, so the variable is reused only for the calendar
            // intent. That intent is attached only when some activity can handle the explicit
            // component.
            if (DeviceUtils.canHandleIntent(this.context, calendarIntent)) {
                clockIntent = PendingIntent.getActivity(this.context, ++WidgetController.requestCodeCounter, calendarIntent, 0);
                builder.setCalendarIntent(clockIntent);
            }

            // Extras are built from their providers on every build.
            if (this.topExtra != null) {
                builder.setTopExtra(this.topExtra.build());
            }
            if (this.bottomExtra != null) {
                builder.setBottomExtra(this.bottomExtra.build());
            }
        }
        return builder;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * The wide layout needs API 16 or later and a height of at least the min-big-height dimension
     * in dp. It also needs a width of at least 300 dp, reduced by the config button touch width
     * when config.isDaytime is false; for example, a 48 dp touch width lowers the threshold to 252
     * dp.
     */
    private boolean isWideEnough(int heightPx) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return false;
        }
        int heightDp = DensityUtils.pxToDp(this.context, heightPx);
        if (heightDp < this.getMinBigHeight()) {
            return false;
        }

        int minWidth = 300;
        if (!this.config.isDaytime) {
            minWidth -= DimensionUtils.getDimensionInDp(this.context.getResources(), R.dimen.widget_config_button_touch_width);
        }

        if (DensityUtils.pxToDp(this.context, this.width) < minWidth) {
            return false;
        }
        return true;
    }

    public int getMinBigHeight() {
        return DensityUtils.getDimensionInDp(context, R.dimen.small_clock_widget_min_big_height);
    }

    /**
     * Builds the wind text as the speed, an optional "-gusts" part, the unit postfix, then either
     * "Variable" or the direction in parentheses. It returns null when the speed is NaN. Signs are
     * dropped with abs, and gusts appear only when they differ from the speed by more than 0.01,
     * so speed 3 with gusts 3.005 shows just the speed.
     */
    protected String getWindText(MomentWeather weather) {
        Wind wind = weather.wind;
        float speed = wind.speed.getValue();

        if (Float.isNaN(speed)) return null;

        String speedText = UnitManager.getInstance().formatValue("wind_speed", Math.abs(speed), false);

        float gusts = wind.gustsSpeed.getValue();
        if (!Float.isNaN(gusts)) {
            if (Math.abs(Math.abs(speed) - Math.abs(gusts)) > 0.01) {
                speedText += "-" + UnitManager.getInstance().formatValue("wind_speed", Math.abs(gusts), false);
            }
        }
        String unitId = UnitManager.getInstance().getCurrentSystem().getUnit("wind_speed");

        speedText += " " + UnitFormatter.getPostfix(unitId);

        WindDirection wd = wind.direction;
        if (wd.variable) {
            speedText += " " + LocaleManager.getString("Variable");
        } else {
            float windDirection = wd.getValue();
            // A NaN direction leaves the text without the parenthesized part.
            if (!Float.isNaN(windDirection)) {
                speedText += " (" + (WeatherUtil.formatWindDirection(windDirection, true, false)) + ")";
            }
        }
        return speedText;
    }

    private int getIconRes(MomentWeather weather, boolean isNight) {
        WeatherIconPicker picker = new WeatherIconPicker();
        return picker.pickForDayTime(weather, isNight);
    }


    public void setTopExtra(PendingIntentProvider topExtra) {
        this.topExtra = topExtra;
    }

    public void setConfig(ForecastDayData config) {
        this.config = config;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setDimmed(boolean dimmed) {
        this.dimmed = dimmed;
    }

    public void setBottomExtra(PendingIntentProvider bottomExtra) {
        this.bottomExtra = bottomExtra;
    }
}
