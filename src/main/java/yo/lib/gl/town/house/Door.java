/*
 * Manages a house door's display. Based on the room light, it picks day or night door graphics and
 * back graphics inside the house container. It drives one or two SlidingDoor controllers that open
 * and close the leaves, toggles them on taps, and tints them with the room's color transforms. It
 * also hosts actors, such as a man walking in. attach must run before setOpened, addActor or
 * spawnMan, because it resolves the host container and, through reflectRoomLight, sets currentMc.
 * A light switch reruns the container selection and the tinting. detach removes and disposes the
 * actors and the tap listeners.
 */
package yo.lib.gl.town.house;

import java.util.ArrayList;


import app.core.DebugLog;
import app.audio.SoundManager;
import app.render.RsMotionEvent;
import app.render.TextureSprite;

import rs.lib.gl.display.DisplayUtil;
import rs.lib.gl.display.TapDetector;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.display.Point2;
import rs.lib.mp.display.Rectangle;

import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.LandscapeActor;
import yo.lib.gl.town.man.Man;

public class Door extends RoomChild {
    public String closeSoundName;
    /**
     * This is the day or night variant of the door graphics now in use. It is null before attach
     * and after detach, and actors are placed in it.
     */
    DisplayObjectContainer currentMc;
    /**
     * Day and night children are looked up here: in the house child named after the door if it
     * exists, otherwise in the house container itself.
     */
    private DisplayObjectContainer hostMc;
    private boolean isAttached;
    private DisplayObject myCurrentBackMc;
    /**
     * Sized once from the host's measured bounds the first time a current container is chosen.
     */
    private Rectangle myHitArea;
    /**
     * While this is true, taps are ignored; spawnMan sets it.
     */
    private boolean myIsBusy;
    private boolean myIsOpened;
    private final String myName;
    public String openSoundName;
    private final ArrayList<LandscapeActor> myActors;
    private final TapDetector myTapListener;
    private final TapDetector myTapBackListener;
    /**
     * Drives the single leaf, or the right leaf when there is one; leftController drives door_left
     * and uses pivot axis 1.
     */
    private SlidingDoor controller;
    private SlidingDoor leftController;
    /**
     * Scratch point reused by each spawnMan call.
     */
    private final Point2 myTempPoint;
    /**
     * Must be set before spawnMan or a tap sound, because both read its x.
     */
    public Point2 enterScreenPoint;
    /**
     * Half-width of the random horizontal spread for spawned men.
     */
    public int enterRadius;
    private final Listener<Event> onRoomLightSwitch;
    private final TapDetector.TapHandler onTap;

    /**
     * When the value 2 is set in flags, the default name "door" replaces the given name.
     */
    public Door(Room room, String name, int flags) {
        this(room, (flags & 2) != 0 ? "door" : name);
    }

    public Door(Room room) {
        this(room, "door");
    }

    public Door(Room room, String name) {
        super(room);
        this.myName = name;
        this.controller = new SlidingDoor(null);
        this.leftController = new SlidingDoor(null);
        this.myActors = new ArrayList<>();
        this.myTapListener = new TapDetector();
        this.myTapBackListener = new TapDetector();
        this.myTempPoint = new Point2();
        // A light switch reselects the day or night graphics first, so that the tinting that
        // follows works on the right container.
        this.onRoomLightSwitch = new Listener<Event>() {
            @Override
            public void onEvent(Event event) {
                Door.this.reflectRoomLight();
                Door.this.doUpdateLight();
            }
        };
        this.leftController.setPivotAxis(1);
        // Subscribed at construction, so dispose removes it again.
        this.myRoom.light.onSwitch.add(this.onRoomLightSwitch);
        // Shared by the front and back tap detectors. Unless the door is busy, it flips the open
        // state and plays the open or close sound that matches the new state.
        this.onTap = new TapDetector.TapHandler() {
            @Override
            public void handle(RsMotionEvent e) {
                if (!Door.this.myIsBusy) {
                    boolean open = !Door.this.myIsOpened;
                    Door.this.setOpened(open);
                    Door.this.makeTapSound(open);
                }
            }
        };
    }

    public static final DisplayObjectContainer access$getCurrentMc$p(Door door) {
        return door.currentMc;
    }

    public static final void access$setMyIsBusy$p(Door door, boolean myIsBusy) {
        door.myIsBusy = myIsBusy;
    }

    public static final void access$setMyIsOpened$p(Door door, boolean myIsOpened) {
        door.myIsOpened = myIsOpened;
    }

    public final SlidingDoor getController() {
        return this.controller;
    }

    public final DisplayObjectContainer getCurrentMc() {
        return this.currentMc;
    }

    public final Point2 getEnterScreenPoint() {
        return this.enterScreenPoint;
    }

