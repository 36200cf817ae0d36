/*
 * Ties a house and its rooms to a landscape part. Init adds the subclass's rooms and gives each
 * room random wake and sleep times, while attach, detach, dispose and play go to the house. On a
 * light change the part relights the house clip's own children and calls doUpdateLight for extra
 * clips. On every stage change it re-evaluates the room lights.
 */
package yo.lib.gl.town.house;

import java.util.ArrayList;

import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.util.RandomUtils;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;

/**
 * A landscape part that is a house: its clip, found by the part's path, and the rooms the subclass
 * adds in doAddRooms(). The house is lit for its distance; windows, doors and the parts inside the
 * house light themselves. Each room's people get wake and sleep times of their own.
 */
public class SimpleHousePart extends LandscapePart {
    protected final House myHouse;

    public SimpleHousePart(String path, float distance) {
        super(path);
        setDistance(distance);
        myHouse = new House(this);
        myHouse.distance = distance;
    }

    public House getHouse() {
        return myHouse;
    }

    @Override
    protected void doInit() {
        super.doInit();
        // Only rooms present after doAddRooms get random times; rooms added later keep NaN unless
        // their times are set.
        doAddRooms();
        for (Room room : myHouse.getRooms()) {
            doRandomiseWakeSleep(room);
        }
    }

    protected void doAddRooms() {
    }

    /**
     * Most people get up between 6:00 and 8:30 and go to bed between 22:00 and 1:30; a few leave
     * the light on all night.
     */
    protected void doRandomiseWakeSleep(Room room) {
        RoomLight light = room.light;
        light.timeWake = RandomUtils.randomLerp(6f, 8.5f);
        // Bedtimes past midnight wrap: 25 becomes 1.0 and 23 stays 23.
        light.timeSleep = RandomUtils.randomLerp(22f, 25.5f) % 24f;
        // About one room in twenty keeps its light on all night.
        light.noSleep = Math.random() < 0.05;
    }

    @Override
    protected void doAttach() {
        myHouse.attach();
        myHouse.setPlay(isPlay());
        updateLight();
    }

    @Override
    protected void doDetach() {
        myHouse.detach();
    }

    @Override
    protected void doDispose() {
        myHouse.dispose();
    }

    @Override
    protected void doPlay(boolean play) {
        myHouse.setPlay(play);
    }

    @Override
    protected void doStageModelChange(YoStageModelDelta delta) {
        if (delta.all || delta.light) updateLight();
        // Runs on every change, since the moving clock changes the wake and sleep decisions even
        // when the light is unchanged.
        myHouse.updateRoomLights();
    }

    private void updateLight() {
        DisplayObjectContainer mc = myHouse.getMc();
        // Before the clip exists nothing is relit, not even the house's transforms.
        if (mc == null) return;
        myHouse.updateLight();
        float[] ct = myHouse.getColorTransform();
        float[] airCt = myHouse.getAirColorTransform();
        ArrayList<DisplayObject> partDobs = new ArrayList<>();
        for (LandscapePart child : myChildren) {
            if (child.dob != null) partDobs.add(child.dob);
        }
        for (DisplayObject child : mc.getChildren()) {
            String name = child.name;
            // Windows and doors are room children and get their light through the rooms.
            if (name != null && (name.startsWith("windows_") || name.startsWith("door"))) continue;
            // Clips of child landscape parts are skipped, because those parts light themselves.
            if (partDobs.contains(child)) continue;
            child.setColorTransform(ct);
        }
        doUpdateLight(ct, airCt, stageModel.light.isDarkForHuman());
    }

    /**
     * Lights the house's own extra clips: ct is the light at its distance, airCt the light of the
     * air (for what glows), isDark whether it is dark outside.
     */
    protected void doUpdateLight(float[] ct, float[] airCt, boolean isDark) {
    }

    /**
     * A neon sign glows in the dark and takes the daylight otherwise.
     */
    protected void updateNeonLight(DisplayObject dob, float[] ct, float[] airCt, boolean isDark) {
        if (dob == null) return;
        dob.setColorTransform(isDark ? airCt : ct);
    }
}
