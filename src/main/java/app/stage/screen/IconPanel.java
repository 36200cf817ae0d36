/*
 * A control that draws an overlay sprite centred on a background sprite and tints both from the
 * component host's style values. doInit reads both sprite fields, so they must be assigned by
 * then. It sizes the control to the background and puts the pivot at the background's centre. A
 * style-change listener is attached only while the control is on a stage, and colors are reapplied
 * once on attach and again on each style change.
 */
package app.stage.screen;

import app.render.TextureSprite;

import rs.lib.gl.control.UiControl;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.s.host.ComponentHost;

public class IconPanel extends UiControl {
    public TextureSprite background;
    public TextureSprite overlay;

    /**
     * Attached in doStageAdded and detached in doStageRemoved, so style changes are ignored while
     * off stage.
     */
    private Listener<Event> colorListener = new Listener<Event>() {

        @Override
        public void onEvent(Event event) {
            updateColor();

        }
    };

    /**
     * The background takes backgroundColor and backgroundAlpha, and the overlay takes color and
     * alpha. Needs a stage, since the host is reached through getStage().
     */
    private void updateColor() {
        ComponentHost componentHost = getStage().getComponentHost();
        int backgroundColor = componentHost.getColor("backgroundColor");
        float alpha = componentHost.getFloat("backgroundAlpha");
        background.setColor(backgroundColor);
        background.setAlpha(alpha);

        backgroundColor = componentHost.getColor("color");
        alpha = componentHost.getFloat("alpha");
        overlay.setColor(backgroundColor);
        overlay.setAlpha(alpha);

    }

    @Override
    protected void doInit() {
        background.setFiltering(1);
        addChild(background);
        setSize(background.getWidth(), background.getHeight());
        setPivotX(background.getWidth() / 2);
        setPivotY(background.getHeight() / 2);
        overlay.setFiltering(1);
        addChild(overlay);
        // Centres the overlay on the background, for example a 96-wide background and a 48-wide
        // overlay give x = 48 - 24 = 24.
        overlay.setX(background.getWidth() / 2 - overlay.getWidth() / 2);
        overlay.setY(background.getHeight() / 2 - overlay.getHeight() / 2);

    }

    @Override
    protected void doStageAdded() {
        super.doStageAdded();
        getStage().getComponentHost().getOnStyleChange().add(colorListener);
        updateColor();
    }

    @Override
    protected void doStageRemoved() {
        super.doStageRemoved();
        getStage().getComponentHost().getOnStyleChange().remove(colorListener);
    }
}
