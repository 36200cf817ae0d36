/*
 * Drives the town landscape through the NativeLandscapesTest harness. One test sets noon, selects
 * the landscape, turns play on and pumps until at least one Man and one Car on the street life
 * have changed x. The other finds a house part whose house has a door, hides and shows that part,
 * then sends a press and release straight to the door's motion signal and expects the door open.
 * firstX holds each actor's x from the first time it is checked, so movement is measured across
 * pump rounds.
 */
package yo.lib.gl.stage.landscape;

import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;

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
import app.render.RsMotionEvent;
import rs.lib.gl.actor.Actor;
import rs.lib.time.Moment;
import yo.lib.gl.town.car.Car;
import yo.lib.gl.town.house.Door;
import yo.lib.gl.town.house.Room;
import yo.lib.gl.town.house.RoomChild;
import yo.lib.gl.town.house.SimpleHousePart;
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
     * Filled by moved(); an actor's entry is its x the first time it was checked.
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
            // computeIfAbsent stores the current x on the first visit, so that visit compares
            // equal; the Float unboxes, so values are compared: 120 stored and 121.5 later gives
            // true.
            if (type.isInstance(actor) && firstX.computeIfAbsent(actor, Actor::getX) != actor.getX()) return true;
        }
        return false;
    }

    @Test
    public void sendsPeopleAndCarsAlongTheStreet() {
        Moment moment = stage.yoStage.getModel().momentModel.moment;
        moment.setLocalRealHour(12);
        moment.apply();
        // The cast requires the selected landscape to be a TownLandscape; the moment is applied
        // before selection.
        StreetLife life = ((TownLandscape) stage.select()).streetLife;
        stage.yoStage.getModel().setPlay(true);
        // Both kinds must have moved; the wait fails after 15 seconds.
        stage.pumpUntil(() -> moved(life, Man.class) && moved(life, Car.class));
    }

    /** A house part of the town with a door, found in the part tree. */
    private static SimpleHousePart houseWithDoor(LandscapePart part) {
        // The part itself is checked before its children, depth-first, so the first house part
        // with a door in tree order wins.
        if (part instanceof SimpleHousePart && door((SimpleHousePart) part) != null) return (SimpleHousePart) part;
        for (LandscapePart child : part.myChildren) {
            SimpleHousePart house = houseWithDoor(child);
            if (house != null) return house;
        }
        return null;
    }

    private static Door door(SimpleHousePart part) {
        // Rooms and their children are searched in order; the first Door found is returned.
        for (Room room : part.getHouse().getRooms()) {
            for (RoomChild child : room.getChildren()) {
                if (child instanceof Door) return (Door) child;
            }
        }
        return null;
    }

    @Test
    public void aHouseShownAgainOpensItsDoorOnTap() {
        // The search starts at the view's land part.
        SimpleHousePart house = houseWithDoor(stage.select().getView().land);
        Door door = door(house);
        // Hiding then showing puts the house through a re-show before the tap; the pump lets the
        // stage catch up.
        house.setVisible(false);
        house.setVisible(true);
        stage.pump();
        // the user taps the door
        long t = SystemClock.uptimeMillis();
        // The press and release go straight to the door's current clip, skipping stage hit
        // testing; both events share the down time t, and the release comes 10 ms later.
        door.getCurrentMc().getOnMotion().dispatch(new RsMotionEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0), t));
        door.getCurrentMc().getOnMotion().dispatch(new RsMotionEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 0, 0, 0), t + 10));
        assertTrue(door.isOpened());
    }
}
