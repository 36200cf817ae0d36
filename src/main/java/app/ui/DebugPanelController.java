/*
 * Builds and drives a debug HUD panel of buttons over the stage, and switches the model into or
 * out of a debug mode. attach() subscribes to the Q key and to option changes, and each option
 * change queues updateDebugPanel() on the controller's thread. updateDebugPanel() first syncs
 * debug mode, which pins the clock to a fixed time and feeds the location weather from asset JSON.
 * It then creates the panel once, lazily, and only toggles its visibility after that. The buttons
 * fire landscape special events, switch the random landscape, or open a precipitation preset
 * dialog; detach() undoes the subscriptions and frees the sound helper.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.IOException;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import kotlinx.serialization.json.JsonObject;

import app.core.DebugLog;
import app.core.SystemContext;
import app.audio.SoundManager;
import app.render.RsKeyEvent;

import app.main.AppController;
import p.b.location.LocationModelHolder;
import app.stage.screen.StageScreen;

import rs.lib.gl.control.Button2;
import rs.lib.gl.control.LayoutContainer;
import rs.lib.gl.control.UiControl;
import rs.lib.gl.swipe.layout.LinearCellLayout;
import rs.lib.core.Debug2;
import rs.lib.mp.RsRunnable;
import rs.lib.mp.display.Stage;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.file.FileUtil;
import rs.lib.mp.time.DateUtil;
import rs.lib.util.CoreUtils;

import yo.activity.MainActivity;
import yo.app.R;
import yo.host.RandomLandscapeManager;
import yo.host.YoHost;
import yo.host.options.LocationIdStore;
import yo.host.ui.ItemArrayAdapter;
import yo.lib.debug.DebugWeatherUtil;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.model.location.Location;
import yo.lib.model.location.climate.SeasonMap;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.moment.MomentWeatherController;
import yo.lib.model.repository.Options;
import yo.lib.model.weather.model.part.Precipitation;

/**
 * Controller of the debug panel
 */
public class DebugPanelController {

	private AppController controller;

	/**
	 * Only KEYCODE_Q is handled, and it fires the same landscape event as the "q" button; every
	 * other key is ignored.
	 */
	private Listener<RsKeyEvent> keyListener = new Listener<RsKeyEvent>(){

		public void onEvent(RsKeyEvent e) {
			KeyEvent keyEvent = e.getKeyEvent();
			switch (keyEvent.getKeyCode()) {
			case KeyEvent.KEYCODE_Q:
				fireEventQ();
				break;
			}
		}
		
	};

	/**
	 * updateDebugPanel() changes the stage HUD, so it is queued through the controller's thread
	 * controller instead of being run inside the options callback.
	 */
	private Listener optionsListener = new Listener<Event>(){

		public void onEvent(Event e) {
			controller.getThreadController().post(new Function0<Unit>(){

				public Unit invoke() {
					updateDebugPanel();
					return null;
				}}
			);
		}
		
	};

	private Listener qListener;
	private Listener eListener;
	private Listener wListener;
	private boolean debugEnabled = false;
	/**
	 * The asset JSON for current weather and for the forecast is loaded and time-adjusted once,
	 * then reused each time debug mode is turned on again.
	 */
	private JsonObject currentJson;
	private JsonObject forecastJson;
	/**
	 * Created together with the panel and released in detach(); it stays null while the panel has
	 * never been shown.
	 */
	private SoundManager debugHelper;
	private Listener dialogListener;

	private Listener airplaneListener = new Listener<Event>(){
		public void onEvent(Event e) {
			spawnAirplane();
		}
	};

	private Listener waterListener = new Listener<Event>(){
		public void onEvent(Event e) {
			resetWater();
		}
	};

	private LayoutContainer debugPanel;


