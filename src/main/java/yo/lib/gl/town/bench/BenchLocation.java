/*
 * Marks the street spot in front of one bench seat; a man arriving there runs a ManBenchScript
 * that seats him.
 */
package yo.lib.gl.town.bench;

import app.core.script.Script;

import yo.lib.gl.town.man.Man;
import yo.lib.gl.town.street.StreetLocation;

/**
 * The place in front of a seat of a bench; a man whose route ends here sits down.
 */
public class BenchLocation extends StreetLocation {
    public final BenchSeat seat;

    public BenchLocation(BenchPart bench, BenchSeat seat) {
        this.seat = seat;
        BenchPart b = bench != null ? bench : seat.bench;
        x = seat.getX();
        z = b.z;
        direction = 4;
    }

    @Override
    public Script createEnterScript(Man man) {
        return new ManBenchScript(seat.bench, seat);
    }

    @Override
    public void release() {
        // A seat whose man already sits on it stays his; only a reservation that nobody has sat on
        // yet is dropped.
        if (!seat.occupied) seat.release();
    }
}
