/*
 * Shop house with a blinking garland, one room with two windows and a door, and a ladybug sign
 * that turns slowly and is lit as a neon sprite. While the house is attached, ladybugSpinner
 * advances the ladybug's rotation on every ticker tick. updateNotableDate runs on attach and after
 * every stage model change, showing a valentine heart in place of the ladybug on the notable date
 * and hiding it otherwise. doDetach stops the spinner and removes the heart.
 */
package app.town.cafe.row;

import app.core.Range;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.display.Point2;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.util.RandomUtils;

import yo.lib.gl.effects.valentine.ValentineHeart;
import yo.lib.gl.stage.landscape.parts.garland.GarlandPart;
import yo.lib.gl.stage.model.YoStageModelDelta;
import yo.lib.gl.town.house.Door;
import yo.lib.gl.town.house.Room;
import yo.lib.gl.town.house.SimpleHousePart;
import yo.lib.gl.town.house.window.SimpleWindow;

public class ShopHouse extends SimpleHousePart {
    /**
     * The room's wake and sleep times are drawn at random from these ranges each time the rooms
     * are built.
     */
    private static Range wakeTimeRange = new Range(8, 8.1f);
    private static Range sleepTimeRange = new Range(21, 22);
    public Door door;
    private DisplayObject ladybugSprite;
    private ValentineHeart valentineHeart;
    private Listener ladybugSpinner = new Listener<Event>() {
        @Override
        public void onEvent(Event e) {
            // Converts the tick's milliseconds to seconds so the rotation speed does not depend on
            // frame rate.
            float seconds = stageModel.ticker.deltaMs / 1000f;
            float dr = spinSpeed * seconds;
            ladybugSprite.setRotation(ladybugSprite.getRotation() + dr);
        }
    };
    // Radians per second
    private float spinSpeed = 0.008726646f;

    public ShopHouse(String name, float distance) {
        super(name, distance);

        GarlandPart garland = new GarlandPart("garland");
        garland.setDistance(245);
        garland.period = 2000;
        garland.offPhase = 0.1f;
        garland.frameFraction = 0.5f;
        garland.setStyle(1);
        add(garland);
    }

    @Override
    protected void doAddRooms() {
        myHouse.getRoomFactory();

        // The room holds both windows and the door, so they share its wake and sleep times.
        Room room = new Room(myHouse, 2);
        room.wakeTime = RandomUtils.randomFloat(wakeTimeRange);
        room.sleepTime = RandomUtils.randomFloat(sleepTimeRange);
        room.addChild(new SimpleWindow(room, "w1"));
        room.addChild(new SimpleWindow(room, "w2"));

        door = new Door(room);
        door.openSoundName = "door_open-01";
        door.closeSoundName = "door_close-01";
        // The door's enter point, scaled like the sprites; at scale 1 it is (496, 1119).
        door.enterScreenPoint = new Point2(496 * getVectorScale(), 1119 * getVectorScale());
        door.getController().setMaxAngle(120);
        door.getController().setPivotAxis(1);
        room.addChild(door);
    }

    @Override
    protected void doAttach() {
        // doUpdateLight and updateNotableDate both use ladybugSprite, so it is looked up before
        // either one can run.
        ladybugSprite = getContentContainer().getChildByName("ladybug");

        super.doAttach();

        stageModel.ticker.onTick.add(ladybugSpinner);

        updateNotableDate();
    }

    @Override
    protected void doDetach() {
        stageModel.ticker.onTick.remove(ladybugSpinner);
        // The heart is removed on detach, so the next attach rebuilds it from a new symbol holder.
        setHeartVisible(false);

        super.doDetach();
    }

    @Override
    protected void doStageModelChange(YoStageModelDelta delta) {
        super.doStageModelChange(delta);

        updateNotableDate();
    }

    @Override
    protected void doUpdateLight(float[] lightTransform, float[] snowColorTransform, boolean compensateLightTransform) {
        updateNeonLight(ladybugSprite, lightTransform, snowColorTransform, compensateLightTransform);
    }

    // On the notable date the ladybug is replaced by the valentine heart
    private void updateNotableDate() {
        // On the notable date the heart is shown and the ladybug is hidden; on any other day it is
        // the other way round.
        boolean isCurrent = stageModel.getDay().isNotableDate(2);
        setHeartVisible(isCurrent);

        ladybugSprite.setVisible(!isCurrent);
    }

    private void setHeartVisible(boolean on) {
        // The heart counts as shown when it exists and has a container; the method returns early
        // when that already matches the request.
        if ((valentineHeart != null && valentineHeart.container != null) == on) return;

        if (!on) {
            if (valentineHeart == null) return;
            if (valentineHeart.container == null) return;
            getContentContainer().removeChild(valentineHeart.container);
            valentineHeart.detach();
            return;
        }

        // Created once and reused on later shows.
        if (valentineHeart == null) {
            valentineHeart = new ValentineHeart(stageModel, myDistance);
        }
        // A new symbol holder is built each time the heart is shown and attached to the heart.
        DisplayObjectContainer symbolHolder = (DisplayObjectContainer) buildDobForKey("ValentineHeartSymbol");
        valentineHeart.attach(symbolHolder);
        // Places the heart slightly right of and below the ladybug, with the offsets scaled, at
        // three-quarter size.
        valentineHeart.container.setX(ladybugSprite.getX() + 2 * getVectorScale());
        valentineHeart.container.setY(ladybugSprite.getY() + 8 * getVectorScale());
        valentineHeart.container.setScaleX(0.75f);
        valentineHeart.container.setScaleY(0.75f);
        getContentContainer().addChild(valentineHeart.container);
    }
}
