/*
 * A creature script bound to one man. It keeps him typed as a Man so subclasses can reach his
 * body. It starts his walk animation, and it passes play and pause on to his body unless he is
 * disposed.
 */
package yo.lib.gl.town.man;

import yo.lib.gl.town.creature.CreatureScript;

/**
 * Script that drives one man.
 */
public class ManScript extends CreatureScript {
    protected Man myMan;

    public ManScript(Man man) {
        super(man);
        myMan = man;
    }

    public Man getMan() {
        return myMan;
    }

    /**
     * Starts the walk animation of the current armature, playing while the script plays.
     */
    protected void startWalkAnimation() {
        ManBody body = myMan.getManBody();
        body.setAnimationName("walk");
        body.startAnimation();
        // This runs after startAnimation, so a script that is paused at start leaves the walk
        // stopped.
        body.setPlay(myIsPlay);
    }

    @Override
    protected void doPlay(boolean play) {
        if (myMan.isDisposed()) return;
        myMan.getBody().setPlay(play);
    }
}
