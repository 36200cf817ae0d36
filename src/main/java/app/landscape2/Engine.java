/*
 * Keeps one Engine per thread in a static map: the constructor registers the engine under the
 * given thread, and current looks it up for the calling thread, so a thread with no registered
 * engine gets null. getInstance, getThreadInstance and get all return current. dispose removes the
 * engine from the map and disposes the UI atlas, weather UI and icon picker.
 */
package app.landscape2;

import java.util.HashMap;

import rs.lib.gl.sprite.TextureAtlas;

import yo.lib.gl.ui.weather.WeatherIconPicker;
import yo.lib.gl.ui.weather.WeatherUi;

public class Engine {
	private static HashMap<Thread, Engine> instances = new HashMap<Thread, Engine>();
	public TextureAtlas uiAtlas;
	/**
	 * The UI atlas of the screen density, set once the app's UI layer has loaded.
	 */
	public TextureAtlas atlas;
	public WeatherUi weatherUi = new WeatherUi();
	private Thread thread;
	private WeatherIconPicker iconPicker;

	private Engine (Thread thread) {
		this.thread = thread;
		// The map is guarded by the class lock, the same lock the static synchronized current
		// holds.
		synchronized (Engine.class) { instances.put(thread, this); }
		iconPicker = new WeatherIconPicker();
	}
	
	static public Engine create(Thread thread) {
		return new Engine(thread);
	}
	
	public static synchronized Engine current() {
		return instances.get(Thread.currentThread());
	}
	
	public static Engine getInstance() {
		return current();
	}

	public static Engine getThreadInstance() {
		return current();
	}

	public static Engine get() {
		return current();
	}

	public WeatherIconPicker getIconPicker() {
		return iconPicker;
	}
	
	public synchronized void dispose() {
		synchronized (Engine.class) { instances.remove(thread); }
		thread = null;
		if (uiAtlas != null) {
			uiAtlas.dispose();
			uiAtlas = null;
		}
		
		if (weatherUi != null) {
			weatherUi.dispose();
			weatherUi = null;
		}
		
		if (iconPicker != null) {
			iconPicker.dispose();
			iconPicker = null;
		}
	}

}
