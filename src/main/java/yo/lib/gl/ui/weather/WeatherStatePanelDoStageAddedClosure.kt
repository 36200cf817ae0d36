/*
 * Runs when the panel's stage is added. A disposed panel is skipped. Otherwise it starts tracking
 * the weather task the location already has, attaching the panel's finish and progress listeners,
 * and queues a panel update on the thread controller.
 */
package yo.lib.gl.ui.weather

import rs.lib.mp.MpRunnable

internal class WeatherStatePanelDoStageAddedClosure(private val weatherPanel: WeatherStatePanel) : () -> Unit {
    override operator fun invoke() {
        if (weatherPanel.isDisposed) {
            return
        }
        val panel = weatherPanel
        weatherPanel.myCurrentWeatherTask = weatherPanel.myMomentModel.location.weather.weatherTask
        val currentTask = weatherPanel.myCurrentWeatherTask
        // With no task in flight, nothing is attached and only the update runs.
        if (currentTask != null) {
            currentTask.onFinishSignal.add(weatherPanel.onWeatherTaskFinish)
            currentTask.onProgressSignal.add(weatherPanel.onWeatherTaskProgress)
        }
        weatherPanel.threadController.execute(object : MpRunnable {
            override fun run() {
                panel.update()
            }
        })
    }
}
