/*
 * Builds the content of a weather notification for one location and moment from a
 * NotificationMomentHolder. A collapsed view shows the icon, wind, place, feels-like text and
 * temperature. When enabled, an expanded view shows a ForecastWidget strip with the same
 * current-weather block inside it. The constructor wires the ForecastWidget to two pending-intent
 * factories: tapping a non-live forecast item broadcasts an item-selected intent, and the info
 * area opens the app at that item's time. Callers create an instance, set the flags and selected
 * item, then call applyTo(), which runs updateBuilder() before the expanded view is built.
 */
package yo.notification.forecast;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import app.core.SystemContext;
import app.util.DensityUtils;
import app.units.UnitConverter;
import app.units.UnitFormatter;
import app.units.UnitManager;
import app.units.UnitSystem;

import rs.lib.mp.locale.LocaleManager;
import rs.lib.mp.time.DateUtil;
import rs.lib.util.DisplayUtils;
import rs.lib.util.StringUtils;

import yo.activity.MainIntents;
import yo.app.R;
import yo.host.YoHost;
import yo.host.options.GeneralOptions;
import yo.host.options.NotificationOptions;
import yo.host.options.theme.ColorTheme;
import yo.host.ratedialog.PlayStoreHelper;
import yo.host.ui.options.NotificationSettingsActivity;
import yo.lib.gl.ui.weather.WeatherIcon;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.weather.SkyDescriptionLocale;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.MomentWeather;
import yo.lib.model.weather.model.part.Wind;
import yo.lib.model.weather.model.part.WindDirection;
import yo.widget.forecast.InfoPendingIntentFactory;
import yo.widget.forecast.PendingIntentFactory;
import yo.widget.remote.RemoteViewsHelper;

/**
 * Each instance reads the holder's location, moment and weather at build time, so a new one is
 * made for every rebuild rather than being kept up to date.
 */
public class ForecastNotification {
	private ForecastWidget forecastWidget;
	/**
	 * Shared with the pending-intent lambdas, which read the location id from it when an intent is
	 * created rather than when the factory is made.
	 */
	protected NotificationMomentHolder state;
	/**
	 * Read by fillViews() to show or hide the configure button; addCurrentWeather() sets it only
	 * for the duration of its own fillViews() call.
	 */
	private boolean showConfigure;
	/**
	 * Set by setShowCurrent(); when false, applyTo() adds no expanded view.
	 */
	private boolean showCurrentWeather;
	/**
	 * Resolved once from the notification theme; its colors may be null, so fillViews() checks
	 * each one before applying it.
	 */
	private final ColorTheme colors;

