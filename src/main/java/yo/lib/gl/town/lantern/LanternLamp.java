/*
 * Drives one swinging lamp of a lantern. The constructor wraps the lamp container in a
 * VerticalStick with randomised friction and puts a ground light mask under the lantern body.
 * update chooses what swings and shows: a heart graphic when the day's isNotableDate(2) is true,
 * or an egg actor when egg hunting is enabled, fun is allowed and an egg is assigned, otherwise
 * the lamp itself. It also switches the on, off and glow parts and the ground mask by whether it
 * is dark for humans. dispose straightens the lamp, disposes the stick and removes the mask.
 */
package yo.lib.gl.town.lantern;

import rs.lib.gl.display.DisplayUtil;
import rs.lib.gl.stick.VerticalStick;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.display.Point2;

import yo.lib.gl.effects.eggHunt.Egg;
import yo.lib.gl.effects.eggHunt.EggActor;
import yo.lib.gl.effects.eggHunt.EggHuntModel;
import yo.lib.gl.stage.model.LightModel;

public final class LanternLamp {

    /**
     * Supplies graphics by key, the stage model, the view, the vector scale and the distance.
     */
    private final Lantern myHost;
    private DisplayObjectContainer mc;
    /**
     * Added to the ground mask's x position.
     */
    private final float myGroundSpotXShift;

    /**
     * Set from outside; update shows an egg only while this is non-null.
     */
    private Egg egg;
    /**
     * Created lazily in update and dropped once the egg is no longer shown.
     */
    private EggActor eggActor;

    private VerticalStick stick;
    private DisplayObject groundLightMask;
    private DisplayObject heartMc;

    /**
     * Receives measureBounds output so no point is allocated per call.
     */
    private final Point2 tempPoint;

    public LanternLamp(Lantern host, DisplayObjectContainer mc, float groundSpotXShift) {
        myHost = host;
        this.mc = mc;
        myGroundSpotXShift = groundSpotXShift;
        stick = new VerticalStick(this.mc);
        tempPoint = new Point2();
        // Friction is (0.7 + 0.3r)*8 for r in [0, 1), so it ranges from 5.6 up to, but not
        // including, 8, which makes lamps swing differently.
        stick.setFriction((float) (0.7f + 0.3f * Math.random()) * 8);
        stick.setSmoothing(0.98f);
        // The lamp must already sit in a parent that has a "body" child, or construction throws.
        attachGroundLight();
    }

    /**
     * The mask is placed at alpha 0.3 at index 0 of the lamp's parent, so it is drawn behind its
     * siblings. E.g. body x 10, measured (40, 100) and shift 3 put the mask at (33, 100).
     */
    private final void attachGroundLight() {
        DisplayObject groundLight = this.myHost.buildDobForKey("LanternGroundLightMask");
        if (groundLight == null) {
            throw new IllegalStateException("Required value was null.");
        } else {
            groundLight.setAlpha(0.3f);
            groundLight.name = "ground_light_mask_" + ((DisplayObject) this.mc).name;
            DisplayObjectContainer parent = this.mc.parent;
            if (parent == null) {
                throw new IllegalStateException("Required value was null.");
            } else {
                DisplayObjectContainer host = parent;
                DisplayObject body = host.getChildByName("body");
                if (body == null) {
                    throw new IllegalStateException("Required value was null.");
                } else {
                    DisplayUtil.instance.measureBounds(body, this.tempPoint);
                    groundLight.setX(body.getX() + this.tempPoint.getX() / 2.0f + this.myGroundSpotXShift);
                    groundLight.setY(this.tempPoint.getY());
                    host.addChildAt(groundLight, 0);
                    this.groundLightMask = groundLight;
                }
            }
        }
    }

    /**
     * Does nothing when the mask has no parent; the field itself is not cleared.
     */
    private final void detachGroundLight() {
        DisplayObject lightMask = this.groundLightMask;
        if (lightMask != null) {
            DisplayObjectContainer lmp = lightMask.parent;
            if (lmp != null) {
                lmp.removeChild(lightMask);
            }
        }

    }

    public final void dispose() {
        // Resets the tilt the stick applied before the stick is released.
        this.mc.setRotation(0.0F);
        this.stick.dispose();
        this.detachGroundLight();
    }

    public final Egg getEgg() {
        return this.egg;
    }

    public final DisplayObject getGroundLightMask() {
        return this.groundLightMask;
    }

    public final DisplayObjectContainer getMc() {
        return this.mc;
    }

    public final VerticalStick getStick() {
        return this.stick;
    }

    public final void setEgg(Egg egg) {
        this.egg = egg;
    }

    public final void setGroundLightMask(DisplayObject groundLightMask) {
        this.groundLightMask = groundLightMask;
    }

    public final void setMc(DisplayObjectContainer mc) {
        this.mc = mc;
    }

    public final void setStick(VerticalStick stick) {
        this.stick = stick;
    }

