/*
 * Configures the header's first button and decides what a tap on it does. setup styles the button,
 * hooks its click to layoutListener and subscribes to option changes. A tap posts a write of the
 * tap timestamp to the main thread and immediately runs currentRunnable. By default that runnable
 * posts a request to open the landscape organizer; an active GuideController swaps it out and
 * calls pause/resume. Those calls toggle the highlight and the paused flag that feeds
 * updateVisibility. The icon is grey while paused, when the last tap is missing or too old, or
 * when no landscape is selected. dispose ends any active guide and detaches the options listener.
 */
package app.stage.screen;

import android.os.Bundle;

import app.landscape2.Engine;
import app.core.SystemContext;
import app.events.Signal;
import app.platform.IntentReceiver;
import app.render.TextureSprite;
import rs.lib.gl.control.Button2;
import rs.lib.gl.control.HudAwareSkin;
import rs.lib.gl.sprite.TextureAtlas;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.Stage;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.time.DateUtil;

import yo.activity.MainFragment;
import yo.host.options.GeneralOptions;
import yo.lib.model.repository.Options;

public class GuideManager {
	private HeaderBuilder host;
	/**
	 * Run on every button tap; GuideController replaces it while a guide is active and restores
	 * defaultRunnable when it finishes.
	 */
	public Runnable currentRunnable;
	private boolean paused;
	public Runnable defaultRunnable;
	
	public GuideManager(HeaderBuilder host) {
		this.host = host;
		currentRunnable = defaultRunnable = new Runnable() {
            @Override
            public void run() {
                // The organizer is opened later on the main thread, and not at all if the app
                // context has started disposing by then.
                SystemContext.getInstance().mainThreadDispatcher.post(
                        () -> {
                            if (GuideManager.this.host.getAppContext().isDisposing()) {
                                return null;
                            }
                            ((MainFragment) GuideManager.this.host.getAppContext().getFragment()).getLandscapeOrganizerController().openLandscapeOrganizer(
                                (Bundle) null,
                                (IntentReceiver) null
                            );
                            return null;
                        }
                );
            }
        };
	}
    private boolean disposed = false;
    private boolean monochrome = false;

    private void updateVisibility() {
    	long now = DateUtil.now();
    	long timeStamp = GeneralOptions.getLandscapeButtonTapTimestamp();
    	
    	// 2592000000 ms = 30 days since the last tap
    	boolean timeOut = DateUtil.isZero(timeStamp) || now > timeStamp + 2592000000L;
    	// A zero timestamp, meaning no recorded tap, counts as timed out, so a button that was
    	// never tapped starts grey.
    	boolean monochrome = paused || timeOut || !GeneralOptions.isLandscapeSelected();
    	setMonochrome(monochrome);
    }

    private void applyColor() {
        DisplayObject pendingContent = host.getHeader().firstButton.getPendingContent();
        if (monochrome) {
            // Monochrome mode sets color 0 and drops any colour transform; otherwise the content
            // is tinted white again.
            pendingContent.setColor(0);
            pendingContent.setColorTransform(null);
        } else {
            pendingContent.setColor(0xffffff);
        }

    }
	
	public StageScreen getLandscapeView() {
		StageScreen landscapeView = host.getAppContext().getStageHolder().sceneView;
    	return landscapeView;
	}

	public void setup() {
		StageScreen stageScreen = host.getAppContext().getStageHolder().sceneView;
		Stage stage = stageScreen.getStage();
		float scale = stage.getComponentHost().getScale();
		TextureAtlas atlas = Engine.current().uiAtlas;
		Button2 button = host.getHeader().firstButton;
		// With app role 2 the button is hidden but still fully configured below.
		if (host.getAppContext().getRole() == 2) {
		    button.setVisible(false);
        }
        button.setPaddingLeft(host.padding * scale);
        button.setPaddingRight(host.padding * scale);
        button.setWidth(host.getHeader().buttonSize);
        TextureSprite content = new TextureSprite(atlas.getRegion("landscape"));
        content.setColor(0xffffff);
        button.setPendingContent(content);
        button.setAlphaKey("alpha");
        button.onClick.add(layoutListener);
        // Sets the initial colour; optionsListener keeps it in step with later option changes.
        updateVisibility();
        Options.getRead().onChange.add(optionsListener);
	}
	
	public void pause() {
		((HudAwareSkin)host.getHeader().firstButton.getDefaultSkin()).startHighlight();
    	paused = true;
    	updateVisibility();
	}
	
	public void resume() {
		((HudAwareSkin)host.getHeader().firstButton.getDefaultSkin()).stopHighlight();
    	paused = false;
    	updateVisibility();
	}
	
	public void dispose() {
		disposed = true;
		// hide() runs the guide's finish, which calls resume and setController(null) on this
		// manager.
		if (myGuideController != null) {
			myGuideController.hide();
			myGuideController = null;
		}
		
		Signal<Event> signal =  Options.getRead().onChange;
		// The listener is removed only if present, so dispose does not depend on setup having run.
		if (signal.hasListener(optionsListener)) {
            signal.removeListener(optionsListener);
        }
	}

	private Listener<Event> optionsListener = new Listener<Event>() {
		@Override
		public void onEvent(Event e) {
            // The update is posted to the header's thread controller; disposed is checked when it
            // runs, because dispose may happen in between.
            host.getHeader().getThreadController().post(() -> {
            if (disposed) {
                return null;
            }
            updateVisibility();
                return null;
            });
		}
	};

	public Button2 getView() {
		return host.getHeader().firstButton;
	}
	
	private GuideController myGuideController;
	
	public GuideController getController() {
		return myGuideController;
	}

	private void setMonochrome(boolean monochrome) {
		// Skips repainting when the state is unchanged; the field starts false, which matches the
		// white tint set in setup.
		if (this.monochrome == monochrome) return;
		this.monochrome = monochrome;
		applyColor();
	}
	
	public void setController(GuideController v) {
		// Clearing with null is always allowed; a non-null controller may be set only while the
		// slot is empty.
		if (v != null && myGuideController != null) {
			throw new RuntimeException("myGuideController is already set");
		}
		myGuideController = v;
	}
	
	private Listener<Event> layoutListener = new Listener<Event>() {
		@Override
		public void onEvent(Event e) {
			// The tap timestamp is saved asynchronously, while currentRunnable below runs at once,
			// before that save.
			SystemContext.getInstance().mainThreadDispatcher.post(
                () -> {
                    if (host.getAppContext().isDisposing()) {
                        return null;
                    }
                    GeneralOptions.markLandscapeButtonTapped();
                    Options.getWrite().apply();
                    return null;
                }
            );
			currentRunnable.run();
		}
	};

}
