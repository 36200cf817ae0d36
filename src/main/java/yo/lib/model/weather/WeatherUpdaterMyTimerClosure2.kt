package yo.lib.model.weather

import rs.lib.mp.time.Timer

/**
 * Lazy initializer of the updater's timer.
 */
internal object WeatherUpdaterMyTimerClosure2 : () -> Timer {
    /**
     * A timer with a 1000 ms interval, created on first use.
     */
    override fun invoke(): Timer = Timer(1000L)
}
