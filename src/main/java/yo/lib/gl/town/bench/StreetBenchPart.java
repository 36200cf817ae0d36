/*
 * Lets passers-by use a bench. randomizeEntranceLocation reserves a seat and returns the spot in
 * front of it as the end of a man's route. After the bench is attached, saturate seats some newly
 * spawned men right away. Both do nothing when the weather keeps people from sitting.
 */
package yo.lib.gl.town.bench;

import yo.lib.gl.town.man.ClassicManFactory;
import yo.lib.gl.town.man.Man;
import yo.lib.gl.town.street.MenController;
import yo.lib.gl.town.street.Road;
import yo.lib.gl.town.street.StreetLife;
import yo.lib.gl.town.street.StreetLocation;

/**
 * A bench by a street, where passers-by sit down now and then. When the street comes to life, some
 * seats are taken already: each with the chance seatSaturateMaxChance times the hour's density of
 * people.
 */
public class StreetBenchPart extends BenchPart {
    public final StreetLife streetLife;
    public final Road road;

    public StreetBenchPart(StreetLife streetLife, Road road, String path, float distance, int seatCount) {
        super(path, distance, seatCount);
        this.streetLife = streetLife;
        this.road = road;
    }

    /**
     * A location at a free seat, reserved for the man, or null when he cannot sit here now.
     */
    public StreetLocation randomizeEntranceLocation(Man man) {
        if (!isGoodCondition()) return null;
        BenchSeat seat = reserveSeat(man);
        if (seat == null) return null;
        BenchLocation location = new BenchLocation(this, seat);
        location.road = road;
        return location;
    }

    @Override
    protected void doAfterAttach() {
        super.doAfterAttach();
        saturate();
    }

    private void saturate() {
        // Filling is skipped when spawning is off, when the weather keeps people away, or when no
        // armature factories are there to build men.
        if (!StreetLife.SPAWN || !isGoodCondition() || streetLife.getArmatureFactoryCollection() == null) return;
        MenController controller = streetLife.getMenController();
        if (controller == null) return;
        // E.g. a maximum chance of 0.3 and a current density of 0.5 give each vacant seat a 0.15
        // chance.
        float chance = seatSaturateMaxChance * controller.densityController.findCurrentDensity();
        for (BenchSeat seat : seats) {
            if (!seat.isVacant() || Math.random() >= chance) continue;
            Man man = controller.randomise(ClassicManFactory.FOR_SIT);
            streetLife.addActor(man);
            // The seat is bound here directly rather than through reserveSeat, because each seat
            // is tried in turn; enter then runs the seated script for this man.
            seat.man = man;
            enter(seat);
        }
    }
}
