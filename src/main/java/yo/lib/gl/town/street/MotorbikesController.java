/*
 * Decides when motorbikes may appear and builds each one with its riders. The spawn controller
 * base class receives a delay range of 10000 to 180000. A spawn picks a model from the
 * probabilities weights, sets a driver and sometimes a passenger, places the bike and starts it.
 */
package yo.lib.gl.town.street;

import app.core.Range;

import rs.lib.util.RandomUtils;

import yo.lib.gl.town.man.Man;
import yo.lib.gl.town.man.ManBody;
import yo.lib.gl.town.motorbike.Harley;
import yo.lib.gl.town.motorbike.Motorbike;
import yo.lib.gl.town.motorbike.Vespa;
import yo.lib.model.location.climate.SeasonMap;
import yo.lib.model.weather.model.MomentWeather;

/**
 * Sends motorbikes along the car streets in the warm season, in the daytime and in dry weather. The
 * model is picked by probabilities; the rider wears a helmet and may take a passenger.
 */
public class MotorbikesController extends AbstractStreetSpawnController {
    public static final int VESPA = 0;
    public static final int HARLEY = 1;
    private static final Range DELAY_RANGE = new Range(10000f, 180000f);

    /**
     * These are weights indexed by VESPA and HARLEY; any index other than HARLEY yields a Vespa.
     */
    public final float[] probabilities = new float[]{0.5f, 0.5f};

    public MotorbikesController(StreetLife streetLife) {
        super(streetLife);
        myDelayRange = DELAY_RANGE;
    }

    @Override
    protected boolean doCanSpawn() {
        // SPAWN_CARS also governs motorbikes, and they need at least one car street.
        if (!StreetLife.SPAWN_CARS || myHost.carStreetIndices.isEmpty()) return false;
        float hour = myHost.stageModel.moment.getLocalRealHour();
        String seasonId = myHost.stageModel.getDay().getSeasonId();
        MomentWeather weather = myHost.stageModel.getWeather();
        // The hour bounds are exclusive: 7.5 qualifies and 23.0 does not. Any precipitation, and
        // the winter season, stop spawning.
        return hour > 7 && hour < 23 && !SeasonMap.SEASON_WINTER.equals(seasonId) && !weather.sky.precipitation.have();
    }

    @Override
    protected int doProvideSaturateCount() {
        // Saturation adds at most one bike, with a 20% chance.
        return Math.random() < 0.2 ? 1 : 0;
    }

    @Override
    protected void doSpawn(boolean firstTry) {
        int model = RandomUtils.randomWeightedIndex(probabilities);
        Motorbike bike = model == HARLEY ? new Harley(myHost) : new Vespa(myHost);
        bike.randomise();
        MenController menController = myHost.getMenController();
        bike.selectDriver(createRider(menController));
        // About one bike in five takes a passenger, who is built the same way as the driver.
        if (Math.random() < 0.2) bike.selectPassenger(createRider(menController));
        // firstTry is passed on to the bike, which chooses its own starting place from it.
        bike.randomiseLocation(firstTry);
        bike.start();
    }

    private Man createRider(MenController menController) {
        // Riders are 70% gentlemen and 30% women. The size, umbrella and height flags and the
        // helmet are set before randomise runs. The bike armature is selected after it.
        Man man = menController.getFactory().createMan(Math.random() < 0.7 ? "gentleman" : "woman");
        man.canBeBig = false;
        man.canHoldUmbrella = false;
        man.randomHeight = false;
        man.getManBody().selectHelmet();
        man.randomise();
        man.getManBody().selectArmature(ManBody.BIKE_ARMATURE);
        return man;
    }
}
