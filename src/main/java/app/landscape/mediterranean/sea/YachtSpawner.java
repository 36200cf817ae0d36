/*
 * Keeps a weather-dependent number of yachts sailing between sunrise and one hour after sunset. A
 * LocalTimeMonitor is built in doStart and fed sunrise and sunset in updateSunTimes; it switches
 * between wake and sleep states. update reacts to those switches and to stage changes by clearing
 * all yachts and, while awake, spreading the target count along the channels. A timer adds more
 * yachts while fewer than the target exist, and each yacht that leaves is replaced. doStart must
 * run before doAttach, because attaching reads the timeline.
 */
package app.landscape.mediterranean.sea;

import java.util.ArrayList;

import rs.lib.mp.astro.RiseSetCalculator;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.time.DateUtil;
import rs.lib.mp.time.Timer;
import rs.lib.time.LocalTimeMonitor;
import rs.lib.time.LocalTimeMonitorEvent;
import rs.lib.util.CoreUtils;
import rs.lib.util.MathUtils;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;
import yo.lib.model.weather.model.MomentWeather;

public class YachtSpawner extends LandscapePart {
    private Timer spawnTimer;
    /**
     * Last computed wake state; update compares against it to detect a change.
     */
    private boolean hasWake;
    private Listener<Event> spawnListener = (Listener<Event>)event -> {
        YachtPart part = spawnRandomYacht();
        if (part != null) {
            part.resetPosition();
        }
        updateNextSpawn();
    };
    /**
     * Target yacht count for the current weather.
     */
    private int yachtCount = 0;
    private LocalTimeMonitor timeline;
    private Listener<Event> updateListener = (Listener<Event>)event -> update();

    public YachtSpawner() {
        hasWake = false;
        spawnTimer = new Timer(1000, 1);
    }

    private YachtPart spawnRandomYacht() {
        return spawnYacht(-1);
    }

    private int yachtCountForWeather() {
        MomentWeather w = stageModel.getWeather();
        float temperature = w.temperature.getValue();
        // An unknown temperature counts as 10°, which gives round(1+6*9/29) = 3 yachts.
        if (Float.isNaN(temperature)) temperature = 10;
        if (temperature <= 0) return 0;

        // warmer weather brings more yachts, from 1 up to 7
        int boundedTemperature = Math.round(MathUtils.mapLinear(temperature, 1, 30, 1, 7));
        // A thunderstorm clears the sea whatever the temperature.
        return w.sky.thunderstorm.have() ? 0 : boundedTemperature;

    }

    private boolean isWakeTime() {
        // Counts as awake only in the wake state and with a nonzero target.
        return CoreUtils.areEqual(timeline.getStateName(), "wake") && yachtCount != 0;
    }

    /**
     * Channel choice: index 2 with 20% chance, index 1 with 40%, index 0 with 40%.
     */
    private int pickYachtSlot() {
        float r = (float)Math.random();
        if (r < 0.2f) return 2;
        if (r < 0.6f) return 1;
        return 0;
    }

    private void updateSunTimes() {
        RiseSetCalculator sunRiseSet = stageModel.getDay().getSunRiseSetTime();
        long sunriseMillis = sunRiseSet.getRiseMillis();
        long sunsetMillis = sunRiseSet.getSetMillis();

        ArrayList<LocalTimeMonitorEvent> events = new ArrayList<>();

        // If either time is 0, no events are set.
        if (sunriseMillis != 0 && sunsetMillis != 0) {
            // Sleep begins one hour after sunset, expressed as an hour fraction.
            LocalTimeMonitorEvent sleepEvent = new LocalTimeMonitorEvent(DateUtil.getHoursFraction(sunsetMillis) + 1, "sleep");
            events.add(sleepEvent);
            LocalTimeMonitorEvent wakeEvent = new LocalTimeMonitorEvent(DateUtil.getHoursFraction(sunriseMillis), "wake");
            events.add(wakeEvent);
        }

        timeline.setEvents(events);
    }

    private void saturate() {
        // Yachts are placed at random x along the channel rather than at its edge, so the sea
        // already looks busy.
        for(int i = 0; i< yachtCount; i++) {
            YachtPart part = spawnRandomYacht();
            if (part != null) {
                part.setPosition(true);
            }
        }
    }

