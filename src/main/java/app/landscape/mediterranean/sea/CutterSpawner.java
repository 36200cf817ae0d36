/*
 * Fills the sea with cutters while it is warm. On attach it launches two cutters already midway
 * along their routes, then a one-shot timer spawns another cutter after each random delay of 5 to
 * 30 seconds and reschedules. Spawning stops while paused or when the temperature is not above
 * zero, and a "w" special event spawns a cutter on demand.
 */
package app.landscape.mediterranean.sea;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.time.Timer;
import rs.lib.util.CoreUtils;
import rs.lib.util.RandomUtils;
import yo.lib.gl.stage.landscape.LandscapePart;

public class CutterSpawner extends LandscapePart {
    private Timer spawnTimer = new Timer(1000, 1);
    private Listener<Event> spawnListener = (Listener<Event>) event -> {
        // The timer must only fire while attached, because spawning needs the stage model and the
        // sea parent.
        if (!isAttached) {
            throw new RuntimeException("not attached");
        }
        CutterPart cutter = spawnRandomCutter();
        if (cutter != null) {
            cutter.launch();
        }
        updateNextSpawn();
    };

    public SeaLandscapePart getSeaLandscape() {
        // The parent must be a SeaLandscapePart; cutters read their channels and sea model through
        // it.
        return (SeaLandscapePart)parent;
    }

    private CutterPart spawnRandomCutter() {
        return createCutter(-1);
    }

    private int randomRouteIndex() {
        float v = (float)Math.random();
        // Route 2 gets 20% of cutters (v below 0.2), route 1 gets 10% (0.2 to 0.3), and route 0
        // gets the remaining 70%.
        if (v < 0.2) return 2;
        else if (v < 0.3) return 1;
        else return 0;
    }

    private void saturate () {
        float temperature = stageModel.getWeather().temperature.getValue();
        // An unknown temperature (NaN) or frost leaves the sea empty at attach.
        if (Float.isNaN(temperature)) return;
        if (temperature < 0) return;
        for (int i = 0; i < 2; i++) {
            CutterPart cutter = createCutter(-1);
            if (cutter == null) continue;
            // Random X places each cutter somewhere along its route instead of at an edge.
            cutter.launch(true);
        }
    }

    private void updateNextSpawn() {
        spawnTimer.stop();

        float temperature = stageModel.getWeather().temperature.getValue();
        // NaN temperature fails the > 0 test, so the timer stays stopped; at exactly 0 saturate
        // still adds cutters but none are scheduled.
        boolean fuse = isPlay() && temperature > 0;
        if (!fuse) return;

        // For example, a lerp value of 12.5 gives a 12500 ms delay.
        long delay = (long)(RandomUtils.randomLerp(5, 30) * 1000);
        spawnTimer.setDelay(delay);

        spawnTimer.reset();
        if (isPlay()) spawnTimer.start();
    }

    protected void doAttach() {
        saturate();
        updateNextSpawn();

        spawnTimer.getTickEvent().add(spawnListener);
    }

    protected void doDetach() {
        // Removes every cutter part.
        removeAll();
        spawnTimer.getTickEvent().remove(spawnListener);
        spawnTimer.stop();
    }

    protected void doPlay(boolean isPlay) {
        spawnTimer.setRunning(isPlay);
        // Resuming picks a fresh random delay, and pausing leaves the timer stopped.
        updateNextSpawn();
    }

    protected boolean doSpecialEvent(String value) {
        if (CoreUtils.areEqual(value, "w")) {
            CutterPart cutter = createCutter(-1);
            if (cutter != null) {
                cutter.launch();
            }
            // Returning true reports the "w" event as handled, even if no cutter could be built.
            return true;
        }
        return false;
    }

    void disposeCutter (CutterPart part) {
        part.dispose();
    }

    private CutterPart createCutter (int index) {
        if (index == -1) index = randomRouteIndex();
        CutterPart part = new CutterPart(index);
        // Adding attaches the part, which tries to build the boat sprite.
        add(part);
        if (part.dob == null) {
            // no sprite was built for the cutter
            remove(part);
            return null;
        }
        return part;
    }
}
