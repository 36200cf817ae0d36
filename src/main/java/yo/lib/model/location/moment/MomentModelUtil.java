/*
 * Formats the day length, sunrise and sunset of a model's day as localized strings, taking the
 * times from the day's sun rise/set calculator and using a zero time to mean the event is absent.
 */
package yo.lib.model.location.moment;

import java.util.Locale;

import app.core.SystemContext;

import rs.lib.mp.locale.LocaleManager;
import rs.lib.mp.time.DateUtil;
import rs.lib.time.TimeFormatter;

public class MomentModelUtil {
    public static String formatDayLength(MomentModel momentModel) {
        String dayLengthString = LocaleManager.getString("Day Length");
        long sunrise = momentModel.day.getSunRiseSetTime().getRiseMillis();
        long sunset = momentModel.day.getSunRiseSetTime().getSetMillis();
        // Both times are needed; polar day or night gives a zero time and the localized "Absent"
        // text.
        if (sunrise != 0 && sunset != 0) {
            float startHour = DateUtil.getHour(sunrise) * 60 + DateUtil.getMinute(sunrise);
            // Minutes of the day are compared, and 1440 is added before the modulo so that a
            // sunset past midnight still gives a positive length. Example: rise 06:30 (390) and
            // set 20:15 (1215) give (1215 + 1440 − 390) % 1440 = 825 minutes, or 13.75 hours.
            float diffHour = DateUtil.getHour(sunset) * 60 + DateUtil.getMinute(sunset) + 1440.0F - startHour;
            diffHour = diffHour % 1440.0F;
            String formatedTime = TimeFormatter.formatHoursMinutes(diffHour / 60);
            dayLengthString += " " + formatedTime;
        } else {
            dayLengthString += " " + LocaleManager.getString("Absent").toLowerCase(Locale.getDefault());
        }
        return dayLengthString;
    }

    public static String formatSunrise(MomentModel momentModel) {
        long sunrise = momentModel.day.getSunRiseSetTime().getRiseMillis();
        String riseTimeDesc = "";
        if (sunrise != 0) {
            // Formatted by the system clock; a zero rise time falls through to "Absent".
            riseTimeDesc = SystemContext.getInstance().getClock().formatTime(sunrise, false, true);
        } else {
            riseTimeDesc = LocaleManager.getString("Absent").toLowerCase(Locale.getDefault());
        }
        String sunriseDesc = LocaleManager.getString("Sunrise");
        return sunriseDesc + " " + riseTimeDesc;
    }

    public static String formatSunset(MomentModel momentModel) {
        long setupTime = momentModel.day.getSunRiseSetTime().getSetMillis();
        String setTimeDesc = "";
        // A zero set time means no sunset on this day.
        if (setupTime != 0) {
            setTimeDesc = SystemContext.getInstance().getClock().formatTime(setupTime, false, true);
        } else {
            setTimeDesc = LocaleManager.getString("Absent").toLowerCase(Locale.getDefault());
        }
        String sunsetDesc = LocaleManager.getString("Sunset");
        return sunsetDesc + " " + setTimeDesc;
    }
}
