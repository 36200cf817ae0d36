/*
 * Seats the man at his bench seat, counts down a random sitting time, then stands him up and hands
 * him to the bench's exit logic. The seat is marked occupied on start and cleared on standing. At
 * finish the seat is released only if it still belongs to this man or to nobody.
 */
package yo.lib.gl.town.bench;

import yo.lib.gl.town.man.Man;
import yo.lib.gl.town.man.ManBody;
import yo.lib.gl.town.man.ManScript;

/**
 * A man sits on his seat of a bench, facing the viewer, for 20 to 90 seconds, then gets up and
 * leaves. With startSitting he is already seated when the script starts; otherwise he has just
 * walked up to the seat. A tap makes him get up at once.
 */
public class ManBenchScript extends ManScript {
    public boolean startSitting = false;
    private final BenchPart myBench;
    private final BenchSeat mySeat;
    private long mySitTimer = 0;

    public ManBenchScript(BenchPart bench, BenchSeat seat) {
        super(seat.man);
        myBench = bench;
        mySeat = seat;
    }

    @Override
    protected void doStart() {
        Man man = myMan;
        if (!man.getStreetLife().isChild(man)) man.getStreetLife().addActor(man);
        mySeat.occupied = true;
        man.vx = 0;
        man.vz = 0;
        man.setDirection(4);
        man.setWorldZ(myBench.z - 0.5f);
        man.setScreenX(mySeat.getX());
        if (!Float.isNaN(myBench.seatScreenY)) man.setScreenY(myBench.seatScreenY);
        ManBody body = man.getManBody();
        body.stopAnimation();
        body.randomiseSitPosture(true);
        // Men seated through startSitting get 5 to 65 seconds; men who walked up to the seat get
        // 20 to 90 seconds.
        mySitTimer = (long) ((startSitting ? 5000 + 60000 * Math.random() : 20000 + 70000 * Math.random()));
    }

    @Override
    protected void doTick(long deltaMs) {
        mySitTimer -= deltaMs;
        if (mySitTimer > 0) return;
        standUp();
    }

    @Override
    protected void doTap() {
        standUp();
    }

    private void standUp() {
        // Guards against standing up twice, e.g. a tap that comes after the timer has already
        // fired.
        if (!isRunning()) return;
        myMan.getManBody().selectArmature("Front");
        myMan.setWorldZ(myBench.z);
        mySeat.occupied = false;
        myBench.exit(mySeat, myMan);
        // The bench's exit may already have ended this script, so finish is called only while it
        // still runs.
        if (isRunning()) finish();
    }

    @Override
    protected void doFinish() {
        if (mySeat.man == myMan || mySeat.man == null) mySeat.release();
    }
}
