package yo.notification.forecast;

import java.util.Objects;

public class ForecastTimeBarSettings {
	public boolean transparent;
	public int opacityPercent;
	/**
	 * time and temperature label color
	 */
	public Integer textColor;
	public boolean darkText = true;
	/**
	 * notification background color
	 */
	public Integer backgroundColor = 0;
	public boolean wallpaperBackground;
	public int timeFontSize;
	public int textIconOffset;
	public int textTopMargin;
	/**
	 * time cell layout
	 */
	public int cellLayoutId;
	public String iconSet;
	/**
	 * current time selector color
	 */
	public int nowColor;
	public boolean solidCellBackground;
	/**
	 * cell background color
	 */
	public int cellBackgroundColor;
	/**
	 * true if the outer cells get rounded bottom corners
	 */
	public boolean roundedCorners;
	/**
	 * opacity between 0..1
	 */
	public float opacity;
	/**
	 * demo mode flag
	 */
	public boolean demoMode;
	public boolean autoUpdate = true;
	public int wideLayoutWidth;
	public int wideLayoutHeight;
	public int blurPercent = 5;
	public int screenshotHeight = 75;
	public int screenshotWidth = 12;
	public int listScreenshotHeight = 10;
	/**
	 * layout of the live (today) day cell
	 */
	public int gap;
	/**
	 * layout of the other day cells
	 */
	public int padding;
	/**
	 * layout of the whole forecast view
	 */
	public int iconSize;
	/**
	 * day cell width, px
	 */
	public int spacing;
	/**
	 * live day cell width, px
	 */
	public int rowCount;
	public boolean showTime;
	public boolean showIcons;
	public boolean showWind;
	/**
	 * day cell background color
	 */
	public int barHeight;
	/**
	 * most day cells, the live cell included
	 */
	public int defaultCellDays;

	/**
	 * Equal when every compared field matches; two null values match too.
	 */
	@Override
	public boolean equals (Object o) {
	    // Object.equals only matches the same instance; any other is compared field by field, and
	    // a different type is cast anyway and throws ClassCastException.
	    if (super.equals(o)) return true;

		ForecastTimeBarSettings s = (ForecastTimeBarSettings)o;
		return screenshotHeight == s.screenshotHeight
			   && screenshotWidth == s.screenshotWidth
			   && listScreenshotHeight == s.listScreenshotHeight
			   && blurPercent == s.blurPercent
			   && wideLayoutHeight == s.wideLayoutHeight
			   && wideLayoutWidth == s.wideLayoutWidth
			   && autoUpdate == s.autoUpdate
			   && demoMode == s.demoMode
			   && opacity == s.opacity
			   && roundedCorners == s.roundedCorners
			   && cellBackgroundColor == s.cellBackgroundColor
			   && solidCellBackground == s.solidCellBackground
			   && nowColor == s.nowColor
			   && Objects.equals(iconSet, s.iconSet)
			   && cellLayoutId == s.cellLayoutId
			   && textTopMargin == s.textTopMargin
			   && textIconOffset == s.textIconOffset
			   && timeFontSize == s.timeFontSize
			   && Objects.equals(backgroundColor, s.backgroundColor)
			   && wallpaperBackground == s.wallpaperBackground
			   && darkText == s.darkText
			   && Objects.equals(textColor, s.textColor)
			   && opacityPercent == s.opacityPercent
			   && transparent == s.transparent;
	}
}
