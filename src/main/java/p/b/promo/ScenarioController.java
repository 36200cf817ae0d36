/*
 * Owns the list of promo scenario steps and plays them in turn, wrapping to the first after the
 * last. The constructor applies fixed English locale settings with metric units. It also queues a
 * location manager refresh on the main thread so the new locale is shown. Steps use loadJson() to
 * read weather asset JSON and getController() to reach the app.
 */
package p.b.promo;

import java.io.IOException;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import kotlinx.serialization.json.JsonObject;

import app.core.DebugLog;
import app.core.SystemContext;
import app.core.script.Script;

import app.main.AppController;
import app.main.LocaleManager;

import rs.lib.mp.file.FileUtil;
import rs.lib.util.CoreUtils;

import yo.host.YoHost;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;

public class ScenarioController {

	private AppController controller;

	public LocaleManager.LocaleSettings localeSettings;

	private Script[] scenarios;

	private int index;

	private Script currentScenario;

	public ScenarioController(AppController controller) {
		this.controller = controller;

		float uiScale = DebugLog.uiScale;
		this.scenarios = new Script[] { 
			new DebugTimeWarpState(this),
		};
		this.index = 0;
		
		Location location = this.controller.getModel().getLocation();
		CoreUtils.areEqual(location.getResolvedId(), "2640729");
		LocaleManager.LocaleSettings settings = new LocaleManager.LocaleSettings();
		settings.locale = "en_uk";
		settings.language = "en";
		settings.units = "metric";
		localeSettings = settings;
		
		LocaleManager.apply(settings);
		
		SystemContext.getInstance().mainThreadDispatcher.post(new Function0<Unit>(){
			@Override
			public Unit invoke() {
				LocationManager manager = YoHost.getInstance().getModel().getLocationManager();
				manager.invalidate();
				manager.apply();
				return null;
			}
		});
	}

	/**
	 * Reads "weather/<name>.js" from the assets. A read failure is printed, and then, like a null
	 * result, it is turned into a RuntimeException naming the path, so callers never receive null.
	 */
	public JsonObject loadJson(String name) {
		JsonObject result = null;
		String path = "weather/" + name + ".js";
		try {
			result = FileUtil.readAssetJson(path);
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (result == null) throw new RuntimeException("json load error, path: " + path);
		return result;
	}

	public void restart() {
		this.playNext();
	}

	/**
	 * Cancels the running scenario, wraps the index when it reaches the end, starts the next one
	 * and advances. With the single scenario here, index goes from 0 to 1, and the next call
	 * resets it to 0 and replays the same step.
	 */
	public void playNext() {
		Script currentScenario = this.currentScenario;
		if (currentScenario != null) currentScenario.cancel();
		if (this.index == this.scenarios.length) this.index = 0;
		currentScenario = this.scenarios[this.index];
		this.currentScenario = currentScenario;
		currentScenario.start();
		this.index++;
	}

	public AppController getController() {
		return this.controller;
	}
}