	public DebugPanelController(AppController controller) {
		this.controller = controller;
		
		qListener = new Listener<Event>() {
			public void onEvent(Event e) {
				fireEventQ();
			}
		};
		wListener = new Listener<Event>() {
			public void onEvent(Event e) {
				fireEventW();
			}
		};
		eListener = new Listener<Event>(){public void onEvent(Event e) {
			fireEventE();
		}};
		
		new Listener<Event>(){
			
			public void onEvent(Event e) {
				YoStage stage = controller.getStageHolder().sceneView.yostage;
				Landscape lv = stage.getLandscape();
				lv.specialEvent("r");
			}
			
		};
		
		// Android dialogs must be built on the main thread, so the button click posts
		// showPresetDialog() to the main thread dispatcher.
		dialogListener = new Listener<Event>(){
		
			public void onEvent(Event e) {
				SystemContext.getInstance().mainThreadDispatcher.post(new Function0<Unit>(){
					public Unit invoke() {
						showPresetDialog();
						return null;
					}
				});
			}
		};
		
		new Listener<Event>(){
		
			public void onEvent(Event e) {
				if (controller.tutorialTask==null) return;
				YoHost.getInstance().getRandomLocationController().getRandomLandscapeManager().switchLandscape();
			}
		};

	}

	/**
	 * The key listener is registered only when the activity is a MainActivity. The final
	 * updateDebugPanel() call brings the panel in line with the current options without waiting
	 * for a change event.
	 */
	public void attach() {
		AppController controller = this.controller;
		Activity activity = controller.getActivity();
		if (activity instanceof MainActivity) {
			MainActivity mainActivity = (MainActivity)activity;
			if (mainActivity == null) return;
			mainActivity.keyBus.add(this.keyListener);
		}
		Options.getRead().onChange.add(this.optionsListener);
		this.updateDebugPanel();
	}

	/**
	 * Mirrors attach(). The key listener is removed only if it is registered, and the sound helper
	 * is released and cleared so that a later panel creation builds a new one.
	 */
	public void detach() {
		AppController controller = this.controller;
		Activity activity = controller.getActivity();
		if (activity instanceof MainActivity) {
			MainActivity mainActivity = (MainActivity)activity;
			if (mainActivity.keyBus.hasListener(this.keyListener)) mainActivity.keyBus.remove(this.keyListener);
		}
		Options.getRead().onChange.remove(this.optionsListener);
		SoundManager soundHelper = this.debugHelper;
		if (soundHelper != null) {
			soundHelper.release();
			this.debugHelper = null;
		}
	}
	
	private void fireEventE() {
		fireEvent("e");
	}

	
	private void fireEventQ() {
		fireEvent("q");
	}

	/**
	 * Debug mode is synced before the panel check, so it follows LocationIdStore even while the
	 * panel stays hidden.
	 */
	private void updateDebugPanel() {
		AppController controller = this.controller;
		StageScreen stageScreen = controller.getStageHolder().sceneView;
		setDebugMode(LocationIdStore.isDebugMode());

		// Both the stored option and Debug2.enabled must be true for the panel to show.
		if (LocationIdStore.isDebugPanelEnabled() && Debug2.enabled) {
			// The panel and its sound helper are created and added to the HUD only on the first
			// enable; later enables just set it visible again.
			if (this.debugPanel == null) {
				this.debugPanel = createDebugPanel();
				this.debugHelper = new SoundManager(controller.getSoundManager());
				stageScreen.getHud().addChild(this.debugPanel);
			}

			LayoutContainer panel = this.debugPanel;
			panel.setVisible(true);
		}
		else {
			UiControl panel;
			// If the panel was never created there is nothing to hide, and the screen is not
			// invalidated.
			if ((panel = this.debugPanel) == null) return;

			panel.setVisible(false);
			// Invalidating the screen makes it redraw without the hidden panel.
			stageScreen.invalidate();
		}
	}

	private void fireEventW() {
		fireEvent("w");
	}

	/**
	 * Despite the button's listener name, this switches the random landscape and schedules the
	 * next download worker with no delay. Both happen only when the manager reports that the
	 * current landscape has been seen.
	 */
	private void resetWater() {
		AppController controller = this.controller;
		StageScreen stageScreen = controller.getStageHolder().sceneView;
		YoStage stage = stageScreen.yostage;

		Landscape landscape = stage.getLandscape();
		SystemContext.getInstance().mainThreadDispatcher.post(new Function0<Unit>() {
			public Unit invoke() {
				RandomLandscapeManager manager = YoHost.getInstance().getShortcutManager().getRandomLandscapeManager();
				if (manager.isCurrentSeen()) {
					manager.switchLandscape();
					manager.scheduleNextDownloadWorker(0L);
				}
				return null;
			}
		});
	}

