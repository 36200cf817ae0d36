/*
 * Turns one TemperatureTransition into NotificationContent for a notification about tomorrow's
 * temperature. Callers set the transition, a label and referenceTemp, then call buildCard.
 * buildCard starts from an all-default card and runs four steps, each reading the transition: top
 * text and badge, then icon and color, then bottom text, then time text. With no transition set,
 * each step does nothing and the default card is returned.
 */
package yo.notification.temperatureleap;

import android.graphics.Color;

import kotlin.jvm.internal.DefaultConstructorMarker;

import rs.lib.core.Debug2;
import rs.lib.mp.locale.LocaleManager;
import rs.lib.mp.time.DateUtil;

import yo.app.R;
import yo.lib.model.weather.WeatherUtil;

public final class TemperatureLeapNotifier {
	/**
	 * Used in the bottom text as it stands until setLabel replaces it.
	 */
	private String label = "?";
	private float referenceTemp;
	private TemperatureTransition interval;
	private NotificationContent card = new NotificationContent(0, 0, 0, null, null, null, 63, null);

	static {
		new Companion(null);
	}

	public final void setInterval(TemperatureTransition interval) {
		this.interval = interval;
	}

	public final void setLabel(String label) {
		this.label = label;
	}

	public final void setReferenceTemp(float referenceTemp) {
		this.referenceTemp = referenceTemp;
	}

	private final void updateBottomText() {
		TemperatureTransition transition = this.interval;
		if (transition != null) {
			// The bottom text is the localized "About {0}" filled with the start temperature, then
			// a space, then the label.
			String aboutText = LocaleManager.getFormattedString("About {0}", new String[]{WeatherUtil.formatTemperature(transition.getFromTemp(), true, true)});
			NotificationContent content = this.card;
			StringBuilder sb = new StringBuilder();
			sb.append(aboutText).append(" ").append(this.label);
			String bottomText = sb.toString();
			content.setBottomText(bottomText);
		}

	}

	private final void updateIconAndColor() {
		TemperatureTransition transition = this.interval;
		if (transition != null) {
			int iconRes = R.drawable.ic_tem_rise_notification;
			float fromTemp = transition.getFromTemp();
			float toTemp = transition.getToTemp();
			// The fall icon is used only when fromTemp is below toTemp; equal temperatures keep
			// the rise icon.
			if (fromTemp < toTemp) {
				iconRes = R.drawable.ic_tem_fall_notification;
			}

			// Example: -3 to 2 makes cold, and 28 to 20 makes hot. With Debug2.isEnabled, 10 to 5
			// is hot as well. Equal temperatures are neither and keep the default color.
			boolean cold = fromTemp < toTemp && fromTemp < 0.0F;
			boolean hot = fromTemp > toTemp && fromTemp >= 25.0F;
			if (Debug2.isEnabled) {
				hot = fromTemp > toTemp && fromTemp > 0.0F;
			}

			int color = Color.parseColor("#8b9faf");
			if (cold) {
				color = Color.parseColor("#54a0c7");
			} else if (hot) {
				color = Color.parseColor("#e88f5f");
			}

			this.card.setIconRes(iconRes);
			this.card.setColor(color);
		}

	}

	private final void updateTimeText() {
		TemperatureTransition transition = this.interval;
		if (transition != null) {
			// referenceTemp is passed as the offset to applyGmtOffset; a null formatted result
			// leaves the time text at its default empty string.
			String timeText = DateUtil.formatDateTime(DateUtil.applyGmtOffset(transition.getFromTime(), this.referenceTemp));
			if (timeText != null) {
				this.card.setTimeText(timeText);
			}
		}

	}

	private final void updateTopText() {
		TemperatureTransition transition = this.interval;
		if (transition != null) {
			String topText = LocaleManager.getString("Warming expected tomorrow");
			int badgeRes = R.drawable.ic_tem_rise;
			if (transition.getFromTemp() < transition.getToTemp()) {
				topText = LocaleManager.getString("Cooling expected tomorrow");
				badgeRes = R.drawable.ic_tem_fall;
			}

			this.card.setTopText(topText);
			this.card.setBadgeLevel(badgeRes);
		}

	}

	public final NotificationContent buildCard() {
		// A fresh default card each time keeps fields from a previous build out of this one.
		this.card = new NotificationContent(0, 0, 0, null, null, null, 63, null);
		this.updateTopText();
		this.updateIconAndColor();
		this.updateBottomText();
		this.updateTimeText();
		return this.card;
	}

	public static final class Companion {
		private Companion() {
		}

		public Companion(DefaultConstructorMarker marker) {
			this();
		}
	}
}
