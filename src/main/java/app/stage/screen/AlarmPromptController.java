/*
 * Shows a two-button alarm prompt over the host StageScreen and reports which button was pressed.
 * The snooze button pulses in scale and the dismiss button wiggles in rotation. show builds the
 * view on first use, starts both animators, fades the view in and switches the host into alarm
 * mode. Either button stores its code in choice and calls reset, which undoes all of that and
 * dispatches resultSignal. clearChoice runs the same teardown with choice left at -1.
 */
package app.stage.screen;

import app.core.DebugLog;
import app.core.DisplayInfo;
import app.events.Signal;
import app.render.TextureSprite;
import app.landscape2.Engine;

import rs.lib.gl.sprite.TextureAtlas;
import rs.lib.gl.control.ContentWrapper;
import rs.lib.gl.control.Button2;
import rs.lib.gl.control.UiControl;
import rs.lib.gl.control.LayoutContainer;
import rs.lib.gl.swipe.layout.LinearCellLayout;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.locale.LocaleManager;

public class AlarmPromptController {
    /**
     * Always dispatched with null by reset, so listeners must read choice to learn the outcome.
     */
    public Signal resultSignal = new Signal<>();
    /*
    -1 not choice
    1 snoze
    2 dismiss;
     */
    public int choice = -1;
    private StageScreen host;
    private boolean active = false;
    private PulseAnimator pulse;
    private WiggleAnimator wiggle;

    public AlarmPromptController(StageScreen host) {
        this.host = host;
    }

    private Button2 createButton() {
        Button2 button = new Button2();
        button.name = "alarm-prompt-button";
        return button;
    }

    /**
     * Stops both animators, which puts the buttons back at rotation 0 and scale 1, and fades the
     * view toward alpha 0. It clears the host's prompt and alarm flags before dispatching, so
     * listeners see the host already out of alarm mode. Requires buildView to have run, since
     * pulse, wiggle and view are created there.
     */
    private void reset() {
        this.active = false;
        this.pulse.stop();
        this.wiggle.stop();
        this.view.setTargetAlpha(0);
        this.host.setAlarmPromptActive(false);
        this.host.setAlarmMode(false);
        this.host.invalidate();
        this.resultSignal.dispatch(null);


    }

    /**
     * The layout gap is 64 DPI-scaled units on tablets and 16 elsewhere, so with a scale of 2 it
     * is 128 or 32. The container starts at alpha 0 and only appears once show sets the target
     * alpha to 1. Both animators run on the stage model's ticker and each moves only the button it
     * wraps.
     */
    public UiControl buildView() {
        float scale = this.host.getStage().getUiManager().getDpiScale();

        LinearCellLayout l = new LinearCellLayout();
        l.setAlignment(2);
        float space = DisplayInfo.isTablet ? 64*scale : 16*scale;
        l.setGap(space);

        LayoutContainer container = new LayoutContainer(l);
        container.setAlpha(0);
        view = container;
        float spaceFactor = 8* scale;
        TextureAtlas atlas = Engine.getInstance().atlas;
        Button2 snoozeButton = this.createButton();
        snoozeButton.init();
        snoozeButton.setGap(spaceFactor);
        snoozeButton.setAlignment(Button2.ALIGN_LEFT);
        snoozeButton.setPendingContent(new TextureSprite(atlas.getTexture("ic_snooze")));
        snoozeButton.ensureLabel().setAlphaKey(LocaleManager.getString("Snooze"));
        // The pulse animator wraps the snooze button.
        this.pulse = new PulseAnimator(this.host.getYostage().getModel().ticker, snoozeButton);
        Button2 button2 = snoozeButton;
        button2.onClick.add((Listener)this.snoozeListener);
        container.addChild(new ContentWrapper(snoozeButton));
        Button2 dismissButton = this.createButton();
        dismissButton.init();
        dismissButton.setGap(spaceFactor);
        dismissButton.setAlignment(Button2.ALIGN_LEFT);
        dismissButton.setPendingContent(new TextureSprite(atlas.getTexture("ic_alarm_off")));
        dismissButton.ensureLabel().setAlphaKey(LocaleManager.getString("Dismiss"));
        // The wiggle animator wraps the dismiss button.
        wiggle = new WiggleAnimator(this.host.getYostage().getModel().ticker, dismissButton);
        Button2 button = dismissButton;
        button.onClick.add((Listener)this.dismissListener);
        container.addChild(new ContentWrapper(dismissButton));
        return view;

    }

    private Listener snoozeListener = new Listener<Event>(){
        @Override
        public void onEvent(Event event) {
            DebugLog.logInfo("Snooze");
            choice = 1;
            AlarmPromptController.this.reset();

        }
    };
    private Listener dismissListener = new Listener<Event>(){
        @Override
        public void onEvent(Event event) {
            DebugLog.logInfo("Dismiss");
            choice = 2;
            AlarmPromptController.this.reset();
        }
    };


    private UiControl view;

    public UiControl getView() {
        return view;
    }

    public boolean isActive() {
        return this.active;
    }

    /**
     * The view is built lazily, so the animators exist before they are started below.
     */
    public void show() {
        if (this.view == null) {
            this.buildView();
        }
        pulse.start();
        wiggle.start();
        this.active = true;
        this.view.setTargetAlpha(1);
        this.host.setAlarmPromptActive(true);
        this.host.setAlarmMode(true);
        this.host.invalidate();
    }

    /**
     * choice is set first so that resultSignal listeners, reached through reset, read -1, meaning
     * no button was pressed.
     */
    public void clearChoice() {
        choice = -1;
        reset();
    }
}