	/**
	 * The airplane event goes to the landscape right away, while the download worker scheduling is
	 * run through the main thread dispatcher.
	 */
	private void spawnAirplane() {
		AppController controller = this.controller;
		StageScreen stageScreen = controller.getStageHolder().sceneView;
		YoStage stage = stageScreen.yostage;
		Landscape landscape = stage.getLandscape();
		landscape.specialEvent("spawnAirplane");

		SystemContext.getInstance().mainThreadDispatcher.execute(new RsRunnable() {
			public void run() {
				YoHost.getInstance().getShortcutManager().getRandomLandscapeManager().scheduleNextDownloadWorker(0L);
			}
		});
	}

	public LayoutContainer getDebugPanel() {
		return this.debugPanel;
	}

	private LayoutContainer createDebugPanel() {
		AppController controller = this.controller;
		Stage sceneRoot = controller.getStageHolder().getSceneRoot();
		// Sizes are in density-scaled units. For example, a dpi scale of 2 gives 10 spacing and 20
		// padding.
		float dpi = sceneRoot.getUiManager().getDpiScale();

		LinearCellLayout layout = new LinearCellLayout();
		float spacing = 5 * dpi;
		layout.setSpacing(spacing);
		layout.setOverflowMode(7);
		float padding = 10 * dpi;
		layout.setPadding(padding);

		LayoutContainer panel = new LayoutContainer(layout);
		panel.name = "Debug Panel";

		// Six buttons are added in this order: pr (preset dialog), a (airplane), b (landscape
		// switch), then q, w and e (landscape special events).
		Button2 button = new Button2();
		button.init();
		button.ensureLabel().setText("pr");
		button.setAlignment(Button2.ALIGN_CENTER);
		button.onClick.add(this.dialogListener);
		panel.addChild(button);

		button = new Button2();
		button.init();
		button.ensureLabel().setText("a");
		button.setAlignment(Button2.ALIGN_CENTER);
		button.onClick.add(this.airplaneListener);
		panel.addChild(button);

		button = new Button2();
		button.init();
		button.ensureLabel().setText("b");
		button.setAlignment(Button2.ALIGN_CENTER);
		button.onClick.add(this.waterListener);
		panel.addChild(button);

		button = new Button2();
		button.init();
		button.ensureLabel().setText("q");
		button.setAlignment(Button2.ALIGN_CENTER);
		button.onClick.add(this.qListener);
		panel.addChild(button);

		button = new Button2();
		button.init();
		button.ensureLabel().setText("w");
		button.setAlignment(Button2.ALIGN_CENTER);
		button.onClick.add(this.wListener);
		panel.addChild(button);

		button = new Button2();
		button.init();
		button.ensureLabel().setText("e");
		button.setAlignment(Button2.ALIGN_CENTER);
		button.onClick.add(this.eListener);
		panel.addChild(button);

		return panel;
	}

	public void showPresetDialog() {
		AppController controller = this.controller;
		Context context = controller.getContext();
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.simple_list_layout, (ViewGroup)null);
		ListView list = view.findViewById(R.id.list);

		ItemArrayAdapter.Item item1 = new ItemArrayAdapter.Item("default", "default");
		ItemArrayAdapter.Item item2 = new ItemArrayAdapter.Item("light", "light");
		ItemArrayAdapter.Item item3 = new ItemArrayAdapter.Item("regular", "regular");
		ItemArrayAdapter.Item item4 = new ItemArrayAdapter.Item("heavy", "heavy");
		ItemArrayAdapter adapter = new ItemArrayAdapter(context, R.layout.dummy_list_item, R.id.dummy_list_item, new ItemArrayAdapter.Item[]{item1, item2, item3, item4});
		list.setAdapter((ListAdapter)adapter);
		
