/*
 * Builds the column of info panels shown on the stage screen and positions them. The constructor
 * creates four panels in a fixed order, adds them to one container and listens to their visibility
 * and size changes. Any such change invalidates the container and the host and then recomputes
 * whether the whole column is shown. Actions and errors from the weather state panel are handed to
 * the main thread, where settings are opened or an error dialog is shown. layoutPanels places each
 * visible panel, either stacked and centred or, without DPI scaling, in the free space between the
 * time indicator and the inspector folder.
 */
package app.stage.screen;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;

import p.b.location.LocationModelHolder;

import app.core.DebugLog;
import app.core.DisplayInfo;
import app.core.SystemContext;

import rs.lib.gl.control.Button2;
import rs.lib.gl.control.UiControl;
import rs.lib.gl.swipe.layout.FrameLayout2;
import rs.lib.core.RsError;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.locale.LocaleManager;
import rs.lib.mp.s.host.ComponentHost;

import yo.activity.MainFragment;
import yo.host.options.GeneralOptions;
import yo.host.YoHost;
import yo.lib.gl.ui.TemperatureIndicator;
import yo.lib.gl.ui.TimeIndicator;
import yo.lib.gl.ui.weather.WeatherStatePanel;
import yo.lib.model.location.moment.MomentModel;

public class InfoFlowController {
	private StageScreen host;
	private SkinnedWidget firstPanel;
	private LandscapePreviewWidget secondPanel;
	private WeatherStatePanel statePanel;
	private VisibilitySlider indicatorPanel;
	public UiControl infoFlowContainer;
	private ArrayList<UiControl> panels;

	private Listener<Event> visibilityListener = new Listener<Event>() {
		@Override
		public void onEvent(Event event) {
			refreshLayout();
		}
	};

	private Listener<Event> resizeListener = new Listener<Event>() {
		@Override
		public void onEvent(Event event) {
			refreshLayout();
		}
	};

	private Listener<Event> pressCancelListener = new Listener<Event>() {

		@Override
		public void onEvent(Event event) {
			// Any change in the HUD swipe position cancels a press in progress on the state panel.
			statePanel.cancelPress();
		}
	};

	private Listener<Event> onActionListener = new Listener<Event>() {

		@Override
		public void onEvent(Event event) {
			// The fragment call is posted to the main thread. The cast to MainFragment holds
			// because this listener is only registered when the fragment is one.
			SystemContext.getInstance().mainThreadDispatcher.postDeferred(() -> {
				((MainFragment)host.getApp().getFragment()).openWeatherSettings();
				return null;
			});
		}
	};

	private Listener onErrorListener = new Listener() {
		@Override
		public void onEvent(Object event) {
			// The error is read when the event fires, before posting, so the dialog shows the
			// error that was current at that moment.
			RsError e = statePanel.getCurrentError();
			SystemContext.getInstance().mainThreadDispatcher.postDeferred(() -> {
				Activity c = host.getApp().getActivity();
				AlertDialog.Builder builder = new AlertDialog.Builder(c);
				builder.setTitle(LocaleManager.getString("Error"));
				// The internal message is preferred; the general error message is the fallback
				// when it is null.
				String message = e.getInternalMessage();
				if (message == null) message = e.getErrorMessage();
				builder.setMessage(message);
				AlertDialog alert = builder.create();
				alert.show();
				return null;
			});

		}
	};

	public InfoFlowController(StageScreen host) {
		this.host = host;
		LocationModelHolder locationHolder = host.getApp().getModel();
		panels = new ArrayList<>();
		FrameLayout2 layout = new FrameLayout2();
		layout.setAlignment(5);
		UiControl container = new UiControl();
		container.name = "info-flow";
		infoFlowContainer = container;

		SkinnedWidget widget = new WeatherIcon2(host.getApp());
		firstPanel = widget;
		panels.add(widget);

		secondPanel = new LandscapePreviewWidget(this.host);
		panels.add(secondPanel);

		MomentModel momentModel = locationHolder.getMomentModel();
		statePanel = new WeatherStatePanel(momentModel);
		boolean showWeatherErrorFeedback = YoHost.getInstance().getAppSettings().getOption("show_weather_error_feedback");
		// Error feedback needs the setting to be on and is always off in web and test builds.
		showWeatherErrorFeedback = showWeatherErrorFeedback && !DebugLog.isWebBuild && !DebugLog.isTestBuild;
		statePanel.showWeatherErrorFeedback = showWeatherErrorFeedback;
		panels.add(statePanel);
		statePanel.setHudReadConflict(this.host.getHudReadConflict());
		// Only the main fragment makes the state panel editable and receives its action and error
		// events.
		boolean isMainFragment = host.getApp().getFragment() instanceof MainFragment;
		statePanel.setEditable(isMainFragment);
		if (isMainFragment) {
			statePanel.onAction.add(onActionListener);
			statePanel.onErrorAction.add(onErrorListener);
		}

		indicatorPanel = new VisibilitySlider(host);

		ComponentHost h = this.host.getStage().getComponentHost();
		indicatorPanel.setFontStyle(h.getBehavior().getSecondaryStyle());
		panels.add(indicatorPanel);
		// The order of panels in the list is the order in which layoutPanels stacks them.
		for (int i = 0, n = panels.size(); i < n; i++) {
			UiControl b = panels.get(i);
			b.onVisibleChange.add(visibilityListener);
			b.onResize.add(resizeListener);
			container.addChild(b);
		}

		this.host.getHud().getSwipeController().positionChanged.add(pressCancelListener);
		// Sets the initial visibility before any panel event has fired.
		updateVisibility();
	}

