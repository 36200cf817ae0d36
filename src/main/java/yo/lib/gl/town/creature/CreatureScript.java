/*
 * Base of the scripts that drive a creature. Cancellation is recorded in myIsCancelled, which
 * subclasses check in doFinish, and taps are forwarded to doTap only while the script runs.
 */
package yo.lib.gl.town.creature;

import app.core.script.Script;

/**
 * Script that drives one creature. A tap on the creature reaches the running script through tap().
 */
public class CreatureScript extends Script {
    protected Creature myCreature;
    protected boolean myIsCancelled = false;

    public CreatureScript(Creature creature) {
        myCreature = creature;
    }

    @Override
    public void start() {
        // Cleared first, so a script restarted after a cancel is not still seen as cancelled.
        myIsCancelled = false;
        super.start();
    }

    @Override
    protected void doCancel() {
        myIsCancelled = true;
    }

    public final void tap() {
        if (!isRunning()) return;
        doTap();
    }

    protected void doTap() {
    }

    public Creature getCreature() {
        return myCreature;
    }
}
