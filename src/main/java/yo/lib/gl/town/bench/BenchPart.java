/*
 * Holds a bench's seats and decides who may sit on them. reserveSeat picks a random vacant seat
 * and binds the man to it, enter runs a seated ManBenchScript for that seat's man, and exit hands
 * a man who gets up to the exit handler or sends him away. Seat positions come from spreading
 * screenXRange evenly over the seat indices.
 */
package yo.lib.gl.town.bench;

import java.util.ArrayList;
import java.util.List;

import app.core.Range;

import yo.lib.gl.stage.landscape.parts.StaticObjectPart;
import yo.lib.gl.town.man.Man;
import yo.lib.model.weather.model.MomentWeather;

/**
 * A bench for people to sit on, at depth z; its seats are spread over screenXRange and a seated man
 * is shown at seatScreenY. Unless goodWeatherOnly is off, nobody sits down in rain, snow or cold.
 * When a man has sat long enough, the exit handler, when set, takes him away.
 */
public class BenchPart extends StaticObjectPart {
    public interface ExitHandler {
        void onExit(BenchSeat seat, Man man);
    }

    public float z = Float.NaN;
    public float seatScreenY = Float.NaN;
    public Range screenXRange = new Range(0f, 0f);
    public boolean goodWeatherOnly = true;
    /**
     * Highest chance that a seat is taken when the street is filled at start.
     */
    public float seatSaturateMaxChance = 0.3f;
    public ExitHandler exitHandler;
    public final List<BenchSeat> seats = new ArrayList<>();

    public BenchPart(String path, float distance, int seatCount) {
        super(path, distance);
        for (int i = 0; i < seatCount; i++) seats.add(new BenchSeat(this, i));
    }

    public float getSeatX(int index) {
        int n = seats.size();
        // With one seat or none the seat sits at the middle of the range; the formula below would
        // divide by zero.
        if (n <= 1) return (screenXRange.getStart() + screenXRange.getEnd()) / 2;
        // Linear spread with seat 0 at the start and seat n-1 at the end, e.g. a range of 100..300
        // with 3 seats gives 100, 200 and 300.
        return screenXRange.getStart() + (screenXRange.getEnd() - screenXRange.getStart()) * index / (n - 1);
    }

    /**
     * Whether people sit down now: always, or in dry, mild weather.
     */
    public boolean isGoodCondition() {
        if (!goodWeatherOnly) return true;
        MomentWeather weather = stageModel.getWeather();
        if (weather.sky.precipitation.have()) return false;
        float t = weather.temperature.getValue();
        // A missing temperature (NaN) does not stop people sitting; otherwise only a value above 5
        // counts, so exactly 5 is too cold.
        return Float.isNaN(t) || t > 5;
    }

    public boolean haveVacantSeat() {
        for (BenchSeat seat : seats) {
            if (seat.isVacant()) return true;
        }
        return false;
    }

    /**
     * Takes a random free seat for the man, or returns null when all are taken.
     */
    public BenchSeat reserveSeat(Man man) {
        // Vacant seats are gathered first so the random pick is uniform over the free seats only.
        ArrayList<BenchSeat> vacant = new ArrayList<>();
        for (BenchSeat seat : seats) {
            if (seat.isVacant()) vacant.add(seat);
        }
        if (vacant.isEmpty()) return null;
        BenchSeat seat = vacant.get((int) (Math.random() * vacant.size()));
        // Setting man makes the seat non-vacant at once, so no later call can reserve it; occupied
        // stays false until the sitting script starts.
        seat.man = man;
        return seat;
    }

    /**
     * The man of the reserved seat sits down on it at once.
     */
    public void enter(BenchSeat seat) {
        ManBenchScript script = new ManBenchScript(this, seat);
        script.startSitting = true;
        // Precondition: seat.man must already be set, because the script is built for that man and
        // run by him.
        seat.man.runScript(script);
    }

    /**
     * The man gets up: the exit handler takes him, or else he goes away along the street.
     */
    void exit(BenchSeat seat, Man man) {
        if (exitHandler != null) {
            exitHandler.onExit(seat, man);
            return;
        }
        man.getStreetLife().getMenController().sendAway(man);
    }
}