    public final void setEnterScreenPoint(Point2 enterScreenPoint) {
        this.enterScreenPoint = enterScreenPoint;
    }

    public final SlidingDoor getLeftController() {
        return this.leftController;
    }

    public final boolean isAttached() {
        return this.isAttached;
    }

    public final boolean isBusy() {
        return this.myIsBusy;
    }

    public final boolean isOpened() {
        return this.myIsOpened;
    }

    /**
     * Light on counts as night, so the front and back both switch to their night variants.
     */
    private final void reflectRoomLight() {
        boolean lightOn = this.myRoom.light.on;
        updateCurrent(lightOn);
        updateCurrentBack(lightOn);
    }

    /**
     * door_day must exist under hostMc, while door_night is optional. Without door_night, the day
     * container stays current whatever the light.
     */
    private final void updateCurrent(boolean isNight) {
        DisplayObjectContainer dayContainer = (DisplayObjectContainer) this.hostMc.getChildByName("door_day");
        if (dayContainer == null) {
            throw new IllegalStateException("Required value was null.");
        }
        DisplayObjectContainer nightContainer = (DisplayObjectContainer) this.hostMc.getChildByName("door_night");
        DisplayObjectContainer next = dayContainer;
        // the night variant is optional
        if (nightContainer != null) {
            dayContainer.setVisible(!isNight);
            nightContainer.setVisible(isNight);
            if (isNight) {
                next = nightContainer;
            }
        }
        // If the selection is unchanged, nothing is rebound, so repeated light events don't stack
        // listeners.
        if (this.currentMc != null && this.currentMc == next) {
            return;
        }
        // Only one front container holds the tap listener at a time, and here it moves to the new
        // container.
        if (this.myTapListener.isAdded()) {
            this.myTapListener.removeListener();
        }
        this.currentMc = next;
        // Computed only once and kept across later day/night switches.
        if (this.myHitArea == null) {
            Point2 bounds = new Point2();
            DisplayUtil displayUtil = DisplayUtil.instance;
            displayUtil.measureBounds(this.hostMc, bounds);
            this.myHitArea = new Rectangle(0.0f, 0.0f, bounds.getX(), bounds.getY());
        }
        next.setInteractive(true);
        this.myTapListener.addListener(next, this.onTap);
        // Rebinds the controllers to the leaves of the new container and sets them to the current
        // open state.
        updateDoors();
    }

    /**
     * The back graphics sit directly in the house container as "<name>_back" and
     * "<name>_back_night", and both are required. For example, the name "door2" looks up
     * "door2_back" and "door2_back_night". Unlike the front, visibility is set on every call, even
     * when the selection is unchanged.
     */
    private final void updateCurrentBack(boolean isNight) {
        House house = this.myRoom.getHouse();
        DisplayObjectContainer houseMc = house.getMc();
        String name = this.myName;
        if (name == null) {
            name = "door";
        }
        DisplayObjectContainer backMc = (DisplayObjectContainer) houseMc.getChildByName(name + "_back");
        if (backMc == null) {
            throw new IllegalStateException("door back not found, myName=" + this.myName);
        }
        DisplayObjectContainer backNightMc = (DisplayObjectContainer) houseMc.getChildByName(name + "_back_night");
        if (backNightMc == null) {
            throw new IllegalStateException("Required value was null.");
        }
        backMc.setVisible(!isNight);
        backNightMc.setVisible(isNight);
        DisplayObjectContainer next = isNight ? backNightMc : backMc;
        if (this.myCurrentBackMc == next) {
            return;
        }
        if (this.myCurrentBackMc != null) {
            this.myTapBackListener.removeListener();
        }
        this.myCurrentBackMc = next;
        next.setInteractive(true);
        this.myTapBackListener.addListener(next, this.onTap);
    }

    /**
     * A door_right leaf takes priority over door for the main controller, and door_left, if
     * present, goes to leftController. For example, a container holding door_left and door_right
     * binds right to controller and left to leftController, and door is ignored.
     */
    private final void updateDoors() {
        DisplayObject doorMc = this.currentMc.getChildByName("door");
        DisplayObject leftMc = this.currentMc.getChildByName("door_left");
        DisplayObject rightMc = this.currentMc.getChildByName("door_right");
        if (rightMc != null) {
            doorMc = rightMc;
        }
        if (doorMc != null) {
            this.controller.setDob(doorMc);
            if (this.myIsOpened) {
                this.controller.open();
            } else {
                this.controller.close();
            }
        }
        if (leftMc != null) {
            this.leftController.setDob(leftMc);
            if (this.myIsOpened) {
                this.leftController.open();
            } else {
                this.leftController.close();
            }
        }
    }

    /**
     * Index 0 places the actor beneath the door graphics in the current container. It needs attach
     * first, because currentMc is null otherwise.
     */
    public final void addActor(LandscapeActor actor) {
        this.currentMc.addChildAt(actor, 0);
        this.myActors.add(actor);
    }

