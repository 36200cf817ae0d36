/*
 * A filter condition that keeps the weather intervals that overlap the window from fromTime to
 * untilTime.
 */
package yo.lib.model.location.weather

import app.core.util.Filter

class ForecastWeatherFindForecastIntervalsClosure internal constructor(private val fromTime: Long, private val untilTime: Long) :
    Filter.Condition<WeatherInterval>() {
    override fun condition(): Boolean {
        // For example, with a window of 10 to 20, an interval from 5 to 10 is dropped, while one
        // starting at 20 is kept.
        return item.end > fromTime && item.start <= untilTime
    }
}
