/*
 * Runs thunderstorm bursts on a repeating timer while the weather has a thunderstorm and play is
 * enabled. validatePlay starts or stops the cycle by comparing that wish with the timer state;
 * starting creates a sound pool when an audio session exists and fires a burst at once. Each burst
 * spawns bolts with random start, lifetime, power and pan, then re-arms the timer with a random
 * delay. Bolt callbacks keep myPower equal to the strongest flashing bolt, dispatch the matching
 * signal, and call the stage model's onThunderChange whenever that power changes.
 */
package yo.lib.gl.stage.model;

import java.util.ArrayList;

import app.core.DebugLog;
import app.core.Range;
import app.audio.SoundManager;
import app.audio.AudioSession;
import app.events.Signal;
import app.events.ValueEvent;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.time.Timer;
import rs.lib.util.IntFormatter;
import rs.lib.util.MathUtils;
import rs.lib.util.RandomUtils;

import yo.lib.gl.stage.model.thunder.Thunderbolt;
import yo.lib.gl.stage.model.thunder.ThunderboltEvent;

public final class ThunderModel {
    private YoStageModel myModel;
    private Timer myTimer;
    private ArrayList<Thunderbolt> myBolts;
    private SoundManager mySoundPool;
    /**
     * Each timer tick fires a new burst.
     */
    private Listener<Event> onTick = event -> startThunder();

    public Signal onStart;
    public Signal onFlashStart;
    public Signal onFlashEnd;
    public Signal onFinish;

    private Thunderbolt.Callback onThunderboltFlashStart = new Thunderbolt.Callback() {
        @Override
        public void run(Thunderbolt bolt) {
            updateThunderboltPower();
            ThunderboltEvent e = new ThunderboltEvent("boltFlashStart", bolt);
            onFlashStart.dispatch(e);
        }
    };

    private Thunderbolt.Callback onThunderboltFlashEnd = new Thunderbolt.Callback() {
        @Override
        public void run(Thunderbolt bolt) {
            updateThunderboltPower();
            ThunderboltEvent e = new ThunderboltEvent("boltFlashEnd", bolt);
            onFlashEnd.dispatch(e);
        }
    };

    private Thunderbolt.Callback onThunderboltFinish = new Thunderbolt.Callback() {
        @Override
        public void run(Thunderbolt bolt) {
            // A bolt missing from the list is logged and skipped without a finish signal or a
            // power update.
            int i = myBolts.indexOf(bolt);
            if (i == -1) {
                DebugLog.logSevere("ThunderModel.onThunderboltFinish(), bolt not found, bolt.uin=" + bolt.getUin());
                return;
            } else {
                myBolts.remove(i);
            }
            updateThunderboltPower();
            ThunderboltEvent e = new ThunderboltEvent("boltFinish", bolt);
            onFinish.dispatch(e);
        }
    };

    /**
     * Values are drawn from these ranges with RandomUtils, and the delay, start and lifetime
     * values are scaled by DebugLog.uiScale before use.
     */
    private Range myThunderDelayRange = new Range(5000, 15000);
    private Range myNBoltsRange = new Range(1, 3);
    private Range myBoltStartRange = new Range(200, 700);
    private Range myBoltLifetimeRange = new Range(100, 300);
    private Range myPowerRange = new Range(0.4f, 1);
    private boolean myIsPlay = true;
    /**
     * Strongest power among the bolts currently flashing; 0 when none flash.
     */
    private float myPower = 0;

    public ThunderModel(YoStageModel model) {
        myModel = model;
        myTimer = new Timer(1000, 0);
        myTimer.getEventCenter().add(onTick);
        myBolts = new ArrayList<Thunderbolt>();
        onStart = new Signal();
        onFlashStart = new Signal();
        onFlashEnd = new Signal();
        onFinish = new Signal();
    }

    private float computeThunderboltPower() {
        float max = 0;
        for (int i = 0; i < myBolts.size(); i++) {
            Thunderbolt bolt = myBolts.get(i);
            // Bolts that are not flashing are ignored, so an empty or dark list yields 0.
            if (!bolt.isFlash()) continue;
            if (bolt.getPower() > max) {
                max = bolt.getPower();
            }
        }
        return max;
    }

    private void igniteThunderTimer() {
        float fDelay = RandomUtils.randomFloat(myThunderDelayRange);
        long delay = (long) Math.floor(fDelay * DebugLog.uiScale);
        myTimer.setDelay(delay);
        myTimer.start();
    }

