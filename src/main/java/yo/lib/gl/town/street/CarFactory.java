/*
 * Base car factory for a street. Subclasses override randomise to pick the cars, and can use the
 * helpers here for preset ambulances and rovers and for the weather check.
 */
package yo.lib.gl.town.street;

import app.core.DebugLog;

import yo.lib.gl.town.car.Ambulance;
import yo.lib.gl.town.car.Car;
import yo.lib.gl.town.car.Rover;
import yo.lib.model.weather.model.MomentWeather;

public class CarFactory {

	protected StreetLife myStreetLife;

	public CarFactory (StreetLife streetLife) {
		myStreetLife = streetLife;
		
	}
	
	public Car randomise () {
		// The base version only logs and returns null; a concrete factory must supply the cars.
		DebugLog.logSevere("CarFactory.randomise() not overridden");
		return null;
	}
	
	protected Ambulance createAmbulance () {
		Ambulance result = new Ambulance(myStreetLife);
		// Ambulances drive at 0.15 to 0.2 with the beacon on.
		result.getSpeedRange().setRange(0.15f, 0.2f);
		result.setBeaconOn(true);
		return result;
	}

	protected Car createRover () {
		Rover result = new Rover(myStreetLife);
		// About one rover in five is given a fixed speed of 0.3.
		if (Math.random() < 0.2) {
			result.getSpeedRange().setRange(0.3f, 0.3f);
		}
		return result;
	}
	
	protected boolean isConvertableWeather () {
		MomentWeather momentWeather = myStreetLife.stageModel.getWeather();
		// Warm, dry weather is required: a feels-like temperature of 25 with no precipitation
		// returns true, while 18, or any precipitation, returns false.
		if (momentWeather.feelsLikeTemperature.safeValue < 20) return false;
		if (momentWeather.sky.precipitation.have()) return false;
		return true;
	}
}