    private void update() {
        boolean needsUpdate = false;
        int yachtCount = yachtCountForWeather();
        if (this.yachtCount != yachtCount) {
            this.yachtCount = yachtCount;
            needsUpdate = true;
        }

        boolean wake = isWakeTime();
        if (hasWake != wake) {
            hasWake = wake;
            needsUpdate = true;
        }

        if (!needsUpdate) return;

        // Any change rebuilds from scratch: all yachts are removed, then refilled only if awake.
        this.removeAll();

        if (hasWake) saturate();
        updateNextSpawn();
    }

    private void updateNextSpawn() {
        // Spawning runs only while playing, awake and below the target count.
        boolean isWorking = isPlay() && hasWake && yachtCount > myChildren.size();
        spawnTimer.stop();

        if (!isWorking) return;

        float vectorScale = getVectorScale();
        // Stronger wind means shorter waits. Wind 10 gives force 5; at vectorScale 1 with 2 yachts
        // the delay is 0.2*50*1000/2 = 5000 ms. Here yachtCount is at least 1, and the force's
        // magnitude before scaling is at least 0.8.
        float ms = 1f / Math.abs(getWindForce()*vectorScale);
        long nextSpawn = (long)(ms*50*1000/ yachtCount);
        spawnTimer.setDelay(nextSpawn);
        spawnTimer.reset();
        spawnTimer.start();
    }

    @Override
    protected void doAttach() {
        updateSunTimes();
        yachtCount = yachtCountForWeather();
        hasWake = isWakeTime();
        // Fills the sea at once when attached during waking hours.
        if (hasWake) saturate();

        timeline.eventSignal.add(updateListener);
        spawnTimer.getTickEvent().add(spawnListener);
        updateNextSpawn();
    }

    @Override
    protected void doDetach() {
        removeAll();
        timeline.eventSignal.remove(updateListener);
        spawnTimer.getTickEvent().remove(spawnListener);
        spawnTimer.stop();
    }

    @Override
    protected void doDispose() {
        if (timeline != null) {
            timeline.stop();
        }
    }

    @Override
    protected void doPlay(boolean play) {
        updateNextSpawn();
    }

    @Override
    protected boolean doSpecialEvent(String name) {
        if (CoreUtils.areEqual(name, "q")) {
            YachtPart part = spawnYacht(-1);
            if (part != null) {
                part.resetPosition();
            }
            return true;
        }

        return false;
    }

    @Override
    protected void doStageModelChange(YoStageModelDelta delta) {
        // Sun times are recomputed only on full or day changes, but counts and wake state are
        // rechecked on every change.
        if (delta.all || delta.day) updateSunTimes();

        update();
    }

    @Override
    protected void doStart() {
        timeline = new LocalTimeMonitor(stageModel.moment);
    }

    public SeaLandscapePart getSeaLandscape() {
        return (SeaLandscapePart)this.parent;
    }

    /**
     * Called by a yacht whose slide ended. After disposal, a replacement is spawned at the channel
     * edge if the count fell below the target.
     */
    void removeYacht(YachtPart part) {
        part.dispose();
        if (yachtCount > myChildren.size()) {
            YachtPart part2 = spawnRandomYacht();
            part2.resetPosition();
        }
    }

    private YachtPart spawnYacht(int index) {
        if (index == -1) {
            index = pickYachtSlot();
        }

        YachtPart part = new YachtPart(index);
        this.add(part);
        if (part.dob == null) {
            this.remove(part);
            part = null;
        }

        return part;
    }

    float getWindForce() {
        float wind = stageModel.getWindSpeed2d();
        // keep a minimal wind so the yachts never stand still
        if (Math.abs(wind) < 4) {
            if (wind > 0) {
                wind = 4;
            }
            else {
                wind = -4;
            }
        }
        // The signed square keeps the direction. Wind 10 gives 10*10*0.05 = 5; wind -2 is raised
        // to -4 and gives -0.8; zero wind counts as -4.
        return wind*Math.abs(wind) * 0.05f;
    }

}
