/*
 * Carries a widget's display options copied by fromWeather from WidgetSettings and WidgetInfo, for
 * example the text colour into highTemp, the icon set name into description and the
 * rounded-corners flag into hasWind. The result is always marked valid.
 */
package yo.widget.forecast.cell;

import yo.widget.WidgetInfo;
import yo.widget.WidgetSettings;

public class ForecastDayData {
    public int weatherType;
    public float tempValue;
    public int highTemp;
    public int lowTemp;
    public String description;
    public boolean hasWind;
    public boolean valid;
    public int iconRes;
    public boolean isDaytime;
    public boolean isRainy;
    public boolean hasAlert;

    public static ForecastDayData fromWeather(WidgetSettings settings, WidgetInfo info) {
        ForecastDayData day = new ForecastDayData();
        day.weatherType = settings.theme;
        day.tempValue = settings.getBackgroundAlpha();
        day.highTemp = settings.textColor;
        day.lowTemp = settings.backgroundColor;
        day.description = settings.getIconSet();
        day.hasWind = settings.roundedCorners;
        day.iconRes = info.widgetId;
        day.isDaytime = info.isShowControls();
        day.hasAlert = settings.boldFont;
        day.valid = true;

        int theme = day.weatherType;
        // Themes 1 and 3 set isRainy; every other theme leaves it false.
        day.isRainy = theme == 1 || theme == 3;

        return day;
    }
}