    /**
     * The actor is detached from whatever parent it has now, which need not be currentMc, and is
     * then dropped from the list.
     */
    public final void removeActor(LandscapeActor actor) {
        DisplayObjectContainer displayObjectContainer = actor.parent;
        if (displayObjectContainer != null) {
            displayObjectContainer.removeChild(actor);
        }
        this.myActors.remove(actor);
    }

    @Override
    public void attach() {
        this.isAttached = true;
        House house = this.myRoom.getHouse();
        DisplayObjectContainer houseMc = house.getMc();
        this.hostMc = houseMc;
        String name = this.myName;
        if (name != null) {
            DisplayObjectContainer namedMc = (DisplayObjectContainer) houseMc.getChildByName(name);
            if (namedMc != null) {
                this.hostMc = namedMc;
            }
        }
        reflectRoomLight();
    }

    /**
     * The loop runs the starting count of times and always takes the last actor, because
     * removeActor shrinks the list on each pass.
     */
    @Override
    public void detach() {
        this.isAttached = false;
        int n = this.myActors.size();
        for (int i = 0; i < n; i++) {
            ArrayList<LandscapeActor> arrayList = this.myActors;
            LandscapeActor actor = arrayList.get(arrayList.size() - 1);
            // An already disposed actor is only logged, and is still removed and disposed again.
            if (actor.isDisposed()) {
                DebugLog.logSevere("Door.dispose(), actor is disposed, actor=" + actor);
            }
            removeActor(actor);
            actor.dispose();
        }
        // The front listener is removed without checking, while the back listener is removed only
        // if a back container was bound.
        this.myTapListener.removeListener();
        this.currentMc = null;
        if (this.myCurrentBackMc != null) {
            this.myTapBackListener.removeListener();
        }
        this.myCurrentBackMc = null;
    }

    @Override
    public void dispose() {
        this.myRoom.light.onSwitch.remove(this.onRoomLightSwitch);
        this.controller.dispose();
        this.leftController.dispose();
        super.dispose();
    }

    @Override
    protected void doPlay(boolean play) {
        // Both controllers follow the play state, even when only one leaf is bound.
        this.controller.setPlay(play);
        this.leftController.setPlay(play);
    }

    /**
     * Needs currentMc, so it throws unless the door is attached. A leaf is either a TextureSprite
     * tinted directly, or a container whose "body" child gets the room transform and whose
     * optional "glass" child gets the air transform at night and the room transform by day.
     */
    @Override
    protected void doUpdateLight() {
        boolean isNight = this.myRoom.light.on;
        DisplayObjectContainer displayObjectContainer = this.currentMc;
        DisplayObject topGlass = null;
        if (displayObjectContainer == null) {
            throw new IllegalStateException("Required value was null.");
        }
        DisplayObject door = displayObjectContainer.getChildByName("door");
        DisplayObject doorLeft = displayObjectContainer.getChildByName("door_left");
        DisplayObject doorRight = displayObjectContainer.getChildByName("door_right");
        DisplayObject doorTop = displayObjectContainer.getChildByName("door_top");
        DisplayObject glass;
        if (door != null) {
            if (!(door instanceof TextureSprite)) {
                DisplayObjectContainer doorContainer = (DisplayObjectContainer) door;
                door = doorContainer.getChildByName("body");
                if (door != null) {
                    glass = doorContainer.getChildByName("glass");
                } else {
                    glass = null;
                }
            } else {
                glass = null;
            }
            if (door == null) {
                throw new IllegalStateException("Required value was null.");
            }
            door.setColorTransform(this.myCt);
            if (glass != null) {
                glass.setColorTransform(isNight ? this.myAirCt : this.myCt);
            }
        } else {
            glass = null;
        }
        // The frame is looked up first under hostMc as door_frame, then inside the current
        // container as frame. It is made non-interactive before being tinted.
        TextureSprite frame = (TextureSprite) this.hostMc.getChildByName("door_frame");
        if (frame == null) {
            frame = (TextureSprite) displayObjectContainer.getChildByName("frame");
        }
        if (frame != null) {
            frame.setInteractive(false);
        }
        if (doorLeft != null) {
            if (!(doorLeft instanceof TextureSprite)) {
                DisplayObjectContainer leftContainer = (DisplayObjectContainer) doorLeft;
                doorLeft = leftContainer.getChildByName("body");
                if (doorLeft != null) {
                    glass = leftContainer.getChildByName("glass");
                }
            } else {
                glass = null;
            }
            if (doorLeft == null) {
                // A left container without a body is only logged, and the method returns before
                // the right leaf, top, frame and back are tinted.
                DebugLog.logSevere("Door, body is null");
                return;
            }
            doorLeft.setColorTransform(this.myCt);
            if (glass != null) {
                glass.setColorTransform(isNight ? this.myAirCt : this.myCt);
            }
        }
        if (doorRight != null) {
            if (!(doorRight instanceof TextureSprite)) {
                DisplayObjectContainer rightContainer = (DisplayObjectContainer) doorRight;
                doorRight = rightContainer.getChildByName("body");
                if (doorRight != null) {
                    glass = rightContainer.getChildByName("glass");
                }
            } else {
                glass = null;
            }
            if (doorRight == null) {
                throw new IllegalStateException("Required value was null.");
            }
            doorRight.setColorTransform(this.myCt);
            if (glass != null) {
                glass.setColorTransform(isNight ? this.myAirCt : this.myCt);
            }
        }
        if (doorTop != null) {
            if (!(doorTop instanceof TextureSprite)) {
                DisplayObjectContainer topContainer = (DisplayObjectContainer) doorTop;
                doorTop = topContainer.getChildByName("body");
                if (doorTop != null) {
                    topGlass = topContainer.getChildByName("glass");
                } else {
                    topGlass = glass;
                }
            }
            if (doorTop == null) {
                throw new IllegalStateException("Required value was null.");
            }
            doorTop.setColorTransform(this.myCt);
            if (topGlass != null) {
                topGlass.setColorTransform(isNight ? this.myAirCt : this.myCt);
            }
        }
        if (frame != null) {
            frame.setColorTransform(this.myCt);
        }
        // The back container is tinted as a whole: the air transform at night, the room transform
        // by day.
        DisplayObject backMc = this.myCurrentBackMc;
        if (backMc != null) {
            backMc.setColorTransform(isNight ? this.myAirCt : this.myCt);
        }
    }

