/*
 * Mutable holder for one notification's content: a badge value and an icon value (both set to
 * drawable resource ids by TemperatureLeapNotifier), a color int, and top, bottom and time texts.
 * The six-argument constructor sets every field as given. The mask constructor first swaps chosen
 * arguments for defaults. The setters let a builder fill in fields one by one after construction.
 */
package yo.notification.temperatureleap;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class NotificationContent {
	private int badgeLevel;
	private int iconRes;
	private int color;
	private String topText;
	private String bottomText;
	private String timeText;

	public NotificationContent(int badgeLevel, int iconRes, int color, String topText, String bottomText, String timeText) {
		this.badgeLevel = badgeLevel;
		this.iconRes = iconRes;
		this.color = color;
		this.topText = topText;
		this.bottomText = bottomText;
		this.timeText = timeText;
	}

	public final void setIconRes(int iconRes) {
		this.iconRes = iconRes;
	}

	public final int getIconRes() {
		return this.iconRes;
	}

	public final void setBadgeLevel(int badgeLevel) {
		this.badgeLevel = badgeLevel;
	}

	public final int getBadgeLevel() {
		return this.badgeLevel;
	}

	public final String getTimeText() {
		return this.timeText;
	}

	public final String getTopText() {
		return this.topText;
	}

	@Override
	public String toString() {
		// Only the top and bottom texts appear; badge, icon, color and time text are left out.
		String top = this.topText;
		return "top=" + top + ", bottom=" + this.bottomText;
	}

	// Each set bit of mask replaces the matching argument with its default value
	public NotificationContent(int badgeLevel, int iconRes, int color, String topText, String bottomText, String timeText, int mask, DefaultConstructorMarker marker) {
		// Example: mask 63 (binary 111111) sets all six bits, so the fields get 0, 0, 0, "", ""
		// and "", and the null strings that TemperatureLeapNotifier passes are never stored.
		this((mask & 1) != 0 ? 0 : badgeLevel,
				(mask & 2) != 0 ? 0 : iconRes,
				(mask & 4) != 0 ? 0 : color,
				(mask & 8) != 0 ? "" : topText,
				(mask & 16) != 0 ? "" : bottomText,
				(mask & 32) != 0 ? "" : timeText);
	}

	public final String getBottomText() {
		return this.bottomText;
	}

	public final void setColor(int color) {
		this.color = color;
	}

	public final int getColor() {
		return this.color;
	}

	public final void setBottomText(String bottomText) {
		this.bottomText = bottomText;
	}

	public final void setTimeText(String timeText) {
		this.timeText = timeText;
	}

	public final void setTopText(String topText) {
		this.topText = topText;
	}
}
