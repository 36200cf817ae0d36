package yo.lib.gl.town.bench;

import yo.lib.gl.town.man.Man;

/**
 * A seat of a bench: the man who took it (reserved or sitting) and whether he sits on it.
 */
public class BenchSeat {
    public final BenchPart bench;
    public final int index;
    public Man man;
    public boolean occupied = false;

    public BenchSeat(BenchPart bench, int index) {
        this.bench = bench;
        this.index = index;
    }

    /**
     * Screen x of the seat: the seats are spread evenly over the bench's screen x range.
     */
    public float getX() {
        return bench.getSeatX(index);
    }

    public boolean isVacant() {
        return man == null;
    }

    public void release() {
        man = null;
        occupied = false;
    }
}
