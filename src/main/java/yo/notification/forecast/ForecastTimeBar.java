/*
 * Builds the hourly forecast strip of a notification as Android RemoteViews. updateViews fills a
 * row with time cells, each inflated from settings.cellLayoutId and given a weather icon, time
 * label and temperature for one hour of the moment's day. computeCells picks the cell hours and
 * the index of the now cell. Every later per-cell step turns a cell hour into GMT through
 * getCellTimeGmt, which needs gmtMillis to be set from the moment first. When a purchase is needed
 * and live weather can't be shown, icons and temperatures are withheld and a purchase offer is
 * shown instead.
 */
package yo.notification.forecast;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Date;
import java.util.List;

import app.core.DebugLog;
import app.core.SystemContext;
import app.units.UnitManager;

import rs.lib.mp.astro.SunMoonCalculator;
import rs.lib.mp.locale.LocaleManager;
import rs.lib.mp.time.DateUtil;
import rs.lib.mp.time.TimeFormat;
import rs.lib.time.Moment;

import yo.app.R;
import yo.host.ratedialog.PlayStoreHelper;
import yo.lib.gl.ui.weather.WeatherIconPicker;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.weather.ForecastWeather;
import yo.lib.model.location.weather.WeatherInterval;
import yo.lib.model.weather.model.Cwf;
import yo.lib.model.weather.model.MomentWeather;
import yo.widget.WidgetUtils;
import yo.widget.forecast.InfoPendingIntentFactory;
import yo.widget.remote.RemoteViewsHelper;

public class ForecastTimeBar {
	public static String TAG = "ForecastTimeBarView";
	private Context context;

	/**
	 * Resource id of the icon set's first icon; each cell's iconId is this plus the offset picked
	 * for its weather and for day or night.
	 */
	private int baseIconId;
	private TimeCell[] cells;
	private Moment moment;
	private Location location;
	private SunMoonCalculator sunCalculator;
	/**
	 * Holds moment.getLocalTime(); getCellTimeGmt takes its start of day and subtracts the zone
	 * offset to reach GMT.
	 */
	private long gmtMillis;
	private ForecastTimeBarSettings settings;
	private boolean showWeather = true;
	/**
	 * Index of the cell highlighted as the moment's day part, or -1 when day-part labels are not
	 * used.
	 */
	private int dayPartIndex = -1;
	/**
	 * Index of the cell holding the current time in live mode, or -1 when the moment is not live,
	 * in which case every cell counts as at or after now.
	 */
	private int nowIndex = -1;
	private boolean needsPurchase;
	private boolean showCellOverlay;
	private InfoPendingIntentFactory widget;
	private boolean hasNowCell;
	private WeatherIconPicker iconPicker;
	private boolean clickable = true;

	public ForecastTimeBar(Context context, Moment moment, Location location,
			ForecastTimeBarSettings settings,
			InfoPendingIntentFactory widget) {
		new Date();
		this.context = context;
		this.moment = moment;
		this.location = location;
		this.sunCalculator = new SunMoonCalculator();
		this.widget = widget;
		this.iconPicker = new WeatherIconPicker();
		this.settings = settings;
	}

