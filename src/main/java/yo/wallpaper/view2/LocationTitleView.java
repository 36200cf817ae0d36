/*
 * Shows the wallpaper location's title briefly when it changes. A listener on the location's
 * onChange event sets the newly formatted title, shows the label and restarts hideTimer, whose
 * tick hides the label again. Each handled change also invalidates the owning controller, so it
 * can re-centre this view.
 */
package yo.wallpaper.view2;

import app.text.layout.StyledTextField;

import rs.lib.gl.control.LayoutContainer;
import rs.lib.gl.swipe.layout.FrameLayout2;
import rs.lib.gl.swipe.layout.LayoutAlgorithm;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.s.host.ComponentHost;
import rs.lib.mp.time.Timer;
import rs.lib.util.CoreUtils;

import yo.lib.model.location.Location;

public class LocationTitleView extends LayoutContainer {
	public StyledTextField titleLabel;
	private Timer hideTimer;
	private BaseWallpaperViewController controller;
	private Listener<Event> locationListener = new Listener<Event>() {
		@Override
		public void onEvent(Event e) {
			Location location = controller.getWallpaper().getModel().getLocation();
			location.getId();
			// While the renderer is active the event is dropped entirely, including the controller
			// invalidation below.
			if (getStage().getRenderer().isActive()) {
				return;
			}
			// A location without info is treated as an error; the message carries both the id and
			// the resolved id.
			if (location.getInfo() == null) {
				throw new RuntimeException("locataion.getInfo() is null, id=" + location.getId() + ", resolvedId=" + location.getResolvedId());
			}
			String newTitle = location.getInfo().formatTitle();
			String oldTitle = titleLabel.getText();
			// Only a different title resets and restarts the hide timer; the same title leaves the
			// label untouched.
			if (!CoreUtils.areEqual(oldTitle, newTitle)) {
				titleLabel.setText(newTitle);
				titleLabel.setVisible(true);
				updateColor();
				invalidate();
				hideTimer.reset();
				hideTimer.start();
			}
			controller.invalidate();
		}
	};

	private Listener<Event> hideListener = new Listener<Event>() {
		@Override
		public void onEvent(Event e) {
			titleLabel.setVisible(false);
		}
	};

	public LocationTitleView(BaseWallpaperViewController controller) {
		super(createLayout());

		this.controller = controller;

		ComponentHost componentHost = controller.getStage().getComponentHost();

		titleLabel = new StyledTextField(controller.stage.mediumFontStyle);

		titleLabel.setText("");

		addChild(titleLabel);
		// Created with the arguments 2000 and 1; its tick event hides the label.
		hideTimer = new Timer(2000, 1);
		hideTimer.getTickEvent().add(hideListener);
		this.controller.getWallpaper().getModel().getLocation().onChange.add(locationListener);
	}

	private static LayoutAlgorithm createLayout() {
		return new FrameLayout2();
	}

	private void updateColor() {
		// Without a stage there is no component host to read the color and alpha from, so the
		// label keeps its current style.
		if (getStage() == null) return;
		ComponentHost lib = getStage().getComponentHost();
		int color = lib.getInt("color");
		float alpha = lib.getFloat("alpha");
		titleLabel.setColor(color);
		titleLabel.setAlpha(alpha);
	}

	@Override
	protected void doDispose() {
		// Removes both listeners and stops the timer, so no title or hide event reaches a disposed
		// view.
		controller.getWallpaper().getModel().getLocation().onChange.remove(locationListener);
		hideTimer.getTickEvent().remove(hideListener);
		hideTimer.stop();
		hideTimer = null;
	}
}