    /**
     * ct tints the body and the off part, and lightCt tints the on part and the glow. The lamp
     * itself is hidden whenever a heart or an egg is shown instead.
     */
    public final void update(float[] ct, float[] lightCt) {
        boolean isNotableDate = this.myHost.getStageModel().getDay().isNotableDate(2);
        EggHuntModel eggHuntModel = this.myHost.getStageModel().eggHuntModel;
        boolean showEgg = (eggHuntModel.isEnabled() && this.myHost.getStageModel().haveFun() && this.egg != null);
        this.mc.setVisible(!isNotableDate && !showEgg);
        DisplayObject swingMc;
        if (isNotableDate) {
            // The heart is built once and reused on later updates; if the lamp has no parent, it
            // is kept but not placed on stage.
            if (this.heartMc == null) {
                DisplayObject heart = this.myHost.buildDobForKey("HeartLantern");
                if (heart == null) {
                    throw new IllegalStateException("Required value was null.");
                }
                DisplayObjectContainer parent = this.mc.parent;
                if (parent != null) {
                    parent.addChild(heart);
                }

                this.heartMc = heart;
            }

            DisplayObject currentHeart;
            // The heart follows the lamp's position on each update and becomes the object that
            // swings.
            if ((currentHeart = this.heartMc) != null) {
                currentHeart.setX(this.mc.getX());
                currentHeart.setY(this.mc.getY());
                swingMc = currentHeart;
            } else {
                swingMc = this.mc;
            }
        } else {
            swingMc = this.mc;
        }

        DisplayObject oldHeart;
        // Once the date stops qualifying, the heart is removed and cleared, so it is built again
        // the next time.
        if ((oldHeart = this.heartMc) != null && !isNotableDate) {
            if (oldHeart.parent != null) {
                DisplayObjectContainer parent = this.mc.parent;
                if (parent != null) {
                    parent.removeChild(oldHeart);
                }
            }

            this.heartMc = null;
        }

        DisplayObjectContainer showMc;
        if (showEgg) {
            showMc = null;
            // The actor is wrapped in its own container so the container can be moved while the
            // actor keeps its scale, e.g. vector scale 2 gives 1.3, and its half-turn rotation of
            // pi.
            if (this.eggActor == null) {
                EggActor actor = new EggActor(this.egg, this.myHost.getView());
                DisplayObjectContainer eggContainer = new DisplayObjectContainer();
                eggContainer.addChild(actor);
                DisplayObjectContainer parent = this.mc.parent;
                if (parent != null) {
                    parent.addChild(eggContainer);
                }

                showMc = eggContainer;
                actor.setScale(this.myHost.getVectorScale() * 0.65F);
                actor.setRotation((float) Math.PI);
                actor.distance = this.myHost.getDistance();
                this.eggActor = actor;
            }

            // The container is moved to the lamp's x, and 2*vectorScale below the lamp's y, on
            // each update.
            DisplayObjectContainer actorParent = this.eggActor.parent;
            if (actorParent == null) {
                throw new NullPointerException();
            }

            showMc = actorParent;
            actorParent.setX(this.mc.getX());
            showMc.setY(this.mc.getY() + 2 * this.myHost.getVectorScale());
        } else if (this.eggActor != null) {
            DisplayObjectContainer parent;
            if ((parent = this.mc.parent) != null) {
                DisplayObjectContainer actorParent = this.eggActor.parent;
                if (actorParent == null) {
                    throw new NullPointerException();
                }

                parent.removeChild(actorParent);
            }

            this.eggActor = null;
            showMc = null;
        } else {
            showMc = null;
        }

        // The stick swings the heart when it is present and the lamp otherwise; the egg container
        // is never given to the stick.
        this.stick.setDisplayObject(swingMc);
        LightModel light = this.myHost.getStageModel().light;
        boolean isDark = light.isDarkForHuman();
        DisplayObject body = this.mc.getChildByName("body");
        DisplayObject glow = this.mc.getChildByName("glow");
        DisplayObject lightOn = this.mc.getChildByName("light_on");
        DisplayObject lightOff = this.mc.getChildByName("light_off");
        // The lamp graphic must contain "light_on", "light_off" and "body"; "glow" is optional.
        if (lightOn == null) {
            throw new IllegalStateException("Required value was null.");
        } else if (lightOff == null) {
            throw new IllegalStateException("Required value was null.");
        } else if (body == null) {
            throw new IllegalStateException("Required value was null.");
        } else {
            lightOn.setVisible(isDark);
            lightOff.setVisible(!isDark);
            body.setColorTransform(ct);
            if (glow != null) {
                glow.setVisible(isDark);
            }

            // Only the visible part gets a tint: lightCt for the lit parts in the dark, ct for the
            // off part in daylight.
            if (isDark) {
                lightOn.setColorTransform(lightCt);
                if (glow != null) {
                    glow.setColorTransform(lightCt);
                }
            } else {
                lightOff.setColorTransform(ct);
            }

            DisplayObject lightMask;
            if ((lightMask = this.groundLightMask) != null) {
                // The ground glow shows only in the dark, and not while the heart replaces the
                // lamp.
                lightMask.setVisible(isDark && !isNotableDate);
            }

        }
    }
}