	private PendingIntent getOpenAppIntent() {
		Intent launchIntent =  PlayStoreHelper.getUnlockIntent(getContext(), 2);
		// FLAG_UPDATE_CURRENT makes a matching pending intent with the same request code be
		// reused, with its extras replaced, rather than a new one being added.
		return PendingIntent.getActivity(getContext(), 31, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private boolean isNight(int i) {
		LocationInfo info = location.getInfo();
		// Night means the sun is below the horizon at the cell's GMT time, at the location's
		// position.
		sunCalculator.setTime(getCellTimeGmt(i));
		boolean isNight;
		isNight = sunCalculator.sunPositionAt(info.getEarthPosition()).altitude < 0;
		return isNight;
	}

	private void updateCellIcons() {
		if (!isTimeBarVisible()) return;

		String s = settings.iconSet;
		for (int i = 0; i < cells.length; i++) {
			int iconId = cells[i].iconId;
			// -1 marks a cell whose weather icon could not be resolved; its icon view keeps the
			// layout's default visibility.
			boolean hasIcon = iconId != -1;
			RemoteViews views = cells[i].views;
			if (views == null) continue;
			if (hasIcon) {
				views.setViewVisibility(R.id.i, View.VISIBLE);
				WidgetUtils.applyIconStyle(views, R.id.i, s, iconId);
			}
		}
	}


	/**
	 * Builds the cell array and nowIndex from the current local hour. In live mode up to hour 8,
	 * cells are 3 hours apart from the hour rounded down to a multiple of 3 up to 24: hour 5 gives
	 * 3, 6, ..., 24 (8 cells), with now at index 0. In live mode after 8, cells run every 2 hours
	 * from 8 to 24 (9 cells), and now is at (fraction - 8) / 2, so 13.5 gives index 2. Otherwise
	 * there are 9 cells at 0, 3, ..., 24 and nowIndex stays -1.
	 */
	private void computeCells() {
		nowIndex = -1;
		long time = DateUtil.nowAtGmtOffset(moment.getTimeZone());
		float hourTime = DateUtil.getHour(time);
		int size, k;
		// hours between neighbouring cells
		int step = 3;
		boolean isDaylightModeOn = moment.isLive();
		if (isDaylightModeOn) {
			if (hourTime <= 8) {
				k = (int)hourTime / 3 * 3;
			}
			else {
				k = 8;
				step = 2;
			}
			// The count includes both ends, so the last cell lands on 24.
			size = (24 - k) / step + 1;

			nowIndex = 0;
			if (hourTime > 8) {
				nowIndex = (int)((DateUtil.getHoursFraction(time) - 8) / step);
			}
		}
		else {
			size = 9;
		}

		cells = new TimeCell[size];
		for(int i = 0; i < size; i++) {
			TimeCell cell = new TimeCell(i, size);
			float start = 0;
			float range = 24;
			if (isDaylightModeOn) {
				if (hourTime <= 8) {
					start = (int)hourTime / step * step;
					range = 24 - start;
				}
				else {
					start = 8;
					range = 24 - 8;
				}
			}
			// Cells are spread evenly from start to start + range, so in every branch the last one
			// is 24; the float division keeps fractional hours.
			cell.timeHours = start + range * i / (size - 1);

			cells[i] = cell;
		}
	}

	private void computeDayPart() {
		dayPartIndex = -1;
		// Day-part highlighting applies only when the moment has no explicit day part and is not
		// fixed.
		boolean useDayPartLabels = (moment.getDayPart() == null && !moment.isFixed());
		if (!useDayPartLabels) return;

		float hours = DateUtil.getHoursFraction(gmtMillis);
		dayPartIndex = timeToIndex(hours);
	}

	public void updateViews(RemoteViews views) {
		baseIconId = WidgetUtils.getIconResource(settings.iconSet);

		long millis = System.currentTimeMillis();
		// The row is emptied first so that cells from an earlier update don't pile up.
		views.removeAllViews(R.id.timeBar_row);
		computeCells();
		// Must be set before computeDayPart and every addCell, which derive cell times from it.
		gmtMillis = moment.getLocalTime();
		computeDayPart();
		hasNowCell = nowIndex >= 0;
		for (int i = 0; i < cells.length; i++) {
			addCell(views, cells[i], i);
		}

		updateCellIcons();

		// The offer is shown exactly when isTimeBarVisible is false.
		boolean showOffer = needsPurchase && (!hasNowCell || !showWeather);

		int offerViewVisibility = showOffer ? View.VISIBLE : View.GONE;
		views.setViewVisibility(R.id.offer, offerViewVisibility);
		if (showOffer) {
			views.setTextViewText(R.id.text, LocaleManager.getString("Available in Full Version"));
			views.setOnClickPendingIntent(R.id.text, getOpenAppIntent());
			views.setTextViewText(R.id.button, LocaleManager.getString("Buy now!"));
			views.setOnClickPendingIntent(R.id.button, getOpenAppIntent());
		}


		computeCells();

		if (DebugLog.memoryLogEnabled) {
			DebugLog.logDebugFormat(TAG, "update: finished in %d ms", System.currentTimeMillis() - millis);
		}
	}

	private void updateTemperature(RemoteViews views, int i) {
		boolean isDaylightModeOn = moment.isLive();
		float temperature = Float.NaN;
		// In live mode the now cell shows the current observed temperature, which drops to NaN
		// once that reading is expired.
		if (isDaylightModeOn && i == nowIndex) {
			MomentWeather w = location.weather.current.weather;
			temperature = w.temperature.getValue();
			if (w.isExpired()) temperature = Float.NaN;
		}
		else if (!moment.isLive() || i >= nowIndex) {
			temperature = location.weather.forecast.findTemperatureForGmt(getCellTimeGmt(i));
		}
		boolean hasTemperature = !Float.isNaN(temperature);
		hasTemperature = isTimeBarVisible() && hasTemperature;
		if (hasTemperature) {
			String s = formatTemperature(temperature);
			// Demo mode shows a fixed sample value instead of real data.
			views.setTextViewText(R.id.t, settings.demoMode ? "+25" : s);
			if (settings.textColor != null) {
				views.setTextColor(R.id.t, settings.textColor);
			}
			views.setViewVisibility(R.id.t, View.VISIBLE);
		}
		else {
			// INVISIBLE keeps the label's space in the cell layout.
			views.setViewVisibility(R.id.t, View.INVISIBLE);
		}
	}

	private boolean isTimeBarVisible() {
		return !needsPurchase || (hasNowCell && showWeather);
	}

	private void updateTimeLabel(RemoteViews views, int i) {
		String s = formatTime(cells[i].timeHours);
		// Labels between the first cell and the now cell are blanked, so a live bar shows the
		// first hour and then the now marker.
		if (i < nowIndex && i > 0) {
			s = "";
		}
		Integer c = this.settings.textColor;
		if (settings.textColor != null) {
			c = settings.textColor;
		}
		if (i == nowIndex) {
			c = settings.nowColor;
			// The now cell shows a dot in nowColor instead of its hour.
			s = "●";
		}
		// An empty label is GONE, so it takes no space.
		views.setViewVisibility(R.id.time, !"".equals(s) ? View.VISIBLE : View.GONE);
		views.setTextViewText(R.id.time, s);
		if (c != null) {
			// Label alpha defaults to 128. On a transparent bar with opacity at most 0.4 it
			// becomes (1 - opacity), capped at 0.9, so opacity 0.2 gives round(0.8 * 255) = 204.
			int alpha = 128;
			ForecastTimeBarSettings settings = this.settings;
			boolean isWallpaperClassic = settings.transparent;
			if (isWallpaperClassic) {
				float a = settings.opacity;
				if (a <= 0.4f) {
					a = 1 - a;
					a = Math.min(a, 0.9f);
					alpha = Math.round(a * 255);
				}
			}
			// Replaces the alpha byte of the color and keeps its RGB.
			c = (c & 0xffffff | (alpha << 24));
			views.setTextColor(R.id.time, c);
		}

	}

	private void updateWeatherIcon(RemoteViews views, int i) {
		boolean isNowCell = i == nowIndex;
		// Cells before now get no icon; with nowIndex -1 every cell qualifies.
		if (i >= nowIndex) {
			boolean isNight = isNight(i);
			String id = null;
			boolean isRaining = false;
			if (moment.isLive() && isNowCell) {
				id = iconPicker.pickWeatherId(location.weather.current.weather);
			}
			else {
				ForecastWeather forecast = location.weather.forecast;
				long t0 = getCellTimeGmt(i);
				// a quarter of an hour before the next cell
				long t1 = getCellTimeGmt(Math.min(i + 1, cells.length - 1)) - 900000L;
				boolean isLast = i == cells.length - 1;
				if (isLast) {
					// The last cell has no next cell, so its window is the following hour.
					t1 = t0 + 3600000L;
				}
				List<WeatherInterval> intervals = forecast.findForecastIntervals(t0, t1);
				// With no forecast in the window, the cell keeps iconId -1.
				if (intervals.isEmpty()) return;
				WeatherInterval interval = Cwf.pickWeatherIntervalByPriorityAndIntensity(intervals);
				if (isLast) {
					// For the last cell, the interval that contains its own time replaces the
					// pick, and its hour is pinned to 24.
					interval = forecast.findForecastIntervalForGmt(t0);
					cells[i].timeHours = 24;
				}
				if (interval == null) return;
				MomentWeather w = interval.getWeather();
				boolean hasPrecipitation = w.sky.precipitation.have();
				id = iconPicker.pickWeatherId(w);
				isRaining = w.sky.precipitation.isRain() || w.sky.precipitation.isHail();

				long t = interval.getStart();
				// When rain or hail starts inside the window after the cell's time, the cell's
				// hour moves to that start in location local time. The label, temperature and
				// click time are all filled after this step, so they use the shifted hour: a 14:00
				// cell with rain from 15:00 local reads 15:00.
				if (!isLast && isRaining && t > t0) {
					long millis = DateUtil.applyGmtOffset(t, location.getInfo().getTimeZone());
					float hoursFraction = DateUtil.getHoursFraction(millis);
					cells[i].timeHours = hoursFraction;
				}
				// The stored rainy flag covers any precipitation, not only rain or hail.
				isRaining = hasPrecipitation;
			}
			if (id == null) return;

			int iconIdOffset = pickIconId(id, isNight);
			cells[i].iconId = baseIconId + iconIdOffset;
			cells[i].rainy = isRaining;
		}
	}

	private static class CellBackground {

		/**
		 * -1 in any field marks a side with no overlay color or drawable.
		 */
		public int leftColor;
		public int leftResource;
		public int rightColor;
		public int rightResource;

		public CellBackground() {
			leftColor = -1;
			leftResource = -1;
			rightColor = -1;
			rightResource = -1;
		}
	}

	private static void applyForeground(RemoteViews views, CellBackground bg) {
		views.setImageViewResource(R.id.left_foreground, bg.leftResource);
		RemoteViewsHelper.setViewColorFilter(views, R.id.left_foreground, bg.leftColor);
		views.setImageViewResource(R.id.right_foreground, bg.rightResource);
		RemoteViewsHelper.setViewColorFilter(views, R.id.right_foreground, bg.rightColor);
	}

	private void addCell(RemoteViews views, TimeCell cell, int i) {
		RemoteViews cellViews = new RemoteViews(context.getPackageName(), settings.cellLayoutId);
		// Order matters: updateWeatherIcon may change the cell's hour, which the time label,
		// temperature and click intent then read.
		updateWeatherIcon(cellViews, i);
		updateTimeLabel(cellViews, i);
		updateTemperature(cellViews, i);
		if (showCellOverlay) {
			addBackgroundView(cellViews, cell, i, nowIndex);
		}


		float hoursFraction = DateUtil.getHoursFraction(gmtMillis);
		// Highlights the cell whose hour equals the moment's local hour exactly, or the 24 cell
		// when it is the day-part index. Nothing is highlighted without day-part labels.
		boolean highlightCell = hoursFraction == cells[i].timeHours;
		if (cells[i].timeHours == 24 && dayPartIndex == i){
			highlightCell = true;
		}
		highlightCell = highlightCell && dayPartIndex != -1;
		styleCell(cellViews, R.id.cell, i, highlightCell);
		// A solid background is painted only on bars that are not transparent.
		if (settings.backgroundColor != null && !settings.transparent) {
			RemoteViewsHelper.setViewBackgroundColor(cellViews, R.id.cell_parent, settings.backgroundColor);
		}
		setClickIntent(cellViews, i);
		RemoteViewsHelper.setViewBackgroundColor(cellViews, R.id.cell, settings.cellBackgroundColor);

		// Kept so that updateCellIcons can reveal the icon once every cell is built.
		cells[i].views = cellViews;
		views.addView(R.id.timeBar_row, cellViews);
	}



	/**
	 * Adds gradient overlays at a cell's edges where the sky color changes. Cells before now take
	 * the now cell's color. The now cell, earlier cells and the first cell compare with themselves
	 * or the now cell on the left, so they get no left gradient. A right gradient fades toward the
	 * next cell's color.
	 */
	private CellBackground getForegroundGradient(int i, int nowIndex) {
		boolean isBeforeNow = i < nowIndex;
		boolean isLeftEnd = i == 0;
		boolean isRightEnd = i == cells.length - 1;
		boolean isNow = i == nowIndex;

		int skyColor = getCellSkyColor(isBeforeNow ? nowIndex : i);
		int leftSkyColor = getCellSkyColor(isBeforeNow || isNow ? nowIndex : isLeftEnd ? 0 : i-1);
		int rightSkyColor = getCellSkyColor(isRightEnd ? cells.length - 1 : isBeforeNow ? nowIndex : i + 1);

		CellBackground bg = new CellBackground();
		if (leftSkyColor != skyColor) {
			bg.leftColor = skyColor;
			bg.leftResource = R.drawable.sky_semi_transp_opaque_gradient;
		}

		if (rightSkyColor != skyColor) {
			bg.rightColor = rightSkyColor;
			bg.rightResource = R.drawable.sky_trasp_semi_transp_gradient;
		}




		return bg;
	}

	/**
	 * The sky category comes from the cell's weather, or 1 when the cell has none, shaded for day
	 * or night at the cell's time.
	 */
	private int getCellSkyColor(int i) {
		boolean isNight = isNight(i);
		MomentWeather weather = cells[i].weather;
		int skyState = weather == null ? 1 : WeatherHelper.getSkyCategory(weather);
		return WeatherHelper.getSkyColorForState(skyState, isNight);
	}

	/**
	 * The left half is painted with the left neighbour's sky color, chosen the same way as in the
	 * foreground, and the right half with the cell's own color; both halves use the opaque
	 * drawable.
	 */
	private CellBackground getBackgroundGradient(int i, int nowIndex) {
		boolean isBeforeNow = i < nowIndex;
		boolean isLeftEnd = i == 0;
		boolean isNow = i == nowIndex;

		boolean isNight = isNight(isBeforeNow ? nowIndex : i);
		MomentWeather weather = cells[isBeforeNow ? nowIndex : i].weather;
		int skyState = weather == null ? 1 : WeatherHelper.getSkyCategory(weather);
		int skyColor = WeatherHelper.getSkyColorForState(skyState, isNight);

		isNight = isNight(isBeforeNow || isNow ? nowIndex : isLeftEnd ? 0 : i-1);
		weather = cells[isBeforeNow || isNow ? nowIndex : isLeftEnd ? 0 : i-1].weather;
		skyState = weather == null ? 1 : WeatherHelper.getSkyCategory(weather);
		int leftSkyColor = WeatherHelper.getSkyColorForState(skyState, isNight);


		CellBackground bg = new CellBackground();
		if (leftSkyColor != skyColor) {
			bg.leftColor = leftSkyColor;
			bg.leftResource = R.drawable.sky_opaque;
		}
		else {
			bg.leftColor = skyColor;
			bg.leftResource = R.drawable.sky_opaque;
		}

		bg.rightColor = skyColor;
		bg.rightResource = R.drawable.sky_opaque;

		return bg;
	}

	/**
	 * Appends a degree sign unless the current unit system omits it.
	 */
	private String formatTemperature(float t) {
		String s = UnitManager.getInstance().formatValue("temperature", t, false);
		boolean isUsUnits = UnitManager.getInstance().getCurrentSystem().omitsDegreeSign();
		return (!isUsUnits) ? s + "°" : s;
	}

	/**
	 * The hour is added to DateUtil.getLocalTimezoneOffset() to get the timestamp that is
	 * formatted. On 12-hour clocks a whole hour before noon shows digits with am/pm, and a later
	 * one shows digits with ":00". On 24-hour clocks, 24 prints as "24:00".
	 */
	private String formatTime(float hours) {
		TimeFormat timeFormat = SystemContext.getInstance().getClock();
		long ms = DateUtil.getLocalTimezoneOffset();
		long timestamp = DateUtil.addHours(ms, hours);
		String time = timeFormat.formatTime(timestamp, false, true);
		if (!timeFormat.is24Hour()) {
			int hour = DateUtil.getHour(timestamp);
			int min = DateUtil.getMinute(timestamp);
			if (min == 0) {
				String digits = timeFormat.formatHour(timestamp);
				boolean isDayTime = hour < 12;
				time = isDayTime ? digits + " " + timeFormat.formatAmPm(timestamp) : digits + ":00";
			}
		}
		else {
			if (hours == 24) time = "24:00";
		}
		return time;
	}

	private void setClickIntent(RemoteViews views, int i) {
		// Cells before now are not clickable.
		if (i < nowIndex) return;

		if (!clickable) return;

		// The now cell passes time 0. Later cells pass the moment's start of day plus their hour,
		// with 24 moved back one minute to 23:59 so it stays within the day.
		long time = 0L;

		if (i > nowIndex) {
			long timestamp = DateUtil.startOfDay(gmtMillis);
			float hours = cells[i].timeHours;
			// one minute before midnight
			if (hours == 24) {
				hours -= 1 / 60f;
			}
			float ms = hours * 3.6E06F;
			time = timestamp + (long)ms;
		}

		views.setOnClickPendingIntent(R.id.cell, widget.createPendingIntent(i, false, location.getInfo(), time));
	}


	/**
	 * Local start of the moment's day plus the cell hour, minus the zone offset in hours: zone +3
	 * and cell 9 give 09:00 local, which is 06:00 GMT.
	 */
	private long getCellTimeGmt(int i) {
		long startOfDay = DateUtil.startOfDay(gmtMillis);
		long timeZoneMs = (long)(moment.getTimeZone() * 3.6E06F);
		long cellTimeLocalMs = startOfDay + (long)(cells[i].timeHours * 3.6E06F);
		return cellTimeLocalMs - timeZoneMs;
	}

	private void addBackgroundView(RemoteViews views, TimeCell cell, int i,
								   int nowIndex) {
		RemoteViews backgroundViews = createBackgroundView(i, nowIndex);

		views.removeAllViews(R.id.background_holder);
		views.addView(R.id.background_holder, backgroundViews);
	}

	protected RemoteViews createBackgroundView(int i, int nowIndex) {
		RemoteViews backgroundViews = new RemoteViews(context.getPackageName(), R.layout.forecast_notification_time_cell_background);
		CellBackground bg = getBackgroundGradient(i, nowIndex);
		CellBackground fg = getForegroundGradient(i, nowIndex);

		applyBackground(backgroundViews, bg);
		if (fg != null)
			applyForeground(backgroundViews, fg);
		return backgroundViews;
	}

	private static void applyBackground(RemoteViews views, CellBackground bg) {
		views.setImageViewResource(R.id.left_background, bg.leftResource);
		RemoteViewsHelper.setViewColorFilter(views, R.id.left_background, bg.leftColor);
		views.setImageViewResource(R.id.right_background, bg.rightResource);
		RemoteViewsHelper.setViewColorFilter(views, R.id.right_background, bg.rightColor);
	}

	/**
	 * On transparent bars, when the moment is not live, every cell (nowIndex is -1) has its
	 * opacity moved 0.2 toward the middle: 0.8 becomes 0.6 and 0.3 becomes 0.5. A highlighted cell
	 * uses a fixed color at 0.8, and the color filter is forced opaque because alpha is set
	 * separately. Bars that are not transparent only get backgroundColor.
	 */
	protected void styleCell(RemoteViews views, int id, int i, boolean highlight) {
		if (settings.transparent) {
			float alpha = settings.opacity;

			if (i != nowIndex && !moment.isLive()) {
				if (alpha > 0.6f)
					alpha -= 0.2f;
				else
					alpha += 0.2f;
			}

			int color = settings.backgroundColor;
			if (highlight) {
				color = 0x117eb1;
				alpha = 0.80f;
			}
			views.setInt(id, "setAlpha", (int)(alpha * 255));
			views.setInt(id, "setColorFilter", 0xff000000 | color);
			if (settings.roundedCorners && i == 0)
				views.setImageViewResource(id, R.drawable.widget_rect_background_left_bottom_rounded);
			else if (settings.roundedCorners && i == cells.length - 1)
				views.setImageViewResource(id, R.drawable.widget_rect_background_right_bottom_rounded);
			else
				views.setImageViewResource(id, R.drawable.widget_rect_background);
		}
		else {
			views.setInt(R.id.day_container, "setBackgroundColor", settings.backgroundColor);
			RemoteViewsHelper.setViewBackgroundColor(views, R.id.cell_root, settings.backgroundColor);
		}
	}


	public Context getContext() {
		return context;
	}

	/**
	 * Returns an offset from baseIconId; a null id gives -1.
	 */
	private int pickIconId(String id, boolean isNight) {
		if (id == null) return -1;

		return iconPicker.convertForDayTime(id, isNight);
	}

	/**
	 * Per-cell state: the hour of the local day (0 to 24), the icon id (-1 for none), the
	 * precipitation flag and the views built by addCell.
	 */
	private static class TimeCell {
		public RemoteViews views;
		public boolean rainy;
		public MomentWeather weather;
		public int iconId = -1;
		public float timeHours = 0;

		public TimeCell(int i, int n) {
			clearIconId(n);
		}


		public void clearIconId(int n) {
			iconId = -1;

		}
	}

	/**
	 * Maps an hour to a cell index in proportion and truncates it: 12 with 9 cells gives (12 / 25)
	 * * 9 = 4.32, so 4.
	 */
	private int timeToIndex(float hourTime) {
		return (int)((hourTime / 25) * cells.length);
	}

	/**
	 * Read by isTimeBarVisible and by the offer logic on the next updateViews.
	 */
	public void setNeedsPurchase(boolean b) {
		needsPurchase = b;
	}
}
