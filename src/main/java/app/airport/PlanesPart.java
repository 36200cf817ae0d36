/*
 * Drives the airport's plane traffic. Planes are built into a take-off layer or a taxi layer, each
 * with a movement script. One timer randomly starts either a runway take-off or a fly-over. When
 * that plane's script finishes, its callback disposes the plane and schedules the next timer, so
 * these planes come one at a time. A second timer starts taxiing planes and reschedules itself on
 * every tick. Nothing spawns until the preload task has loaded the plane sprite tree, and the
 * timers are started on attach or play and stopped on detach or pause.
 */
package app.airport;

import app.core.DebugLog;
import app.audio.SoundManager;
import app.render.FrameRenderer;
import app.core.script.Script;

import rs.lib.gl.actor.Actor;
import rs.lib.gl.actor.ActorSlideTask;
import rs.lib.gl.sprite.SpriteTree;
import rs.lib.gl.sprite.SpriteTreeDiskLoadTask;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.task.Task2;
import rs.lib.mp.time.Timer;
import rs.lib.util.CoreUtils;
import rs.lib.util.RandomUtils;

import yo.lib.gl.stage.landscape.LandPart;
import yo.lib.gl.stage.landscape.LandscapePart;

public class PlanesPart extends LandscapePart {

    /**
     * Static, so plane names stay unique across every PlanesPart instance.
     */
    private static long planeCounter;
    public static final String[] planeNames ={
            "Aerobus1",
            "Aerobus2",
            "Aerobus3",
            "Boing1"
    };

    /**
     * When true, neither timer is restarted, so automatic traffic stops after the pending timers.
     */
    public static boolean suspended = false;
    private SoundManager soundController;
    private SpriteTree spriteTree;
    private Listener<Event> planeTimerListener = e -> onPlaneTimer();
    private Runnable takeOffPlane = new Runnable() {
        @Override
        public void run() {
            PlanePart plane = addRandomPlane(takeOffPart);
            // No display object could be built, so the take-off cycle is restarted here instead of
            // through a finish callback.
            if (plane == null) {
                scheduleTakeOffTimer();
                return;
            }
            placeTakeOffPlane(plane);
        }
    };

    private Script.Callback onJetFinished = (Script script) -> {
        PlaneChildPart jet = (PlaneChildPart) script;
        jet.getPlane().dispose();
        scheduleTakeOffTimer();
    };
    private Runnable flyOverPlane = new Runnable() {
        @Override
        public void run() {
            PlanePart plane = addRandomPlane(takeOffPart);
            if (plane == null) {
                scheduleTakeOffTimer();
                return;
            }
            Actor dob = plane.getDob();

            boolean isFlipped = isWindBlowingRight();
            dob.setScaleX(-1);
            dob.setWorldX(-dob.getWidth()/2);
            // Altitude h is random in 50..120. At scale 1 with h = 80, world Y is 18 - 80 = -62.
            double h = 50 + Math.random() * 70;
            double h2 = 18 - h * getVectorScale();
            dob.setWorldY((float) h2);

            dob.setFlipX(isFlipped);
            // change dob vx for fly over speed
            float flyOverSpeed = 250 * 2f;
            if (plane.isBoing()) {
                flyOverSpeed = 250 * 1.5f;
            }
            dob.vx = flyOverSpeed * 0.7f * getVectorScale(); // px per second
            float flyOverVy = 56; // px per second
            dob.vy = flyOverVy * getVectorScale();
            // When the wind blows right, the plane enters at the right edge moving left.
            if (isFlipped) {
                dob.setWorldX(getView().land.getWidth() + dob.getWidth() / 2);
                dob.vx = -dob.vx;
            }

            CutterSpawner flyTask = new CutterSpawner(plane);
            flyTask.getTimer().setDelay(10);
            float ground = 0;
            // The left limit reaches 200 × scale further out than the right one.
            flyTask.minWorldX = -dob.getWidth() / 2 - 200 * getVectorScale();
            flyTask.maxWorldX = getView().land.getWidth() + dob.getWidth() / 2;
            float platformScale = getVectorScale();
            flyTask.groundY = ground + 18 * platformScale;
            flyTask.onFinishCallback = onFlyOverFinished;
            plane.startMovement(flyTask);
        }
    };