    private void startThunder() {
        // On web builds the timer is not re-armed, so no further bursts follow.
        if (DebugLog.isWebBuild) return;

        if (mySoundPool != null) {
            mySoundPool.setEnabled(true);
        }
        int numBolts = Math.round(RandomUtils.randomFloat(myNBoltsRange));
        // One pan per burst; each bolt adds an offset between -0.4 and 0.4, clamped to [-1, 1].
        float pan = RandomUtils.randomLerp(-1, 1);
        for (int i = 0; i < numBolts; i++) {
            long start = (long) Math.floor(RandomUtils.randomFloat(myBoltStartRange) * DebugLog.uiScale);
            float power = RandomUtils.randomFloat(myPowerRange);
            long lifetime = (long) Math.floor(RandomUtils.randomFloat(myBoltLifetimeRange) * DebugLog.uiScale);
            // Rate drives both flash time and volume linearly: rate 1 gives 50 and volume 1, rate
            // 5 gives 200 and 0.1, and rate 3 gives 125 and 0.55.
            float rate = RandomUtils.randomLerp(1, 5);
            long flashTime = (long) MathUtils.mapLinear(rate, 1, 5, 50, 200);
            float volume = MathUtils.mapLinear(rate, 1, 5, 1, 0.1f);
            Thunderbolt bolt = new Thunderbolt(power, start, lifetime, flashTime);
            bolt.pan = Math.min(1, Math.max(-1, RandomUtils.randomLerp(-0.4f, 0.4f) + pan));
            // Only the first bolt of a burst carries a sound, and only when a sound pool exists.
            if (mySoundPool != null && i == 0) {
                CharSequence seqNum = IntFormatter.Companion.format(RandomUtils.randomIntBetween(1, 5));
                String url = "yolib/thunder-" + seqNum;
                SoundManager.SoundEntry e = mySoundPool.load(url);
                e.pan = pan;
                e.volume = volume;
                bolt.sound = e;
            }
            // Callbacks and the list entry are set before start() so the finish callback can find
            // the bolt.
            bolt.onFlashStart = onThunderboltFlashStart;
            bolt.onFlashEnd = onThunderboltFlashEnd;
            bolt.onFinish = onThunderboltFinish;
            myBolts.add(bolt);
            ThunderboltEvent e = new ThunderboltEvent("boltStart", bolt);
            onStart.dispatch(e);
            bolt.start();
        }
        igniteThunderTimer();
    }

    private void stopThunder() {
        int n = myBolts.size();
        // Disposal runs over a copy, so the loop stays intact even if a bolt's finish callback
        // removes it from myBolts.
        ArrayList<Thunderbolt> newBolts = new ArrayList<Thunderbolt>(n);
        for (int i = 0; i < n; i++) {
            newBolts.add(myBolts.get(i));
        }
        for (int i = 0; i < newBolts.size(); i++) {
            Thunderbolt bolt = newBolts.get(i);
            bolt.dispose();
        }
        myBolts = new ArrayList<Thunderbolt>();
        myTimer.stop();
        if (mySoundPool != null) {
            mySoundPool.setEnabled(false);
            mySoundPool.release();
            mySoundPool = null;
        }
        // With no bolts, power drops to 0 and the model is notified if a flash was showing.
        updateThunderboltPower();
    }

    private void updateThunderboltPower() {
        float power = computeThunderboltPower();
        if (myPower == power) return;

        myPower = power;
        myModel.onThunderChange();
    }

    private void validatePlay() {
        // The desired state is a thunderstorm in the weather with play enabled, and a running
        // timer counts as playing.
        boolean want = myModel.momentModel.weather.sky.thunderstorm.have() && myIsPlay;
        boolean have = myTimer.isRunning();
        if (have == want) return;

        if (want) {
            AudioSession soundManager = myModel.soundManager;
            if (soundManager != null) {
                if (mySoundPool == null) {
                    mySoundPool = new SoundManager(soundManager);
                }
            }
            startThunder();
        } else {
            stopThunder();
        }
    }

    public void dispose() {
        stopThunder();
        myTimer.getEventCenter().removeListener(onTick);
        if (mySoundPool != null) {
            mySoundPool.release();
            mySoundPool = null;
        }
    }

    /**
     * Half the power, plus 0.2 above power 0.8, capped at 1: power 1 gives 0.7 and power 0.6 gives
     * 0.3.
     */
    public float findFlashCoverAlpha() {
        float alpha = 0.5f * getPower();
        if (getPower() > 0.8f) {
            alpha += 0.2f;
            if (alpha > 1) {
                alpha = 1;
            }
        }
        return alpha;
    }

    public ArrayList<Thunderbolt> getBolts() {
        return myBolts;
    }

    public float getPower() {
        return myPower;
    }

    public boolean isFlash() {
        return myPower > 0f;
    }

    void onMomentModelChange(ValueEvent e) {
        validatePlay();
    }

    public void setPlay(boolean value) {
        if (myIsPlay == value) return;
        myIsPlay = value;
        validatePlay();
    }
}