    public final void setBusy(boolean value) {
        if (this.myIsBusy != value) {
            this.myIsBusy = value;
        }
    }

    /**
     * Ignored after dispose and throws when the door is not attached. Otherwise only a real change
     * sends open or close to the controllers.
     */
    public final void setOpened(boolean value) {
        if (!this.myIsDisposed) {
            if (!this.isAttached) {
                throw new RuntimeException("Door is not attached");
            } else if (this.myIsOpened != value) {
                this.myIsOpened = value;
                updateDoors();
            }
        }
    }

    /**
     * Moves a man from the street to the door. He is taken off the street life if he is on it,
     * turned to the "Front" armature, and placed at a random x near enterScreenPoint. His position
     * is converted from the street content's coordinates to the door container's, and he is added
     * beneath the door graphics. For example, x 100 and enterRadius 10 give a spread of 20 and an
     * x in (90, 110], because 0.5 - Math.random() lies in (-0.5, 0.5].
     */
    public final void spawnMan(Man man) {
        if (man.getStreetLife().isChild(man)) {
            man.getStreetLife().removeActor(man);
        }
        man.setOutside(false);
        man.getManBody().selectArmature("Front");
        Point2 point = this.myTempPoint;
        double x = this.enterScreenPoint.getX();
        double spread = this.enterRadius * 2;
        point.setX((float) (x + spread * (0.5 - Math.random())));
        this.myTempPoint.setY(this.enterScreenPoint.getY());
        // Going through global coordinates maps the street-content point into currentMc's local
        // space.
        Point2 p = man.getStreetLife().getContentContainer().localToGlobal(this.myTempPoint);
        Point2 p2 = this.currentMc.globalToLocal(p);
        man.setWorldX(p2.getX());
        man.setWorldY(p2.getY());
        addActor(man);
        man.setDirection(4);
        // Marks the door busy, so taps are ignored until setBusy(false) is called.
        setBusy(true);
        man.setBigThreat(true);
    }

    private final void makeTapSound(boolean open) {
        House house = this.myRoom.getHouse();
        YoStage stage = house.getLandscapePart().getYostage();
        if (stage == null) {
            throw new IllegalStateException("Required value was null.");
        }
        SoundManager soundPool = stage.getSoundPool();
        if (soundPool != null) {
            // Sound names get the "yolib/" prefix; openSoundName and closeSoundName must be set
            // for the state being played.
            SoundManager.SoundEntry se = soundPool.load("yolib/" + (open ? this.openSoundName : this.closeSoundName));
            // Maps the door x across the landscape view width to -1..1: x 0 gives -1, half the
            // width gives 0 and the full width gives 1.
            float x = this.enterScreenPoint.getX() / this.myRoom.getHouse().getLandscapeView().getWidth() * 2 - 1;
            // pan follows the door position across the view, clamped to [-1, 1]
            se.pan = Math.min(1.0f, Math.max(-1.0f, x));
            // The volume is the fixed value 0.4, which already lies inside the 0..1 clamp.
            se.volume = Math.min(1.0f, Math.max(0.0f, 0.4f));
            se.play();
        }
    }
}