	public ForecastNotification(NotificationMomentHolder state) {
		this.state = state;
		colors = ColorTheme.forTheme(NotificationOptions.getTheme());

		Context applicationContext = SystemContext.getInstance().getContext();

		// Chooses what a forecast cell opens. The live cell opens the unlock activity (request
		// code 31) when forecast is enabled, otherwise it opens the app at that day. Any other
		// cell sends an in-package broadcast whose location id, item index and formatted date feed
		// the handler that moves the moment.
		PendingIntentFactory pendingIntentFactory = new PendingIntentFactory() {

			@Override
			public PendingIntent createPendingIntent(int i, boolean isLive, LocationInfo info, long moment) {
				Context context = SystemContext.getInstance().getContext();
				if (isLive) {
					if (isForecastEnabled()) {
						return createUnlockPendingIntent(context);
					}
					return createContentIntent(moment, requestCodeFor(i));
				}

				// Action string that OngoingNotification registers its receiver for; the two must
				// stay identical or item taps do nothing.
				Intent intent = new Intent("yo.notification.ACTION_FORECAST_ITEM_SELECTED");
				intent.setPackage(context.getPackageName());
				intent.putExtra("locationId", state.getLocation().getId());
				intent.putExtra("extra_item_id", i);
				intent.putExtra("date", DateUtil.formatDate(moment));

				// FLAG_UPDATE_CURRENT with a per-item request code keeps one intent per cell,
				// refreshing its extras; for example, item 3 uses code 4.
				return PendingIntent.getBroadcast(context, requestCodeFor(i), intent, PendingIntent.FLAG_UPDATE_CURRENT);
			}

			public PendingIntent createUnlockPendingIntent(Context context) {

				PendingIntent pendingIntent = PendingIntent.getActivity(context, 31, PlayStoreHelper.getUnlockIntent(context, 2), PendingIntent.FLAG_UPDATE_CURRENT);
				return pendingIntent;
			}
		};

		// Info taps open the location at the item's exact time; putTimeExtras() adds the time
		// again as a "time" extra only when it is non-zero.
		InfoPendingIntentFactory infoPendingIntentFactory = (int i, boolean isLive, LocationInfo info, long time) -> {
			Context context = SystemContext.getInstance().getContext();

			String momentText = DateUtil.formatDateTime(time);

			String locationId = state.getLocation().getId();
			Intent intent = MainIntents.createLocationIntent(context, locationId, null, momentText);
			putTimeExtras(intent, info, time);
			return PendingIntent.getActivity(context, itemRequestCode(i), intent, PendingIntent.FLAG_UPDATE_CURRENT);
		};

		ForecastTimeBarSettings forecastSettings = createForecastStyle();

		// The widget receives the holder's live location and moment objects, so a later change to
		// the holder shows on the next rebuild.
		forecastWidget = new ForecastWidget(applicationContext, state.getLocation(), state.getMoment(), forecastSettings, pendingIntentFactory, infoPendingIntentFactory);
		forecastWidget.setForecastEnabled(isForecastEnabled());
		// The smallest screen width is used so the strip fits in both orientations.
		forecastWidget.setAvailableWidth(DensityUtils.dpToPx(applicationContext, DisplayUtils.getSmallestWidthDp(applicationContext)));
		forecastWidget.setMaxDays(8);
	}

	/**
	 * Embeds a current-weather block into the forecast view's current_weather_section, replacing
	 * any earlier one. The configure button is turned on only around this fillViews() call, so the
	 * collapsed view built elsewhere keeps it hidden.
	 */
	private void addCurrentWeather(RemoteViews parent) {
		Context context = SystemContext.getInstance().getContext();
		RemoteViews currentWeather = new RemoteViews(context.getPackageName(), R.layout.notification_layout);
		setShowConfigure(true);
		fillViews(currentWeather);
		parent.removeAllViews(R.id.current_weather_section);
		parent.addView(R.id.current_weather_section, currentWeather);
		setShowConfigure(false);
	}

	/**
	 * Fills the ForecastWidget style from layouts, fixed colors, dimensions and the notification
	 * theme. The day count fits cells into the smallest screen width, scaled to 55% on large
	 * screens: a 600dp width becomes 330dp.
	 */
	private ForecastTimeBarSettings createForecastStyle() {

		ForecastTimeBarSettings settings = new ForecastTimeBarSettings();

		settings.cellLayoutId = R.layout.forecast_notification_time_cell;
		settings.gap = R.layout.forecast_live_day_cell_layout;
		settings.padding = R.layout.forecast_day_cell_layout;
		settings.showTime = false;
		settings.showIcons = true;
		settings.iconSize = R.layout.forecast_notification_layout;
		settings.showWind = true;

		settings.cellBackgroundColor = 0x21FFFFFF;
		settings.barHeight = ForecastWidget.DEFAULT_COLOR | 0xFF000000;

		Context context = SystemContext.getInstance().getContext();
		settings.spacing = context.getResources().getDimensionPixelSize(R.dimen.forecast_cell_width);
		settings.rowCount = context.getResources().getDimensionPixelSize(R.dimen.forecast_live_cell_width);
		int minWidthDp = DisplayUtils.getSmallestWidthDp(context);
		if (context.getResources().getBoolean(R.bool.large_screen)) {
			minWidthDp = Math.round(minWidthDp * 0.55f);
		}
		int screenWidthPx = DensityUtils.dpToPx(context, minWidthDp);
		int trailerPadding = 0;
		// Worked example with trailerPadding 0: a 1080px width, a 200px live cell and 100px day
		// cells give (1080 - 200) / 100 = 8 columns.
		int columns = (screenWidthPx - settings.rowCount - trailerPadding) / settings.spacing;

		// At most 10 day cells besides the live cell
		int maxDays = 10;
		// The +1 counts the live cell, so 8 columns give 9 cells and the result never exceeds 11.
		settings.defaultCellDays = Math.min(columns, maxDays) + 1;

		settings.iconSet = "color";


		String theme = NotificationOptions.getTheme();
		ColorTheme colors = ColorTheme.forTheme(theme);
		settings.backgroundColor = colors.backgroundColor;
		settings.textColor = colors.accentColor;

		// Only the "night" theme switches to the brighter icon set; every theme uses the same
		// now-color.
		switch (theme) {
			case "night":
				settings.nowColor = 0xFF658AA4;
				settings.iconSet = "colorBright";
				break;
			default:
				settings.nowColor = 0xFF658AA4;

		}

		return settings;
	}

