/*
 * Turns the header's second button into an overflow-menu button. init must run first, since it
 * assigns the button, sets padding, width and icon, and attaches both listeners. On its first add
 * to the stage the button may start a highlight when an offer discount is active and unseen. A
 * click stops any highlight, opens the overflow menu on the main thread and marks the discount
 * sale as seen. dispose sets a flag that pending click work checks, stops a running highlight and
 * drops the button.
 */
package app.stage.screen;

import app.landscape2.Engine;

import app.core.DebugLog;
import app.core.SystemContext;
import app.render.TextureSprite;

import rs.lib.gl.control.Button2;
import rs.lib.gl.control.HudAwareSkin;
import rs.lib.gl.sprite.TextureAtlas;
import rs.lib.core.Debug2;
import rs.lib.core.Log2;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;

import yo.activity.MainFragment;
import yo.host.YoHost;
import yo.host.options.HostOptions;
import yo.host.options.GeneralOptions;
import yo.host.options.OfferOptions;
import yo.host.remoteconfig.RemoteConfigController;

public class PressHandlerSetup {
    private HeaderBuilder owner;
    private Button2 button;
    private boolean disposed;
    /**
     * Removes itself first, so the highlight decision is made only once per init.
     */
    private Listener<Event> addedToStageListener = new Listener<Event>() {

        @Override
        public void onEvent(Event event) {
            button.getOnAddedToStage().remove(addedToStageListener);
            boolean highlightMenuButton;

            RemoteConfigController config = YoHost.getInstance().getAppSettings();
            // With no discount this is false, and the hasDiscount condition below fails anyway.
            boolean menuButtonAlreadyHighlighted = config.hasDiscount() ? OfferOptions.isFeatureSeen(config.getDiscountSaleName()) : false;
            // Highlighting needs all of these: an available offer, a completed tutorial, a tapped
            // landscape button, an active discount, and a sale not yet seen.
            highlightMenuButton = YoHost.getInstance().getModel().getOfferController().isAvailable() && GeneralOptions.isTutorialComplete() && GeneralOptions.isLandscapeButtonTapped() && config.hasDiscount() && !menuButtonAlreadyHighlighted;
            if (highlightMenuButton) {
                ((HudAwareSkin) button.getDefaultSkin()).startHighlight();
            }
        }
    };
    private Listener<Event> clickHandler = new Listener<Event>() {

        @Override
        public void onEvent(Event event) {
            HudAwareSkin skin = (HudAwareSkin) button.getDefaultSkin();
            if (skin.isHighlighting()) {
                skin.stopHighlight();
            }
            // Menu work runs later on the main thread and is skipped if dispose has run in the
            // meantime.
            SystemContext.getInstance().mainThreadDispatcher.postDeferred(() -> {
                if (disposed) {
                    return null;
                }

                MainFragment fragment = (MainFragment) owner.getAppContext().getFragment();
                // A missing fragment is reported with the app's disposing state rather than
                // causing a null dereference.
                if (fragment == null) {
                    throw new IllegalStateException("fragment is null, app.isDisposing()=" + owner.getAppContext().isDisposing());
                }
                fragment.getOverflowMenuController().showMenu();
                RemoteConfigController config = YoHost.getInstance().getAppSettings();
                String name = config.getDiscountSaleName();
                YoHost.getInstance().getModel();
                // Marking the sale seen makes menuButtonAlreadyHighlighted true for that sale
                // name, so later inits do not highlight again.
                boolean markSaleSeen = HostOptions.isOffersEnabled() && config.hasDiscount() && !OfferOptions.isFeatureSeen(name);
                if (markSaleSeen) {
                    OfferOptions.markFeatureSeen(name);
                }
                return null;
            });
        }
    };

    public PressHandlerSetup(HeaderBuilder owner) {
        this.owner = owner;
    }

    public void dispose(){
        disposed = true;
        // The highlight is stopped only while the button is still on a stage.
        if (button.getStage() != null) {
            HudAwareSkin skin = (HudAwareSkin)button.getDefaultSkin();
            if (skin.isHighlighting()) {
                try {
                    skin.stopHighlight();
                } catch (Exception e) {
                    String message = "Unexpected crash, cause...\n" + Log2.stackTraceOf(e);
                    if (Debug2.isTracing) throw new RuntimeException(message);
                    DebugLog.logSevere(message);
                }
            }
        }
        button = null;
    }

    public void init() {
        float density = owner.getAppContext().getStageHolder().sceneView.getStage().getComponentHost().getDensity();

        TextureAtlas atlas = Engine.current().uiAtlas;
        button = owner.getHeader().secondButton;
        // When the app role is 2 the button is hidden but still configured.
        if (owner.getAppContext().getRole() == 2) {
            button.setVisible(false);
        }
        // Padding is scaled by density, while the width comes from the header's buttonSize
        // unchanged.
        button.setPaddingLeft(owner.padding * density);
        button.setPaddingRight(owner.padding * density);
        button.setWidth(owner.getHeader().buttonSize);
        button.setPendingContent(new TextureSprite(atlas.getRegion("ic_more_vert_white_24dp")));
        button.setAlphaKey("alpha");
        button.onClick.add(clickHandler);
        button.getOnAddedToStage().add(addedToStageListener);

    }
}
