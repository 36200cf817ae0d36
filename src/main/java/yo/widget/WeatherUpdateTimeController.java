/*
 * Keeps the widget's weather update-time text current. fillViews writes the formatted update time
 * and re-arms a timer to fire just after the weather's age crosses its next whole minute. Each
 * tick asks widgetController to update views and re-arms again. The timer is created once in the
 * constructor and reused, while onStart and onStop attach and detach the tick listener.
 */
package yo.widget;

import android.widget.RemoteViews;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.time.Timer;

import yo.app.R;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.MomentWeather;

public class WeatherUpdateTimeController extends WidgetRenderer {
	private Timer refreshTimer;

	private Listener<Event> refreshListener = (e) -> {
		widgetController.updateViews();
		scheduleRefresh();
	};

	public WeatherUpdateTimeController(WidgetController widgetController) {
		super(widgetController);
		refreshTimer = new Timer(1000);
	}

	private void scheduleRefresh() {
		MomentWeather w = this.widgetController.getWidgetData().getMomentModel().weather;

		refreshTimer.stop();
		long weatherAge = WeatherUtil.getWeatherAgeSec(w);
		// An age of -1 leaves the timer stopped, so no refresh is scheduled.
		if (weatherAge != -1L) {
			// For an age of 125 s: 125 % 60 = 5, then 60 - 5 + 1 = 56 s, reaching 181 s, one
			// second past three minutes. For an age of 120 s the wait is 61 s.
			long nextRefreshSeconds = 60 - (weatherAge % 60) + 1;
			refreshTimer.setDelay(nextRefreshSeconds * 1000);
			refreshTimer.start();
		}
	}
	@Override
	protected void fillViews(RemoteViews remoteViews) {
		updateTimeText(remoteViews);
		scheduleRefresh();
	}

	@Override
	protected void onStop() {
		refreshTimer.getTickEvent().removeListener(refreshListener);
		refreshTimer.stop();
	}

	@Override
	protected void onStart() {
		refreshTimer.getTickEvent().add(refreshListener);
	}
	
	private void updateTimeText(RemoteViews remoteViews) {
		MomentModel momentModel = widgetController.getWidgetData().getMomentModel();
		remoteViews.setTextViewText(
				R.id.update_time,
				WeatherUtil.formatUpdateTime(momentModel.weather, momentModel.moment.isLive()));
	}
}