		// Choosing "default" sets precipitation.error to "notProvided" and leaves mode and
		// intensity as they are. Any other choice clears the error, sets mode to "snow" only when
		// no mode is set, and stores the choice as the intensity. For example, "heavy" with a null
		// mode gives snow at heavy intensity.
		list.setOnItemClickListener((AdapterView.OnItemClickListener) (parent, itemView, index, id) -> {
			ListAdapter listAdapter = list.getAdapter();
			ItemArrayAdapter.Item item = (ItemArrayAdapter.Item) listAdapter.getItem(index);
			String value = item.value;
			MomentWeatherController weatherController = controller.getModel().getMomentModel().weatherController;
			Precipitation precipitation = weatherController.getDebugWeather().sky.precipitation;
			boolean isDefault = CoreUtils.areEqual(value, "default");
			precipitation.error = isDefault ? "notProvided" : null;
			if(!isDefault) {
				if (precipitation.mode == null) {
					precipitation.mode = "snow";
				}
				precipitation.intensity = value;
			}
			// The weather controller is invalidated later on the controller's thread, so it picks
			// up the edited debug precipitation.
			controller.getThreadController().post(new WeatherInvalidateTask(this, weatherController));
		});
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setView(view);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * The special event is delivered to the current landscape on the controller's thread via
	 * execute().
	 */
	private void fireEvent(String eventName) {
		controller.getThreadController().execute(new RsRunnable(){
			public void run() {
				controller.getStageHolder().sceneView.yostage.getLandscape().specialEvent(eventName);
			}
		});
	}

	private void setDebugMode(boolean debugMode) {
		// Repeated calls with the same value do nothing, so the heavy reload below runs only on an
		// actual switch.
		if (this.debugEnabled == debugMode) {
			return;
		}
		this.debugEnabled = debugMode;
		LocationModelHolder controllerModel = this.controller.getModel();
		Location location = controllerModel.getLocation();
		MomentModel model = controllerModel.getMomentModel();
		float timeZone = model.moment.getTimeZone();

		// Turning debug mode off makes the moment go live and clears the debug season and both
		// debug weather JSONs. It then invalidates and applies the model so the change takes
		// effect.
		if (!debugMode) {
			DateUtil.setFixedTime(0);
			model.moment.goLive();
			model.moment.refresh();
			model.day.setDebugSeasonId(null);
			location.weather.current.setDebugJson(null);
			location.weather.forecast.setDebugJson(null);
			model.invalidateAll();
			model.apply();
			return;
		}
		// The fixed local wall time is shifted to GMT by the whole-hour part of the zone. For
		// example, a timeZone of 3.5 is cast to 3 and 10,800,000 ms is subtracted, so the half
		// hour is dropped.
		long gmt = DateUtil.fromComponents(2014, 4, 15, 7, 20, 0) - (int) timeZone * 3600000L;
		DateUtil.setFixedTime(gmt);
		DebugLog.log("TimeUtil.debugGmt=" + gmt + ", timeZone=" + timeZone);
		model.day.setDebugSeasonId(SeasonMap.SEASON_SUMMER);
		model.moment.refresh();
		model.moment.apply();
		long now = DateUtil.now();
		if (this.currentJson == null) {
			try {
				currentJson = FileUtil.readAssetJson("weather/currentForPromo.js");
			} catch (IOException e) {
				e.printStackTrace();
			}
			// If the current-weather asset fails to load, the method returns here. The fixed time
			// and summer season are kept, but no debug weather is set and the model is not
			// invalidated.
			if (currentJson == null) {
				return;
			}
			// The current-weather start time is adjusted using now, while the forecast below is
			// adjusted using the time zone.
			currentJson = DebugWeatherUtil.adjustCurrentDomStartTime(currentJson, now);
		}
		location.weather.current.setDebugJson(currentJson);
		if (this.forecastJson == null) {
			try {
				forecastJson = FileUtil.readAssetJson("weather/forecastForPromo.js");
			} catch (IOException e) {
				e.printStackTrace();
			}
			JsonObject loadedForecast = this.forecastJson;
			// A missing forecast asset ends the method before invalidateAll() and apply(), even
			// though the current-weather JSON was already set.
			if (loadedForecast == null) {
				return;
			}
			forecastJson = DebugWeatherUtil.adjustForecastDomStartTime(loadedForecast, timeZone);
		}
		location.weather.forecast.setDebugJson(this.forecastJson);
		model.invalidateAll();
		model.apply();
	}
}
