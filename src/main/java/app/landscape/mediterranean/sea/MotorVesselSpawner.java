/*
 * Schedules motor vessels on the sea. A timer creates a MotorVesselPart in channel 3, places it at
 * its channel edge and re-arms itself, waiting longer once a vessel exists. The spawner owns a
 * SoundManager wrapping the stage's; vessels use it for their horns, it is enabled with the play
 * state, and it is released on dispose.
 */
package app.landscape.mediterranean.sea;

import app.audio.SoundManager;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.time.Timer;
import rs.lib.util.CoreUtils;
import rs.lib.util.RandomUtils;

import yo.lib.gl.stage.landscape.LandscapePart;

public class MotorVesselSpawner extends LandscapePart {
    private rs.lib.mp.time.Timer spawnTimer;
    private SoundManager sound;
    private Listener<Event> spawnListener = (Listener<Event>)event -> {
        MotorVesselPart part = spawnVessel();
        if (part != null) {
            part.resetPosition();
        }
        updateNextSpawn();
    };

    public MotorVesselSpawner() {
        this.spawnTimer = new Timer(1000, 1);
    }

    private MotorVesselPart spawnVessel() {
        // Every motor vessel uses the channel at index 3.
        int index = 3;
        MotorVesselPart part = new MotorVesselPart(index);
        add(part);
        // A null dob means the vessel could not be built, so the part is removed again and null is
        // returned.
        if (part.dob == null) {
            this.remove(part);
            part = null;
        }

        return part;
    }

    private void updateNextSpawn() {
        boolean isWorking = isPlay();
        spawnTimer.stop();

        if (!isWorking) return;

        // The delay is drawn in seconds and then multiplied by 1000. With no vessels it is 0–600
        // s; with one or more vessels it is 60–600 s.
        float base = myChildren.size() > 0 ? 60 : 0;
        long nextSpawn = (long)(RandomUtils.randomLerp(base, 600) * 1000);
        spawnTimer.setDelay(nextSpawn);
        spawnTimer.reset();
        spawnTimer.start();
    }

    @Override
    protected void doAttach() {
        updateNextSpawn();
        spawnTimer.getTickEvent().add(spawnListener);
    }

    @Override
    protected void doDetach() {
        // Detaching drops every vessel; new ones appear only through later spawns.
        removeAll();
        spawnTimer.getTickEvent().remove(spawnListener);
        spawnTimer.stop();
    }

    @Override
    protected void doDispose() {
        if (this.sound != null) {
            this.sound.release();
        }
    }

    @Override
    protected void doInit() {
        if (getSoundManager() != null) {
            // Without a stage sound manager, sound stays null, and vessels then never schedule
            // horns.
            sound = new SoundManager(getSoundManager());
        }
    }

    @Override
    protected void doPlay(boolean play) {
        updateNextSpawn();
        if (sound != null)
            sound.setEnabled(play);
    }

    @Override
    protected boolean doSpecialEvent(String name) {
        // This event spawns a vessel immediately without rescheduling the timer.
        if (CoreUtils.areEqual(name, "e")) {
            MotorVesselPart part = spawnVessel();
            if (part != null) {
                part.resetPosition();
            }
            return true;
        }

        return false;
    }

    /**
     * Called by a vessel when its slide ends.
     */
    void disposeVessel(MotorVesselPart part) {
        part.dispose();
    }

    public SeaLandscapePart getSeaLandscape() {
        return (SeaLandscapePart)this.parent;
    }

    public SoundManager getSound() {
        return sound;
    }


}
