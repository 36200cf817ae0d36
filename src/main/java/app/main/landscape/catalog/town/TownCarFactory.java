/*
 * Picks a random car for the town's street life. choices pairs each weight with a lambda that
 * builds one new car for myStreetLife, some with extra set-up. randomise draws one entry by
 * weight, casts its result to Car and randomises it before handing it back. The lambdas read the
 * inherited myStreetLife each time they run, not when the list is built.
 */
package app.main.landscape.catalog.town;

import java.util.Arrays;
import java.util.List;

import rs.lib.util.RandomUtils;
import rs.lib.util.WeightedCode;

import yo.lib.gl.town.car.Bus;
import yo.lib.gl.town.car.Car;
import yo.lib.gl.town.car.FordCrown;
import yo.lib.gl.town.car.Hippobus;
import yo.lib.gl.town.car.Kopeika;
import yo.lib.gl.town.car.Lorry;
import yo.lib.gl.town.car.MorrisMinor;
import yo.lib.gl.town.car.Pobeda;
import yo.lib.gl.town.car.Taxi;
import yo.lib.gl.town.car.WvBug;
import yo.lib.gl.town.street.CarFactory;
import yo.lib.gl.town.street.StreetLife;

/**
 * The cars of the old town: mostly small cars of the past, some lorries and buses, now and then a
 * police car, an ambulance or a hippie bus. In warm dry weather some cars are convertibles.
 */
public class TownCarFactory extends CarFactory {
	/**
	 * The weights add up to exactly 1.0 (0.25+0.2+0.15+0.1+0.08+0.05+0.08+0.03+0.02+0.01+0.03), so
	 * each one reads as a share of all picks.
	 */
	private final List<WeightedCode> choices = Arrays.asList(
		new WeightedCode(0.25f, () -> new Kopeika(myStreetLife)),
		new WeightedCode(0.2f, () -> new Pobeda(myStreetLife)),
		new WeightedCode(0.15f, () -> {
			MorrisMinor car = new MorrisMinor(myStreetLife);
			// When isConvertableWeather is true, a coin flip decides whether this car comes out
			// OPEN.
			if (isConvertableWeather() && Math.random() < 0.5) car.style = MorrisMinor.OPEN;
			return car;
		}),
		new WeightedCode(0.1f, () -> new WvBug(myStreetLife)),
		new WeightedCode(0.08f, () -> new Lorry(myStreetLife)),
		new WeightedCode(0.05f, () -> new Bus(myStreetLife)),
		new WeightedCode(0.08f, () -> {
			Taxi taxi = new Taxi(myStreetLife);
			// Half of these get taxi set to true; the rest keep the same car with taxi false.
			taxi.taxi = Math.random() < 0.5;
			return taxi;
		}),
		new WeightedCode(0.03f, () -> {
			FordCrown crown = new FordCrown(myStreetLife);
			crown.police = true;
			crown.setBeaconOn(true);
			return crown;
		}),
		new WeightedCode(0.02f, () -> {
			Hippobus bus = new Hippobus(myStreetLife);
			bus.hippie = true;
			return bus;
		}),
		new WeightedCode(0.01f, () -> createAmbulance()),
		new WeightedCode(0.03f, () -> createRover())
	);

	public TownCarFactory(StreetLife streetLife) {
		super(streetLife);
	}

	@Override
	public Car randomise() {
		// The cast holds only while every lambda in choices returns a Car.
		Car car = (Car) RandomUtils.weightedPickDefault(choices);
		// Each pick is a newly built object, so randomising it changes no other car.
		car.randomise();
		return car;
	}
}
