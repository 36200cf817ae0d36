/*
 * Holds one display object and positions itself from world coordinates. Every change of world x, y
 * or z, by setter or by tick, goes through updateLocation to the screen x and y. Movement comes
 * from vx, vy and vz, which tick applies when a ticker's frame signal calls it. That happens only
 * while play is on and a ticker is set, and updateTicking keeps the subscription in step with
 * both. Facing left is shown by negating the content's scale, and disposing unsubscribes from the
 * ticker and dispatches onDisposed.
 */
package rs.lib.gl.actor;

import app.core.FlingPhysics;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.event.Signal;
import rs.lib.time.Ticker;

/**
 * A display object placed by world coordinates. It wraps its content; world x, y and z go
 * through the location transform, when there is one, to the screen position, and otherwise are
 * the screen position. While playing, it is ticked by its ticker with the elapsed milliseconds.
 */
public class Actor extends DisplayObjectContainer {
    public DisplayObject content;
    /**
     * Velocities in world units per second.
     */
    public float vx = 0;
    public float vy = 0;
    public float vz = 0;
    public final Signal<Event> onFlipX = new Signal<Event>();
    public final Signal<ActorEvent> onDisposed = new Signal<ActorEvent>();

    private float worldX = 0;
    private float worldY = 0;
    private float worldZ = 0;
    private float width = 0;
    private float height = 0;
    private boolean flipX = false;
    /**
     * Starts facing right (2), matching the unflipped content.
     */
    private int direction = 2;
    private FlingPhysics projector;
    private ActorHandler locationTransform;
    private boolean play = false;
    private Ticker ticker;
    private final Listener<Event> onTick = new Listener<Event>() {
        @Override
        public void onEvent(Event e) {
            // The ticker's frameDelta is taken as the elapsed milliseconds.
            tick(ticker.frameDelta);
        }
    };

    public Actor(DisplayObject content) {
        this.content = content;
        addChild(content);
    }

    @Override
    protected void doDispose() {
        // Detaching first means no tick can arrive while onDisposed listeners run, or afterwards.
        setTicker(null);
        onDisposed.dispatch(new ActorEvent("disposed", this));
        super.doDispose();
    }

    /**
     * Moves by the velocity over the elapsed time (units per second).
     */
    public void tick(long deltaMs) {
        // At rest nothing moves, so updateLocation is skipped.
        if (vx == 0 && vy == 0 && vz == 0) return;
        // For example, vx of 120 over a 16 ms frame gives t of 0.016 and moves worldX by 1.92.
        float t = deltaMs / 1000f;
        worldX += vx * t;
        worldY += vy * t;
        worldZ += vz * t;
        updateLocation();
    }

    public boolean isIdle() {
        return vx == 0 && vy == 0 && vz == 0;
    }

    public DisplayObjectContainer getContainer() {
        // The content must be a DisplayObjectContainer, or this cast throws.
        return (DisplayObjectContainer) content;
    }

    public float getWorldX() {
        return worldX;
    }

    public void setWorldX(float value) {
        // An unchanged value skips updateLocation, so repeated sets cost nothing; the Y and Z
        // setters do the same.
        if (worldX == value) return;
        worldX = value;
        updateLocation();
    }

    public float getWorldY() {
        return worldY;
    }

    public void setWorldY(float value) {
        if (worldY == value) return;
        worldY = value;
        updateLocation();
    }

    public float getWorldZ() {
        return worldZ;
    }

    public void setWorldZ(float value) {
        if (worldZ == value) return;
        worldZ = value;
        updateLocation();
    }

    public float getScreenX() {
        return getX();
    }

    public void setScreenX(float value) {
        setX(value);
    }

    public float getScreenY() {
        return getY();
    }

    public void setScreenY(float value) {
        setY(value);
    }

    /**
     * Without a location transform the world position is the screen position.
     */
    protected void updateLocation() {
        if (locationTransform != null) {
            // The transform then sets the screen position itself; nothing else is applied here.
            locationTransform.handleActor(this);
            return;
        }
        setX(worldX);
        setY(worldY);
    }

    public void setLocationTransform(ActorHandler value) {
        locationTransform = value;
        // Applied at once; null makes the world position the screen position again.
        updateLocation();
    }

    public FlingPhysics getProjector() {
        return projector;
    }

    public void setProjector(FlingPhysics value) {
        projector = value;
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float value) {
        width = value;
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(float value) {
        height = value;
    }

    /**
     * The content's own scale, without the flip sign.
     */
    public float getDobScale() {
        return Math.abs(content.getScaleX());
    }

    public boolean isFlipX() {
        return flipX;
    }

    /**
     * Mirrors the content horizontally.
     */
    public void setFlipX(boolean value) {
        if (flipX == value) return;
        flipX = value;
        // Negating rather than setting keeps the magnitude: a scale of 2 becomes -2 and back.
        content.setScaleX(-content.getScaleX());
        onFlipX.dispatch(null);
    }

    public int getDirection() {
        return direction;
    }

    /**
     * Direction codes as in app.core.Orientation: 1 is left, 2 is right; facing left flips.
     */
    public void setDirection(int value) {
        direction = value;
        // Any code other than 1 unflips the content. The direction is stored even when the flip
        // does not change.
        setFlipX(value == 1);
    }

    public boolean isPlay() {
        return play;
    }

    public void setPlay(boolean value) {
        if (play == value) return;
        play = value;
        updateTicking();
    }

    public void setTicker(Ticker value) {
        if (ticker == value) return;
        // The old ticker loses the listener before the switch; the new one gets it only while
        // playing.
        if (ticker != null) ticker.frameSignal.removeListener(onTick);
        ticker = value;
        updateTicking();
    }

    private void updateTicking() {
        if (ticker == null) return;
        // Checking hasListener prevents a second subscription. A play setting made while no ticker
        // is set takes effect once a ticker is set.
        boolean listening = ticker.frameSignal.hasListener(onTick);
        if (play && !listening) {
            ticker.frameSignal.add(onTick);
        } else if (!play && listening) {
            ticker.frameSignal.removeListener(onTick);
        }
    }
}
