/*
 * Renders a clock into a home-screen widget's RemoteViews and keeps it current. onStart creates a
 * one-second Timer and subscribes to its ticks and to SystemContext change notifications, and both
 * ask widgetController to update views. fillViews writes the formatted time and an optional AM/PM
 * label, sizes them, and pushes the views to AppWidgetManager. It then re-arms the timer to fire
 * just after the next minute boundary while the moment is live. onStop unsubscribes and nulls the
 * timer, and the tick handler and fillViews both check for that null.
 */
package yo.widget;

import android.appwidget.AppWidgetManager;
import android.view.View;
import android.widget.RemoteViews;

import app.core.DebugLog;
import app.core.SystemContext;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.time.DateUtil;
import rs.lib.mp.time.TimeFormat;
import rs.lib.mp.time.Timer;
import rs.lib.time.Moment;

import yo.app.R;
import yo.widget.clock.text.ClockTextSizer;
import yo.widget.remote.RemoteViewsHelper;

public class ClockWidgetController extends WidgetRenderer  {
	private boolean bigView;
	private Timer refreshTimer;
	/**
	 * Field initializers run after super(...) returns, so widgetController is read here only after
	 * the WidgetRenderer constructor has finished.
	 */
	private final ClockTextSizer clockTextSizer = new ClockTextSizer(widgetController.context);

	/**
	 * Redraws on system change notifications; unlike the tick listener it does not re-arm the
	 * timer itself.
	 */
	private Listener<Event> minuteUpdateListener =(Listener<Event>) (Event e) -> {
		widgetController.updateViews();
	};

	private Listener<Event> timerListener = new Listener<Event>() {
		@Override
		public void onEvent(Event e) {
			// A tick can still arrive after onStop has nulled the timer; in that case nothing is
			// redrawn.
			if (refreshTimer == null) {
				return;
			}
			widgetController.updateViews();
			// Each tick recomputes the delay, so the timer follows minute boundaries instead of a
			// fixed period.
			scheduleNextTick();
		}
	};

	public ClockWidgetController(WidgetController widgetController) {
		super(widgetController);
	}

	/**
	 * The timer is always stopped first; it is restarted only for a live moment, so a fixed moment
	 * leaves the clock static.
	 */
	private void scheduleNextTick() {
		Moment moment = widgetController.getWidgetData().getMomentModel().moment;

		refreshTimer.stop();
		if (!moment.isLive()) {
			return;
		}

		long now = moment.getCurrentLocalTime();
		// Delay lands about 100 ms after the next whole minute: at 42.300 s it is (60-42-1)*1000 +
		// (1000-300+100) = 17000 + 800 = 17800 ms, giving 00.100. At 59.999 s it is 0 + 101 = 101
		// ms.
		long nextTick = (60 - DateUtil.getSecond(now) - 1) * 1000 + (1000 - (now % 1000) + 100);
		refreshTimer.setDelay(nextTick);
		refreshTimer.start();
	}

	@Override
	protected void onStart() {
		// A fresh timer is made on each start; its 1000 ms delay is replaced as soon as
		// scheduleNextTick runs.
		refreshTimer = new Timer(1000);
		refreshTimer.getTickEvent().add(timerListener);

		SystemContext.getInstance().changeListeners.add(minuteUpdateListener);
	}

	public void setBigView(boolean bigView) {
		this.bigView = bigView;
	}

	@Override
	protected void onStop() {
		// Calling stop without a prior start, or twice, does nothing.
		if (refreshTimer == null) {
			return;
		}

		refreshTimer.getTickEvent().removeListener(timerListener);
		SystemContext.getInstance().changeListeners.removeListener(minuteUpdateListener);
		refreshTimer.stop();
		refreshTimer = null;
	}

	public void setClockSizeLimit(int value) {
		clockTextSizer.setClockSizeLimit(value);
	}

	private void updateClockViews(RemoteViews remoteViews) {
		Moment moment = widgetController.getWidgetData().getMomentModel().moment;
		TimeFormat clock = SystemContext.getInstance().getClock();
		long when = moment.getCurrentLocalTime();
		String clockText = clock.formatWith(when, false, false);

		remoteViews.setTextViewText(R.id.clock, clockText);
		setText(remoteViews, R.id.clock, clockText);

		// AM/PM
		String amPmText = clock.format(when);
		// An empty result from clock.format hides the AM/PM label.
		boolean showAmpm = !"".equals(amPmText);

		// Base size is 80 for the big layout and 48 otherwise, and ClockTextSizer may reduce it
		// through the configured limits.
		int defaultClockSize = bigView ? 80 : 48;
		int clockTextSize = clockTextSizer.computeSize(defaultClockSize, 0);
		// Integer division, so 48 gives 16 and 80 gives 26.
		int minimumAmPmTextSize = clockTextSize / 3;

		RemoteViewsHelper.setViewTextSize(remoteViews, R.id.clock, clockTextSize);
		// Visibility is set on every render, so the label disappears again if the format stops
		// producing AM/PM text.
		remoteViews.setViewVisibility(R.id.ampm, showAmpm ? View.VISIBLE : View.GONE);
		if (showAmpm) {
			setText(remoteViews, R.id.ampm, amPmText);

			RemoteViewsHelper.setViewTextSize(remoteViews, R.id.ampm, minimumAmPmTextSize);
		}

		DebugLog.logDebugFormatIfEnabled("WidgetClockPartController", "updateContent: bigView=%b, clockTextSize=%d, amPmSize=%d", bigView, clockTextSize, minimumAmPmTextSize);

		// Pushes the views to the launcher straight away, using the widget id from the widget
		// data.
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(widgetController.getContext());
		appWidgetManager.updateAppWidget(widgetController.getWidgetData().getWidgetInfo().widgetId, remoteViews);

		if (DebugLog.soundLogEnabled) {
			DebugLog.logInfo("ClockController, updated with text: " + clockText);
		}
	}

	@Override
	protected void fillViews(RemoteViews remoteViews) {
		// While inactive, the views are left untouched and no tick is scheduled.
		if (!active) return;

		updateClockViews(remoteViews);

		// The timer exists only between onStart and onStop.
		if (refreshTimer != null) {
			scheduleNextTick();
		}
	}

	public void setAmPmSizeLimit(int value) {
		clockTextSizer.setAmPmSizeLimit(value);
	}
}