    private Script.Callback onFlyOverFinished = (Script script) -> {
        PlaneChildPart flyOverTask = (PlaneChildPart) script;
        PlanePart plane = flyOverTask.getPlane();
        plane.dispose();
        scheduleTakeOffTimer();
    };

    private Listener<Event> flyOverTimerListener = new Listener<Event>() {
        @Override
        public void onEvent(Event e) {
            // This timer starts taxiing planes, not fly-overs. It reschedules itself whether or
            // not the sprites are ready.
            runIfReady(taxiPlane);
            scheduleFlyOverTimer();
        }
    };

    private Runnable taxiPlane = new Runnable() {
        @Override
        public void run() {
            PlanePart plane = addRandomPlane(taxiPart);
            if (plane == null) return;
            Actor dob = plane.getDob();
            // Taxiing planes are drawn at two thirds size. The direction is a coin flip,
            // independent of the wind.
            dob.setScaleX(-2 / 3f);
            dob.setScaleY(2 / 3f);
            boolean isFlipped = Math.random() < 0.5f;
            float pad = 100 * getVectorScale();
            ActorSlideTask navigator = new ActorSlideTask(dob);
            navigator.startX = -dob.getWidth() / 2 - pad;
            LandPart land = getView().land;
            navigator.endX = land.getWidth() + dob.getWidth() / 2 + pad;
            navigator.panWidth = land.getWidth();
            // The pad is used as both the off-screen margin and the sound fade distance.
            navigator.fadeRange = pad;
            dob.setWorldX(navigator.startX);
            float speed = 80 * getVectorScale(); // px per second
            dob.vx = speed;
            if (isFlipped) {
                dob.setWorldX(navigator.endX);
                dob.vx = -speed;
            }
            dob.setWorldY(5 * getVectorScale());

            dob.setFlipX(isFlipped);

            navigator.onFinishCallback = onTaxiFinished;
            plane.startMovement(navigator);
        }
    };
    /**
     * The plane is found through the actor's data field. No timer is rescheduled here, because the
     * fly-over timer already rescheduled itself.
     */
    private Script.Callback onTaxiFinished = (Script script) -> {
        ActorSlideTask navigator = (ActorSlideTask) script;
        PlanePart plane = (PlanePart)navigator.getActor().data;
        plane.dispose();
    };

    /**
     * Counts take-off/fly-over timer ticks. More than five switches both timers to a 20–60 s
     * delay.
     */
    private int planeCount = 0;
    /**
     * Makes the first take-off timer after attach fire after 1 s.
     */
    private boolean firstLaunch = true;
    private Timer planeTimer = new Timer(1000, 1);

    private Timer flyOverTimer = new Timer(1000, 1);

    private LandscapePart taxiPart = new LandscapePart("taxi_mc");
    private LandscapePart takeOffPart;

    public PlanesPart(String name, String groundMc) {
        super(name, groundMc);

        add(taxiPart);

        takeOffPart = new LandscapePart("take_off");
        add(takeOffPart);
    }

    @Override
    protected void doStart() {

    }

    @Override
    protected void doAttach() {
        // Reset on every attach, so a re-attached part starts again with a quick first plane.
        firstLaunch = true;
        planeCount = 0;
        if (isPlay()) {
            scheduleTakeOffTimer();
            scheduleFlyOverTimer();
        }
        planeTimer.getTickEvent().add(planeTimerListener);
        flyOverTimer.getTickEvent().add(flyOverTimerListener);
    }

