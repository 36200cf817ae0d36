/*
 * Runnable that, when run, invalidates the weather controller it was built with; the
 * DebugPanelController argument is not kept.
 */
package app.ui;

import yo.lib.model.location.moment.MomentWeatherController;

import rs.lib.mp.RsRunnable;

class WeatherInvalidateTask implements RsRunnable {
	final MomentWeatherController controller;
	
	WeatherInvalidateTask(DebugPanelController debugPanelController, MomentWeatherController momentWeatherController){
		controller = momentWeatherController;
	}

	@Override
	public void run() {
		controller.invalidate();
	}
}