	private boolean isForecastEnabled() {
		return NotificationOptions.isEnableForecast();
	}

	/**
	 * Passes the selection to the widget so the chosen cell is highlighted in the expanded view.
	 */
	public void setSelectedItem(int item) {
		forecastWidget.selectItem(item);
	}

	/**
	 * Looks up a drawable named by getIconName(), so the status-bar icon shows the temperature; a
	 * name with no drawable makes getIdentifier() return 0.
	 */
	public int getIconResId() {
		Context context = SystemContext.getInstance().getContext();
		String iconName = getIconName();
		return context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());
	}


	/**
	 * Sets the collapsed view, small icon, title and text. The title is the sky description, or
	 * "?" when weather is missing or expired. The text is built as "Wind <wind> <feels-like>
	 * <place>", dropping whichever parts are null.
	 */
	public void updateBuilder(NotificationCompat.Builder builder) {
		builder.setCustomContentView(createStandardViews());
		builder.setSmallIcon(getIconResId());

		MomentWeather weather = state.getMomentModel().weather;

		String momentDescription = "?";
		if (weather.have && !weather.isExpired()) {
			momentDescription = SkyDescriptionLocale.get(weather.sky.description.getValue());
		}

		Location location = state.getLocation();
		String title = "";
		if (location.getId() != null) {
			title = location.getInfo().formatTitle();
		}

		if (weather.have && !weather.isExpired()) {
			String feelsLikeText = WeatherUtil.formatFeelsLike(weather);

			String windDescription = formatWind(weather);
			if (feelsLikeText != null) {
				title = feelsLikeText + " " + title;
			}
			if (windDescription != null) {
				title = LocaleManager.getString("Wind") + " " + windDescription + " " + title;
			}

		}

		// Title and text are set only when the stored install version code is at least 783;
		// otherwise only the custom view carries the weather.
		if (GeneralOptions.getInstallVersionCode() >= 783) {
			// CharSequence overloads, the String ones set other builder values
			builder.setContentTitle((CharSequence) momentDescription);
			builder.setContentText((CharSequence) title);
		}

	}

	/**
	 * A zero time adds no "time" extra, so the receiver gets only the location id.
	 */
	protected void putTimeExtras(Intent intent, LocationInfo info, long v) {
		intent.putExtra("locationId", state.getLocation().getId());
		if (v != 0) {
			String momentText = DateUtil.formatDateTime(v);
			intent.putExtra("time", momentText);
		}
	}


	/**
	 * Opens the app at the location for the day of currentDay; the second argument is used as the
	 * request code.
	 */
	private PendingIntent createContentIntent(long currentDay, int i) {
		Context context = SystemContext.getInstance().getContext();
		String dateText = DateUtil.formatDate(currentDay);
		String locationId = state.getLocation().getId();
		Intent intent = MainIntents.createLocationIntent(context, locationId, dateText, null);
		return PendingIntent.getActivity(context, i, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Order matters: updateBuilder() builds the collapsed view while showConfigure is still false,
	 * then addCurrentWeather() builds the expanded view's block with the button visible.
	 */
	public void applyTo(NotificationCompat.Builder builder) {
		updateBuilder(builder);
		if (showCurrentWeather) {
			RemoteViews remoteViews = forecastWidget.createRemoteViews();
			addCurrentWeather(remoteViews);
			builder.setCustomBigContentView(remoteViews);
		}
	}

	/**
	 * Fills one notification_layout: icon, top line, feels-like line, temperature, background
	 * color and two click targets. Missing or expired weather leaves wind and feels-like empty.
	 */
	protected void fillViews(RemoteViews view) {
		Context context = SystemContext.getInstance().getContext();

		MomentModel momentModel = state.getMomentModel();
		MomentWeather momentWeather = momentModel.weather;

		// The icon stays in place but becomes invisible when the picker reports UNSUPPORTED, which
		// keeps the text aligned.
		int weatherIconId = YoHost.getInstance().getModel().getIconPicker().pickForDayTime(momentWeather, momentModel.isNight());
		boolean weatherIconVisible = weatherIconId != WeatherIcon.UNSUPPORTED;

		// Used as the icon resource name unless a weather icon id was picked.
		String resourceName = "ic_yowindow";

		if (weatherIconId != -1) {
			resourceName = "weather_icons_color_large_" + StringUtils.instance.twoDigits(weatherIconId);
		}

		view.setImageViewResource(R.id.weather_icon, context.getResources().getIdentifier(resourceName, "drawable", context.getPackageName()));
		view.setViewVisibility(R.id.weather_icon, weatherIconVisible ? View.VISIBLE : View.INVISIBLE);
		view.setViewVisibility(R.id.weather_icon_background, weatherIconVisible ? View.VISIBLE : View.INVISIBLE);

		Location location = state.getLocation();

		String cityName = "?";
		if (location.getId() != null) {
			LocationInfo info = location.getInfo();
			cityName = info.formatTitle();
		}

		String windDescription = "";
		if (momentWeather.have && !momentWeather.isExpired()) {
			windDescription = formatWind(momentWeather);
			if (windDescription != null) {
				windDescription = LocaleManager.getString("Wind") + " " + windDescription;
			} else {
				windDescription = "";
			}
		}

		// Wind and place are joined with two spaces only when a wind text exists, giving for
		// example "Wind 5 m/s (N)  <place>", or just "<place>".
		String windAndCityName = windDescription;
		if (!TextUtils.isEmpty(windDescription)) {
			windAndCityName += "  ";
		}
		windAndCityName += cityName;

		String feelsLikeText = "";
		if (momentWeather.have && !momentWeather.isExpired()) {
			feelsLikeText = WeatherUtil.formatFeelsLike(momentWeather);
			if (feelsLikeText == null) feelsLikeText = "";
		}

		// With no weather at all and no network, the feels-like line shows "No connection"
		// instead.
		if (!momentWeather.have && !SystemContext.getInstance().isNetworkConnected()) {
			feelsLikeText = LocaleManager.getString("No connection");
		}

		view.setTextViewText(R.id.top, windAndCityName);
		Integer color = colors.foregroundColor;
		if (color != null) {
			view.setTextColor(R.id.top, color);
		}


		view.setTextViewText(R.id.bottom, feelsLikeText);
		color = colors.accentColor;
		if (color != null) {
			view.setTextColor(R.id.bottom, color);
		}

		String tempText = WeatherUtil.formatTemperature(momentWeather, false, true);
		// A bare "?" is padded with spaces, presumably for width in the temperature field.
		if ("?".equals(tempText)) tempText = " ? ";
		view.setTextViewText(R.id.temperature, tempText);
		color = colors.accentColor;
		if (color != null) {
			view.setTextColor(R.id.temperature, color);
		}

		color = colors.backgroundColor;
		if (color != null) {
			RemoteViewsHelper.setViewBackgroundColor(view, R.id.notification_layout, color);
		}

		// GONE rather than INVISIBLE, so the collapsed view takes no space for the button.
		view.setViewVisibility(R.id.configure, showConfigure ? View.VISIBLE : View.GONE);

		// Request code 30 for settings and 32 for the main app keep these two intents apart from
		// each other and from the unlock intent (31).
		Intent openNotificationSettingsIntent = new Intent(context, NotificationSettingsActivity.class);
		openNotificationSettingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		view.setOnClickPendingIntent(R.id.configure, PendingIntent.getActivity(context, 30, openNotificationSettingsIntent, PendingIntent.FLAG_UPDATE_CURRENT));

		Intent intent = MainIntents.createMainIntent(context);
		view.setOnClickPendingIntent(R.id.content, PendingIntent.getActivity(context, 32, intent, PendingIntent.FLAG_UPDATE_CURRENT));
	}

	/**
	 * Wraps one filled notification_layout in the standard container, removing any earlier child
	 * first.
	 */
	public RemoteViews createStandardViews() {
		Context context = SystemContext.getInstance().getContext();
		RemoteViews result = new RemoteViews(context.getPackageName(), R.layout.standard_notification_layout);

		RemoteViews weatherView = new RemoteViews(context.getPackageName(), R.layout.notification_layout);

		fillViews(weatherView);

		result.removeAllViews(R.id.notification_container);
		result.addView(R.id.notification_container, weatherView);
		return result;
	}

	public void setShowCurrent(boolean show) {
		showCurrentWeather = show;
	}

	public void setShowConfigure(boolean show) {
		showConfigure = show;
	}

	// Status bar icon named after the rounded temperature, clamped to -60..130
	protected String getIconName() {
		// The temperature is converted from the "cwf" unit system to the user's current one before
		// rounding.
		MomentWeather weather = state.getMomentModel().weather;

		float temperature = weather.temperature.getValue();
		UnitSystem fromSystem = UnitManager.getInstance().getSystem("cwf");
		UnitSystem toSystem = UnitManager.getInstance().getCurrentSystem();
		String toUnit = toSystem.getUnit("temperature");
		String fromUnit = fromSystem.getUnit("temperature");
		temperature = UnitConverter.getInstance().convert(fromUnit, toUnit, temperature);
		// Expired weather is treated like a missing value, giving the transparent icon.
		if (weather.isExpired()) {

			temperature = Float.NaN;
		}
        
		String name;
		if (Float.isNaN(temperature)) {
			name = "ic_yowindow_transparent";
		} else {
			int roundTemperature;
			// For example, 21.6 rounds to 22, giving "t22"; -3.4 gives "t_3"; 140 is capped to
			// "t130"; -75 is capped to "t_60".
			if (temperature >= 0) {
				roundTemperature = temperature > 130 ? 130 : Math.round(temperature);
			} else {
				roundTemperature = temperature < -60 ? -60 : Math.round(temperature);
			}
			name = roundTemperature < 0 ? 
				"t_" + Integer.toString(Math.abs(roundTemperature)) :
				"t" + Integer.toString(roundTemperature);
		}
		
		return name;
	}

	/**
	 * Returns null when the wind speed is NaN; otherwise it returns speed, an optional gust range,
	 * the unit postfix, and then either "Variable" or the direction in parentheses.
	 */
	protected String formatWind(MomentWeather w) {
		Wind wind = w.wind;
		float speed = wind.speed.getValue();
		if (Float.isNaN(speed)) return null;

		String speedText = UnitManager.getInstance().formatValue("wind_speed", Math.abs(speed), false);
		float gust = wind.gustsSpeed.getValue();
		// A gust is shown only if it differs from the speed by more than 0.01; speed 5 with gust 8
		// gives "5-8", while 5 with 5.005 gives "5".
		if (!Float.isNaN(gust) && Math.abs(Math.abs(speed) - Math.abs(gust)) > 0.01) {

			String gustText = UnitManager.getInstance().formatValue("wind_speed", Math.abs(gust), false);
			speedText += "-" + gustText;
		}

		speedText += " " + UnitFormatter.getPostfix(UnitManager.getInstance().getCurrentSystem().getUnit("wind_speed"));

		WindDirection dir = wind.direction;
		if (dir.variable) {
			speedText += " " + LocaleManager.getString("Variable");
		} else {
			float direction = dir.getValue();
			if (!Float.isNaN(direction)) {

				speedText += " (" + WeatherUtil.formatWindDirection(direction, true, false) + ")";
			}
		}
		return speedText;
	}

	// Request code of the pending intent for forecast item i
	protected int requestCodeFor(int i) {
		// For example, item 0 uses request code 1 and item 3 uses request code 4.
		return i + 1;
	}

	// Request code of the info pending intent for forecast item i
	protected int itemRequestCode(int i) {
		// For example, item 3 uses request code 23.
		return i + 20;
	}
}
