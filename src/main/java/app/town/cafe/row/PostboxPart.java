/*
 * Postbox scene part whose flag swings up or down when tapped, with a click sound panned to where
 * the postbox sits on screen. doAttach finds the body, snow and flag sprites, starts the flag at
 * -π/2, applies lighting and registers the tap handler. A tap flips isOn, sets the target angle
 * and calls updateAnimation, which puts flagAnimator on the stage ticker. flagAnimator steps the
 * flag toward the target on each tick and removes itself once it arrives. Lighting is applied
 * again when the stage model reports a light change, and doDetach removes both the tick and tap
 * listeners.
 */
package app.town.cafe.row;

import app.audio.SoundManager;
import app.render.RsMotionEvent;
import rs.lib.gl.display.TapDetector;
import rs.lib.mp.color.ColorMath;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.Point2;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.landscape.LandscapeView;
import yo.lib.gl.stage.model.YoStageModelDelta;

public class PostboxPart extends LandscapePart {
    private DisplayObject bodySprite;
    private DisplayObject snowSprite;
    private DisplayObject flagSprite;
    private TapDetector.TapHandler switchListener = new TapDetector.TapHandler() {
        @Override
        public void handle(RsMotionEvent e) {
            playSwitchSound();

            isOn = !isOn;
            // On is an upright flag at angle 0; off is a quarter turn down at -π/2.
            targetRotation = isOn ? 0 : -((float) Math.PI / 2);
            updateAnimation();
        }
    };
    // Turns the flag towards targetRotation and stops once it gets there
    private Listener flagAnimator = new Listener<Event>() {
        @Override
        public void onEvent(Event e) {
            // Angle step = elapsed ms times speed; a 16 ms tick gives 16*π/1000 ≈ 0.050 rad.
            long d = stageModel.ticker.deltaMs;

            final float ROTATION_SPEED = rotationSpeed;
            float dr = d * ROTATION_SPEED;
            if (targetRotation < flagSprite.getRotation()) {
                dr = -dr;
            }

            // True when the step would reach or pass the target; for example, from -0.02 toward 0
            // with a step of 0.05, the sum 0.03 passes 0, so the flag snaps to the target and the
            // animation ends.
            if ((dr > 0) == (flagSprite.getRotation() + dr > targetRotation)) {
                flagSprite.setRotation(targetRotation);
                stageModel.ticker.onTick.remove(flagAnimator);
                isAnimating = false;
            } else {
                flagSprite.setRotation(flagSprite.getRotation() + dr);
            }
        }
    };
    /**
     * Reused buffer that is filled again for each sprite group in updateLight.
     */
    private float[] colorTransform = ColorMath.instance.createIdentity();
    private boolean isOn = false;
    private float targetRotation = 0;
    private boolean isAnimating = false;
    /**
     * Radians per millisecond, so a quarter turn of π/2 takes 500 ms.
     */
    private float rotationSpeed = (float) Math.PI / 1000;
    private Point2 touchPoint = new Point2();
    private TapDetector clickHandler = new TapDetector();

    public PostboxPart(String name, float distance) {
        super(name);
        myDistance = distance;
    }

    private void updateLight() {
        stageModel.findColorTransform(colorTransform, myDistance);
        bodySprite.setColorTransform(colorTransform);
        flagSprite.setColorTransform(colorTransform);

        // The snow sprite may be absent, and when present it uses the snow colour transform.
        if (snowSprite != null) {
            stageModel.findColorTransform(colorTransform, myDistance, "snow");
            snowSprite.setColorTransform(colorTransform);
        }
    }

    @Override
    protected void doAttach() {
        bodySprite = getContentContainer().getChildByName("body");
        snowSprite = null;
        snowSprite = getContentContainer().getChildByName("snow");
        flagSprite = getContentContainer().getChildByName("flag");
        flagSprite.setRotation(-(float) Math.PI / 2);
        updateLight();
        getContentContainer().setInteractive(true);
        clickHandler.addListener(getContentContainer(), switchListener);
    }

    @Override
    protected void doDetach() {
        // The ticker listener is only removed if an animation is running.
        if (isAnimating) {
            stageModel.ticker.onTick.remove(flagAnimator);
        }

        this.clickHandler.removeListener();
    }

    @Override
    protected void doStageModelChange(YoStageModelDelta dm) {
        if (dm.all || dm.light) {
            updateLight();
        }
    }

    private void updateAnimation() {
        // Only a change in animating state is acted on, so repeated taps do not add the animator
        // twice.
        boolean isAnim = flagSprite.getRotation() != targetRotation;
        if (isAnimating == isAnim) return;
        isAnimating = isAnim;

        if (!isAnim) {
            stageModel.ticker.onTick.remove(flagAnimator);
        }

        stageModel.ticker.onTick.add(flagAnimator);
    }

    private void playSwitchSound() {
        LandscapeView view = getView();

        SoundManager soundPool = getYostage().getSoundPool();
        // No sound pool means no sound, but the flag still toggles.
        if (soundPool == null) return;

        SoundManager.SoundEntry sound = soundPool.load("yolib/" + "light_switch_1");

        touchPoint.setX(0);
        // touchPoint's x is set to 0 so the container's local origin is converted to global
        // coordinates.
        Point2 center = getContentContainer().localToGlobal(touchPoint);

        // Stereo pan from the postbox position across the view width
        float pan = view.dob.globalToLocal(center).getX() / view.getWidth() * 2 - 1;
        // Clamped to the pan range of -1 to 1 in case the postbox lies outside the view.
        pan = Math.min(1, Math.max(-1, pan));
        sound.pan = pan;

        // Fixed volume, clamped to the range 0 to 1.
        float v = 0.2f;
        v = Math.min(1, Math.max(0, v));
        sound.volume = v;

        sound.play();
    }
}