    @Override
    protected Task2 doCreatePreloadTask() {
        String assetsTextureDir = myLandscape.getAssetsTextureDir();
        String assetsTextureDir2 = assetsTextureDir + "/planes";
        FrameRenderer r = getYostage().getRenderer();
        SpriteTreeDiskLoadTask loadTask = new SpriteTreeDiskLoadTask(r, assetsTextureDir2);
        // Until this runs, spriteTree stays null and runIfReady ignores every spawn request.
        loadTask.onFinishCallback = tsk -> {
            spriteTree = loadTask.getSpriteTree();
        };
        return loadTask;
    }

    @Override
    protected void doDetach() {
        planeTimer.getTickEvent().remove(planeTimerListener);
        flyOverTimer.getTickEvent().remove(flyOverTimerListener);
        planeTimer.stop();
        flyOverTimer.stop();
    }

    @Override
    protected void doDispose() {
        if (soundController != null) {
            soundController.release();
        }
        if (spriteTree != null) {
            spriteTree.dispose();
            spriteTree = null;
        }
    }

    @Override
    protected void doInit() {
        if (getSoundManager() != null) {
            soundController = new SoundManager(getSoundManager());
        }
    }

    @Override
    protected void doPlay(boolean play) {
        if (soundController != null) {
            soundController.setEnabled(play);
        }
        // Pausing stops both timers. Resuming draws fresh random delays rather than continuing the
        // old ones.
        if (!play) {
            planeTimer.stop();
            flyOverTimer.stop();
            return;
        }
        scheduleTakeOffTimer();
        scheduleFlyOverTimer();
    }

    @Override
    protected boolean doSpecialEvent(String name) {
        // The keys q, w and e start a take-off, a fly-over or a taxi on demand, still only once
        // the sprites are loaded.
        if (CoreUtils.areEqual(name, "q")) {
            runIfReady(takeOffPlane);
            return true;
        }
        if (CoreUtils.areEqual(name, "w")) {
            runIfReady(flyOverPlane);
            return true;
        }
        if (CoreUtils.areEqual(name, "e")) {
            runIfReady(taxiPlane);
            return true;
        }
        return false;
    }

    public SpriteTree getSpriteTree() {
        return spriteTree;
    }

    private void scheduleTakeOffTimer() {
        if (suspended) {
            return;
        }
        // Web and test builds get no automatic take-offs or fly-overs.
        if (DebugLog.isWebBuild || DebugLog.isTestBuild) {
            return;
        }
        // Delay is 5–20 s, or 20–60 s once planeCount exceeds 5. The very first call overrides
        // both with 1 s.
        long d = (long) RandomUtils.randomLerp(5000, 20 * 1000);
        if (planeCount > 5) {
            d = (long) RandomUtils.randomLerp(20 * 1000, 60 * 1000);
        }
        if (firstLaunch) {
            firstLaunch = false;
            d = 1 * 1000;
        }
        planeTimer.setDelay(d);
        planeTimer.start();
    }

    private void scheduleFlyOverTimer() {
        if (suspended) {
            return;
        }
        // Only web builds skip this timer, so test builds still get taxiing planes.
        if (DebugLog.isWebBuild) {
            return;
        }

        long d = (long) RandomUtils.randomLerp(30 * 1000, 120 * 1000);

        if (planeCount > 5) {
            d = (long) RandomUtils.randomLerp(20 * 1000, 60 * 1000);
        }
        flyOverTimer.setDelay(d);
        flyOverTimer.start();
    }

    private void onPlaneTimer() {
        // The tick is counted even when sprites are not loaded yet. In that case the timer is just
        // restarted to try again.
        planeCount++;
        if (spriteTree == null) {
            scheduleTakeOffTimer();
            return;
        }
        // Even odds between a take-off and a fly-over.
        if (Math.random() < 0.5f) {
            runIfReady(takeOffPlane);
        } else {
            runIfReady(flyOverPlane);
        }
    }

    private boolean isWindBlowingRight() {
        // A positive 2D wind speed is treated as wind blowing right.
        return stageModel.getWindSpeed2d() > 0;
    }

