/*
 * Builds random cars for the Americana street scene. pickCar either returns a MorrisMinor in
 * convertible weather or draws one builder lambda from a weighted list. randomise then calls the
 * chosen car's own randomise before returning it. The lambdas read myStreetLife each time they
 * run, not when the list is built.
 */
package americana.street;

import java.util.Arrays;
import java.util.List;

import rs.lib.util.RandomUtils;
import rs.lib.util.WeightedCode;

import yo.lib.gl.town.car.Bus;
import yo.lib.gl.town.car.Car;
import yo.lib.gl.town.car.Fiat500;
import yo.lib.gl.town.car.FordCrown;
import yo.lib.gl.town.car.Hippobus;
import yo.lib.gl.town.car.Lorry;
import yo.lib.gl.town.car.MorrisMinor;
import yo.lib.gl.town.car.Mustang;
import yo.lib.gl.town.car.Pobeda;
import yo.lib.gl.town.car.SchoolBus;
import yo.lib.gl.town.car.Taxi;
import yo.lib.gl.town.car.WvBug;
import yo.lib.gl.town.street.CarFactory;
import yo.lib.gl.town.street.StreetLife;

public class AmericanaCarFactory extends CarFactory {
	// Weighted choices of car builders
	private List<WeightedCode> choices = Arrays.asList(
		new WeightedCode(0.2f, () -> new Pobeda(myStreetLife)),
		new WeightedCode(0.2f, ()-> {
			Mustang car = new Mustang(myStreetLife);
			car.style = RandomUtils.pickFromIntArray(new int[] {1, 0});
			car.getSpeedRange().setRange(0.1f, 0.3f);
			return car;
		}),
		new WeightedCode(0.1f, ()-> new FordCrown(myStreetLife)),
		new WeightedCode(0.1f, ()-> new MorrisMinor(myStreetLife)),
		new WeightedCode(0.1f, ()-> {
			MorrisMinor car = new MorrisMinor(myStreetLife);
			car.style = 2;
			return car;
		}),
		new WeightedCode(0.1f, ()-> {
			Taxi taxi = new Taxi(myStreetLife);
			taxi.taxi = false;
			return taxi;
		}),
		new WeightedCode(0.05f, ()-> new WvBug(myStreetLife)),
		new WeightedCode(0.05f, ()-> new Fiat500(myStreetLife)),
		new WeightedCode(0.2f, ()-> {
			Taxi taxi = new Taxi(myStreetLife);
			taxi.taxi = true;
			return taxi;
		}),
		new WeightedCode(0.05f, ()-> {
			Lorry lorry = new Lorry(myStreetLife);
			lorry.styleProbabilities[Lorry.HOT_DOG] = 0.6f;
			return lorry;
		}),
		new WeightedCode(0.05f, ()-> new Bus(myStreetLife)),
		new WeightedCode(0.01f, ()-> {
			Hippobus bus = new Hippobus(myStreetLife);
			if (Math.random() < 0.5)
		         bus.hippie = true;
			return bus;
		}),
		new WeightedCode(0.1f, ()-> new SchoolBus(myStreetLife)),
		new WeightedCode(0.03f, ()-> {
			FordCrown crown = new FordCrown(myStreetLife);
			crown.police = true;
			crown.setBeaconOn(true);
			crown.getSpeedRange().setRange(0.15f, 0.2f);
			return crown;
		}),
		new WeightedCode(0.01f, ()-> createAmbulance()),
		new WeightedCode(0.1f, ()-> createRover())
	);

	public AmericanaCarFactory(StreetLife sl) {
		super(sl);
	}

	private Car pickCar() {
		boolean convertableWeather = isConvertableWeather();

		// In convertible weather, about one call in ten returns a style 1 MorrisMinor and skips
		// the weighted list entirely.
		if (convertableWeather && Math.random() < 0.1) {
			MorrisMinor morris = new MorrisMinor(myStreetLife);
			morris.style = 1;
			return morris;
		}

		// Every builder in choices returns a Car subclass, which keeps this cast valid.
		Car car = (Car) RandomUtils.weightedPickDefault(choices);

		return car;
	}

	@Override
	public Car randomise() {
		Car car = pickCar();
		// The car's own randomise runs after whatever settings its builder already applied.
		car.randomise();
		return car;
	}
}
