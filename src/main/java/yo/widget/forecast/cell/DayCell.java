/*
 * Holds the state of one forecast day cell, set through its setters, and turns it into RemoteViews
 * on demand. getRemoteViews fills the name, temperature and weather icon, then the background,
 * then the click target, and finally the highlight tint. Because the tint comes last, it overrides
 * what the background step put on the day view. Text colour comes from either the custom colour or
 * the inherited text colour. Cells near the start of a strip may get smaller text sizes.
 */
package yo.widget.forecast.cell;

import android.app.PendingIntent;
import android.view.View;
import android.widget.RemoteViews;

import app.util.DensityUtils;

import yo.app.R;
import yo.widget.WidgetUtils;
import yo.widget.remote.RemoteViewsHelper;

public class DayCell
		extends ForecastCell {
	protected CharSequence dayName;
	protected CharSequence temperatureText;
	protected PendingIntent clickIntent;
	protected int dayTint;
	protected boolean highlighted;
	/**
	 * The two text sizes are applied only to cells whose dayIndex falls below the small-text count
	 * from DensityUtils; other cells keep the layout's sizes.
	 */
	protected int temperatureTextSize = 12;
	protected int dayNameTextSize = 10;
	private int customColor;
	private boolean useCustomColor;
	protected boolean useIcon;
	protected int dayIndex = 0;
	/**
	 * Passed as is to DensityUtils to get the small-text count; -1 until setMaxDays is called.
	 */
	protected int maxDays = -1;
	public String iconName;
	public boolean iconVisible = true;
	public int iconPadding;

	public void setCustomColor(int value) {
		this.customColor = value;
	}

	public void setDayIndex(int value) {
		this.dayIndex = value;
	}

	public void setHighlighted(boolean value) {
		this.highlighted = value;
	}

	public void setDayTint(int value) {
		this.dayTint = value;
	}

	public void setUseIcon(boolean value) {
		this.useIcon = value;
	}

	@Override
	public RemoteViews getRemoteViews() {
		// Uses the layout id set through setLayoutId on the base class.
		RemoteViews result = new RemoteViews(this.context.getPackageName(), this.layoutId);
		applyDayCellContent(result);
		applyBackground(result, this.highlighted);
		if (this.clickIntent != null) {
			result.setOnClickPendingIntent(R.id.day_container, this.clickIntent);
		}
		// Runs after applyBackground, so the tint replaces the day view's background for
		// highlighted cells.
		if (this.highlighted) {
			RemoteViewsHelper.setViewBackgroundColor(result, R.id.day, this.dayTint);
		}
		return result;
	}

	public void onSelectionChanged(boolean value) {
	}

	private void applyDayCellContent(RemoteViews views) {
		int arrow = this.dayIndex;
		// Cells with an index below this count shrink; for example, with a count of 2, cells 0 and
		// 1 get the smaller sizes.
		int todayOrTomorrow = DensityUtils.getSmallTextDayCount(this.context, this.maxDays);
		boolean smallerText = arrow < todayOrTomorrow;
		applyTextColor(views, R.id.day_name);
		views.setTextViewText(R.id.day_name, this.dayName);
		if (smallerText) {
			RemoteViewsHelper.setViewTextSize(views, R.id.day_name, this.dayNameTextSize);
		}
		views.setTextViewText(R.id.day_temperature, this.temperatureText);
		// The temperature always uses the inherited text colour, even when a custom colour is on
		// for the day name.
		views.setTextColor(R.id.day_temperature, this.textColor);
		views.setViewVisibility(R.id.day_temperature, View.VISIBLE);
		if (smallerText) {
			RemoteViewsHelper.setViewTextSize(views, R.id.day_temperature, this.temperatureTextSize);
		}
		// A hidden icon is made INVISIBLE rather than GONE, so the cell keeps the icon's space.
		if (!this.iconVisible) {
			arrow = View.INVISIBLE;
		} else {
			arrow = View.VISIBLE;
		}
		views.setViewVisibility(R.id.day_weather_icon, arrow);
		// View.VISIBLE is 0, so this branch runs only for a shown icon. The style receives the
		// icon resource plus iconPadding.
		if (arrow == 0) {
			arrow = WidgetUtils.getIconResource(this.iconName);
			WidgetUtils.applyIconStyle(views, R.id.day_weather_icon, this.iconName, arrow + this.iconPadding);
		}
	}

	protected void applyTextColor(RemoteViews views, int field) {
		// Picks the custom colour when useCustomColor is on, otherwise the inherited textColor.
		int arrow = Integer.valueOf(this.customColor).intValue();
		int todayOrTomorrow = this.textColor;
		int i;
		if (this.useCustomColor) {
			i = arrow;
		} else {
			i = todayOrTomorrow;
		}
		views.setTextColor(field, i);
	}

	protected void applyBackground(RemoteViews views, boolean selected) {
		if (this.useIcon) {
			// The alpha is scaled by 255, so a cell alpha of 0.8 gives 204.
			RemoteViewsHelper.setViewAlpha(views, R.id.day, (int) (this.alpha * 255.0F));
			// ORing with 0xFF000000 forces a fully opaque filter colour, so the only transparency
			// is the view alpha above; for example, 0x117EB1 becomes 0xFF117EB1.
			RemoteViewsHelper.setViewColorFilter(views, R.id.day, this.backgroundColor | 0xFF000000);
			views.setImageViewResource(R.id.day, this.weatherIconRes);
		} else {
			// Without an icon, the container background takes backgroundColor as is, including its
			// own alpha bits.
			RemoteViewsHelper.setViewBackgroundColor(views, R.id.day_container, this.backgroundColor);
		}
	}

	public void onVisibilityChanged(boolean value) {
	}

	public void setClickIntent(PendingIntent value) {
		this.clickIntent = value;
	}

	public void setDayName(CharSequence value) {
		this.dayName = value;
	}

	public void setTemperatureText(CharSequence value) {
		this.temperatureText = value;
	}

	public void setMaxDays(int value) {
		this.maxDays = value;
	}

	public void setUseCustomColor(boolean value) {
		this.useCustomColor = value;
	}

	public void setIconVisible(boolean value) {
		this.iconVisible = value;
	}
}