    public LandscapePart getTakeOffPart() {
        return takeOffPart;
    }

    public SoundManager getSoundController() {
        return soundController;
    }

    private PlanePart addRandomPlane(LandscapePart planeContainer) {
        int n = planeNames.length;
        double f = Math.random();
        // Math.random() is below 1, so k is 0..3 and each of the four names is equally likely.
        int k = (int) Math.floor(f * n);
        String planeName = planeNames[k];
        return addPlane(planeContainer, planeName);
    }

    public void spawnJetOnRunway() {
        // Always uses the first plane name.
        String name = planeNames[0];
        PlanePart plane = addPlane(takeOffPart, name);
        Actor dob = plane.getDob();
        dob.setScaleX(-1);
        // Starts already on the runway, 400 × scale from the left, moving right at 595 px/s at
        // scale 1.
        dob.setWorldX(400 * getVectorScale());
        dob.setWorldY(18 * getVectorScale());
        float speed = 85 * 7 * getVectorScale();
        dob.vx = speed;
        dob.vy = 0;
        JetFlyPart jetFly = new JetFlyPart(plane);
        // -400 is the lowest threshold doStart could pick, so this jet leaves the ground as early
        // as that range allows.
        jetFly.setFlyThreshold(-400);
        jetFly.getTimer().setDelay(10);
        jetFly.minWorldX = -dob.getWidth()/2;
        jetFly.maxWorldX = getView().land.getWidth() + dob.getWidth() / 2;
        float platformScale = getVectorScale();
        jetFly.onFinishCallback = onJetFinished;
        plane.startMovement(jetFly);
    }

    private void placeTakeOffPlane(PlanePart plane) {
        Actor dob = plane.getDob();

        boolean isFlipped = isWindBlowingRight();

        dob.setScaleX(-1);
        dob.setWorldX(-dob.getWidth()/2);
        // Ground level for runway planes is 18 × scale, the same as in spawnJetOnRunway.
        dob.setWorldY(18 * getVectorScale());

        dob.setFlipX(isFlipped);
        float speed = 85 * 7 * getVectorScale();
        dob.vx = speed;
        dob.vy = 0;
        LandPart land = getView().land;
        // Wind blowing right puts the plane at the right edge, moving left at the same speed.
        if (isFlipped) {
            dob.setWorldX(land.getWidth() + dob.getWidth() / 2);
            dob.vx = -dob.vx;
        }


        JetFlyPart jetFly = new JetFlyPart(plane);
        jetFly.getTimer().setDelay(10);
        jetFly.minWorldX = -dob.getWidth()/2;
        jetFly.maxWorldX = land.getWidth() + dob.getWidth() / 2;
        float ground = 0;
        float platformScale = getVectorScale();
        // On finish, the plane is disposed and the take-off timer is scheduled again.
        jetFly.onFinishCallback = onJetFinished;
        plane.startMovement(jetFly);
    }

    public PlanePart addPlane(LandscapePart planeContainer, String planeName) {
        // Each call takes the next counter value, so names stay distinct even when a plane is
        // rejected.
        long num = planeCounter++;
        String name = "plane" + num +"_mc";
        PlanePart plane = new PlanePart(planeName);
        planeContainer.add(plane);
        DisplayObject d = plane.getDob();
        // A plane without a display object is taken out of its container again. Callers must
        // handle the null return.
        if (d == null) {
            planeContainer.remove(plane);
            return null;
        }
        d.name = name;
        return plane;
    }

    private void runIfReady(Runnable r) {
        // Spawning needs the loaded sprite tree. Before that, requests are dropped rather than
        // queued.
        if (spriteTree == null) {
            return;
        }
        r.run();
    }

    /**
     * For a video, a jet stands on the runway and takes off at once.
     */
    public void prepareVideoCapture() {
        runIfReady(this::spawnJetOnRunway);
    }
}
