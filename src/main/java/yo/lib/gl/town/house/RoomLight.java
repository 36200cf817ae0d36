/*
 * Decides whether a room's window is lit and reports each change through onSwitch. update()
 * computes the automatic state from darkness, the wake and sleep hours and the visited draw, then
 * applies any user override. setSelected lets a tap flip the light against that state. Only a real
 * change of on dispatches a "switch" event.
 */
package yo.lib.gl.town.house;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Signal;
import rs.lib.time.TimeFormatter;

import yo.lib.gl.stage.model.YoStageModel;

/**
 * The light of a room. It is on while it is dark outside and the people of the room are awake,
 * from timeWake to timeSleep (local hours; the room's own wake and sleep times win when set), all
 * night with noSleep, never when the times are NaN. With a visited style the room is lit only part
 * of the time: every period it is visited again with the given chance. A tap (setSelected) switches
 * it until the automatic state changes.
 */
public class RoomLight {
    public boolean on = false;
    public final Signal<Event> onSwitch = new Signal<Event>();
    public float timeWake = Float.NaN;
    public float timeSleep = Float.NaN;
    public boolean noSleep = false;

    private final Room myRoom;
    private float myVisitedChance = Float.NaN;
    private long myVisitedPeriodMs = 0;
    /**
     * Long.MIN_VALUE makes the first visited evaluation draw, here and after setVisitedStyle.
     */
    private long myVisitedPeriodIndex = Long.MIN_VALUE;
    private boolean myIsVisited = true;
    private boolean myIsWanted = false;
    private boolean myIsOverridden = false;

    public RoomLight(Room room) {
        myRoom = room;
    }

    /**
     * The room is lit with the chance, drawn again every period (ms of the scene's time).
     */
    public void setVisitedStyle(float chance, long periodMs) {
        myVisitedChance = chance;
        myVisitedPeriodMs = periodMs;
        myVisitedPeriodIndex = Long.MIN_VALUE;
    }

    public void setSelected(boolean value) {
        // The override holds only while the tap differs from the automatic state; tapping to that
        // state clears it.
        myIsOverridden = value != myIsWanted;
        switchTo(value);
    }

    /**
     * Re-evaluates the light for the current moment and light of the scene.
     */
    public void update() {
        boolean wanted = findWanted();
        // A change of the automatic state drops the override. Say the light is tapped on at dusk
        // while off is wanted: when on becomes wanted, the light stays on and then follows the
        // schedule.
        if (wanted != myIsWanted) {
            myIsWanted = wanted;
            myIsOverridden = false;
        }
        switchTo(myIsOverridden ? !wanted : wanted);
    }

    private boolean findWanted() {
        YoStageModel stageModel = myRoom.getHouse().getLandscapePart().getStageModel();
        if (!stageModel.light.isDarkForHuman()) return false;
        float wake = Float.isNaN(myRoom.wakeTime) ? timeWake : myRoom.wakeTime;
        float sleep = Float.isNaN(myRoom.sleepTime) ? timeSleep : myRoom.sleepTime;
        boolean awake;
        if (noSleep) awake = true;
        else if (Float.isNaN(wake) || Float.isNaN(sleep)) awake = false;
        else awake = TimeFormatter.isWithinHours(stageModel.moment.getLocalRealHour(), wake, sleep);
        if (!awake) return false;
        if (Float.isNaN(myVisitedChance) || myVisitedPeriodMs <= 0) return true;
        // floorDiv keeps negative times in the right period; with a period of 1,800,000 ms, local
        // time 5,400,000 falls in period 3.
        long index = Math.floorDiv(stageModel.moment.getLocalTimeMs(), myVisitedPeriodMs);
        if (index != myVisitedPeriodIndex) {
            myVisitedPeriodIndex = index;
            // The draw happens once per period and only when the room is dark and its people are
            // awake, so the result holds for the rest of the period.
            myIsVisited = Math.random() < myVisitedChance;
        }
        return myIsVisited;
    }

    private void switchTo(boolean value) {
        if (on == value) return;
        on = value;
        onSwitch.dispatch(new Event("switch"));
    }
}