	private void refreshLayout() {
		infoFlowContainer.invalidate();
		host.invalidate();
		updateVisibility();
	}

	private void updateVisibility() {
		// The column shows on desktop or once the tutorial is complete, and in both cases only
		// while the host has no vertical offset.
		boolean visible = DisplayInfo.isDesktop || GeneralOptions.isTutorialComplete();
		visible = visible && host.getOffsetY() == 0;
		infoFlowContainer.setVisible(visible);
	}

	public void disposePanels() {
		// Listeners are removed before each panel is disposed. Afterwards every panel reference is
		// null, so the controller cannot be used again.
		for (int i = 0, n = panels.size(); i < n; i++) {
			UiControl b = panels.get(i);
			b.onVisibleChange.removeListener(visibilityListener);
			b.onResize.removeListener(resizeListener);
			b.dispose();
		}
		panels.clear();
		panels = null;
		statePanel.onAction.removeListener(onActionListener);
		statePanel.onErrorAction.removeListener(onErrorListener);
		statePanel = null;
		firstPanel = null;
		indicatorPanel = null;
		secondPanel = null;
		host.getHud().getSwipeController().positionChanged.removeListener(pressCancelListener);
	}

	public void onHostResized() {
		updateVisibility();
	}

	public void layoutPanels(float offset) {
		boolean isRtl = LocaleManager.isRtl;
		float scale = host.getStage().getComponentHost().getScale();
		FrameLayout2 layout = new FrameLayout2();
		layout.setAlignment(5);
		UiControl container = new UiControl();
		container.name = "info-flow";
		// With scale 2, insetY is 8 and insetX is 32.
		float insetY = 4 * scale;

		float insetX = 1 * 16 * scale;

		float width = host.getWidth();
		Button2 liveButton = host.getLiveButtonController().getButton();
		if (liveButton.isVisible()) {
			host.getApp().getSleepController().getButton();
		}

		float left = 0;
		float right = 0;
		// total height of the visible panels laid out so far
		float host_y = 0;

		int n = panels.size();
		boolean isFirst = true;

		for (int i = 0; i < n; i++) {
			UiControl b = panels.get(i);
			if (!b.isVisible()) continue;

			boolean isVisibilitySlider = false;
			UiControl t;

			if (b == indicatorPanel && indicatorPanel.isVisible()) {
				// The visibility slider spans the width less four horizontal insets; its y is
				// later forced below the live button.
				indicatorPanel.setWidth(width - 4 * insetX);
				isVisibilitySlider = true;
			}

			// Default placement: stacked below the panels already placed and centred horizontally.
			// With DPI scaling enabled this is kept as it is.
			float y = offset + host_y;
			float x = width / 2 - b.getWidth() / 2;
			if (DisplayInfo.dpiScalingEnabled) {
				if (isFirst) {
					isFirst = false;
				}
			} else {
				// The right-hand obstacle is the inspector folder when it is open and the
				// temperature indicator otherwise.
				t = host.getInspectorFolderController().getFolder();
				TemperatureIndicator temperature = host.getInspectorFolderController().getTemperatureIndicator();
				if (!host.getInspectorFolderController().getFolder().isOpen()) {
					t = temperature;
				}

				// place it to the centre of region between left and right
				right = width - t.getX();
				TimeIndicator timeIndicator = host.getTimeIndicatorController().getIndicator();
				float timeRight = timeIndicator.getX() + timeIndicator.getWidth();
				float rightLimit = timeRight + right + 2 * insetX;
				// Four placements are tried in turn: the row beside the time indicator, the row of
				// the live button, just below the live button, and finally below the obstacle,
				// where right is reset to 0 because the obstacle no longer narrows the row.
				if (width - rightLimit < b.getWidth()) {
					// doesn't fit beside the time, try beside the live button
					rightLimit = liveButton.getX() + liveButton.getWidth() + right + 2 * insetX;
					y = liveButton.getY();
					if (width - rightLimit < b.getWidth()) {
						// place below live button
						rightLimit = right + 2 * insetX;
						y = liveButton.getY() + liveButton.getHeight() + insetY;
						if (width - rightLimit < b.getWidth()) {
							right = 0;
							y = t.getY() + t.getHeight() + insetY;
						}
					}
				}
				left = timeRight + insetX;
				// Centres the panel in the free span. With width 1000, insetX 16, obstacle x 800
				// (right 200), timeRight 300 and panel width 200: left is 316 and right is 316 +
				// (1000 − 532) / 2 − 100 = 450.
				right = left + (width - (timeRight + right + 2 * insetX)) / 2 - b.getWidth() / 2;
				// The panel is pulled left so that it ends one inset before the obstacle; a
				// negative result is then clamped to 0.
				if (right + b.getWidth() > t.getX() - insetX) {
					right = t.getX() - insetX - b.getWidth();
				}

				if (right < 0) {
					right = 0;
				}
				x = right;
			}

			if (isVisibilitySlider) {
				y = liveButton.getY() + liveButton.getHeight() + insetY;
			}

			// Coordinates are truncated to whole pixels.
			b.setX((int)(x));
			b.setY((int)(y));
			host_y += b.getHeight() + insetY;
		}

		infoFlowContainer.setHeight(host_y);
	}
}
