/*
 * Loads the town landscape through NativeLandscapesTest, sets the model's moment to local noon and
 * starts play. It then pumps the stage until at least one Man and one Car in the street life have
 * changed their x position. The firstX map records each actor's x the first time moved() sees it,
 * so any movement is measured against that first sighting.
 */
package yo.lib.gl.stage.landscape;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.main.landscape.catalog.town.TownLandscape;
import rs.lib.gl.actor.Actor;
import rs.lib.time.Moment;
import yo.lib.gl.town.car.Car;
import yo.lib.gl.town.man.Man;
import yo.lib.gl.town.street.StreetLife;

/**
 * The town, loaded by its id as the app loads it, at noon: as time goes by its street life sends
 * people and cars along the street.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TownStreetLifeTest {
    private final NativeLandscapesTest stage = new NativeLandscapesTest("town");
    /**
     * Filled lazily by moved() and kept for the whole test, so an actor first seen at x = 100
     * counts as moved once its x is anything but 100.
     */
    private final Map<Actor, Float> firstX = new HashMap<>();

    @Before
    public void setUp() throws Exception {
        stage.setUp();
    }

    @After
    public void tearDown() {
        stage.tearDown();
    }

    /** Whether an actor of the type on the street has moved since it was first seen. */
    private boolean moved(StreetLife life, Class<?> type) {
        for (Actor actor : life.getActors()) {
            // On first sight computeIfAbsent stores the current x and returns it, so the
            // comparison is false; only a later call can find a difference for that actor.
            if (type.isInstance(actor) && firstX.computeIfAbsent(actor, Actor::getX) != actor.getX()) return true;
        }
        return false;
    }

    @Test
    public void sendsPeopleAndCarsAlongTheStreet() {
        Moment moment = stage.yoStage.getModel().momentModel.moment;
        // The hour is set and applied before the landscape is selected, so the street life is
        // looked up with the noon moment already in the model.
        moment.setLocalRealHour(12);
        moment.apply();
        StreetLife life = ((TownLandscape) stage.select()).streetLife;
        // Play starts only after selection; pumpUntil then runs the stage until both checks pass,
        // and both share firstX.
        stage.yoStage.getModel().setPlay(true);
        stage.pumpUntil(() -> moved(life, Man.class) && moved(life, Car.class));
    }
}
