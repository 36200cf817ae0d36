/*
 * Wraps a door script so the man passes through a door in either direction. It finishes, or is
 * cancelled, as the door script does.
 */
package yo.lib.gl.town.street;

import app.core.script.Script;

import yo.lib.gl.town.man.DoorScript;
import yo.lib.gl.town.man.Man;

/**
 * Takes a man through a street door: in (direction 3) from where he stands, or out (direction 4),
 * in which case he is first put behind the door. The door script may be set up before the start.
 */
public class StreetDoorScript extends Script {
    public final DoorScript doorScript;
    /**
     * -1 means the man's own direction is used at start.
     */
    public int direction = -1;
    private final DoorLocation myLocation;
    private final Man myMan;

    private final Callback onDoorFinish = new Callback() {
        @Override
        public void onEvent(Script script) {
            // A door script that ends after this script has stopped is ignored, so this script is
            // not ended twice.
            if (!isRunning()) return;
            if (script.isCancelled()) cancel();
            else finish();
        }
    };

    public StreetDoorScript(DoorLocation location, Man man) {
        myLocation = location;
        myMan = man;
        doorScript = new DoorScript(man, location);
    }

    @Override
    protected void doStart() {
        int direction = this.direction != -1 ? this.direction : myMan.getDirection();
        doorScript.direction = direction;
        if (direction == 4) {
            // For an exit, the door spawns the man before the door script runs.
            myLocation.door.spawnMan(myMan);
        }
        runSubScript(doorScript, onDoorFinish);
    }

    public Man getMan() {
        return myMan;
    }
}
