/*
 * Spawns and removes ghost actors on Halloween. start hooks the ticker and, on a qualifying day,
 * spawns at about half of the points at once. It then arms a timer of 5 to 25 seconds. Each tick
 * counts the timer down. When it runs out, tick rearms it and spawns one ghost at a random point,
 * keeping no more ghosts than points. A finished ghost is removed and disposed through its
 * listener. dispose unhooks the ticker and removes every ghost that is left.
 */
package yo.lib.gl.town.street;

import java.util.ArrayList;

import rs.lib.gl.actor.ActorEvent;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.time.Ticker;

import yo.lib.gl.effects.halloween.Ghost;
import yo.lib.gl.stage.landscape.LandscapePoint;
import yo.lib.gl.stage.model.YoStageModel;

/**
 * On Halloween ghosts rise now and then at the given points of the street (vector units), float a
 * while and fade away.
 */
public class GhostsController {
    /**
     * Points are in vector units; spawn scales them by the street's vector scale.
     */
    public LandscapePoint[] vectorPoints = new LandscapePoint[0];
    private final StreetLife myHost;
    private final ArrayList<Ghost> myGhosts = new ArrayList<>();
    private Ticker myTicker;
    /**
     * -1 means not started, so tick does nothing until start sets a first delay.
     */
    private float mySpawnTimer = -1;

    private final Listener<Event> onTick = new Listener<Event>() {
        @Override
        public void onEvent(Event event) {
            tick(myTicker.frameDelta);
        }
    };

    private final Listener<ActorEvent> onGhostFinish = new Listener<ActorEvent>() {
        @Override
        public void onEvent(ActorEvent event) {
            Ghost ghost = (Ghost) event.actor;
            // The ghost leaves the list before it is disposed, which frees a slot under the cap in
            // tick.
            myGhosts.remove(ghost);
            myHost.removeActor(ghost);
            ghost.dispose();
        }
    };

    public GhostsController(StreetLife streetLife) {
        myHost = streetLife;
    }

    private boolean isHalloween() {
        YoStageModel stageModel = myHost.stageModel;
        return stageModel.haveFun() && stageModel.getDay().isNotableDate(1);
    }

    public void start() {
        myTicker = myHost.stageModel.ticker;
        myTicker.onTick.add(onTick);
        if (isHalloween()) {
            int n = vectorPoints.length;
            for (int i = 0; i < n; i++) {
                // Each point gets a ghost with even chance, so 4 points give 2 ghosts on average.
                if (Math.random() < 0.5) spawn(vectorPoints[i]);
            }
        }
        schedule();
    }

    public void dispose() {
        if (myTicker != null) myTicker.onTick.remove(onTick);
        myTicker = null;
        for (Ghost ghost : new ArrayList<>(myGhosts)) {
            myHost.removeActor(ghost);
            ghost.dispose();
        }
        myGhosts.clear();
    }

    private void schedule() {
        // The delay is in milliseconds, from 5000 up to just under 25000.
        mySpawnTimer = (float) (5000 + 20000 * Math.random());
    }

    private void tick(long deltaMs) {
        if (mySpawnTimer == -1) return;
        mySpawnTimer -= deltaMs;
        if (mySpawnTimer > 0) return;
        // The timer is rearmed before the checks, so on a day without ghosts it keeps running and
        // checks again at the next expiry.
        schedule();
        // The cap counts ghosts against points, not per point, so two ghosts may share one point.
        if (vectorPoints.length == 0 || !isHalloween() || myGhosts.size() >= vectorPoints.length) return;
        spawn(vectorPoints[(int) (Math.random() * vectorPoints.length)]);
    }

    private void spawn(LandscapePoint point) {
        DisplayObject symbol = myHost.getActorsSpriteTree().buildDobForKey("Ghost");
        // Without ghost art in the sprite tree, no ghost is made and the timer carries on.
        if (symbol == null) return;
        float s = myHost.getVectorScale();
        Ghost ghost = new Ghost(myHost.getView(), symbol, "ghost");
        ghost.identityVolumeZ = myHost.identityVolumeZ;
        ghost.setWorldX(point.x * s);
        // A NaN height puts the ghost at world y 0; otherwise the height is negated and scaled.
        ghost.setWorldY(Float.isNaN(point.y) ? 0 : -point.y * s);
        ghost.setWorldZ(point.z * s);
        // Ghosts are drawn at half the vector scale.
        ghost.setScale(s * 0.5f);
        ghost.onFinish.add(onGhostFinish);
        myGhosts.add(ghost);
        myHost.addActor(ghost);
        ghost.start();
    }
}
