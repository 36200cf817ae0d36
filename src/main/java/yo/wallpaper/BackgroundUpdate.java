/*
 * Subscribes a listener to the wallpaper model's moment model so that each moment change stops the
 * current controller's renderer and asks the wallpaper to render again. setListening adds or
 * removes that subscription, and stop removes it.
 */
package yo.wallpaper;

import app.core.DebugLog;

import rs.lib.mp.dispatch.ControllerRegistry;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;

import yo.lib.model.location.moment.MomentModel;

public class BackgroundUpdate {
	private WallpaperController host;
	private boolean enabled = false;
	private Listener momentListener = new Listener<Event>(){
		@Override
		public void onEvent(Event invokedEvent) {
			DebugLog.logInfo("BackgroundUpdate.onMomentModelChange()");
			ControllerRegistry.getCurrentController().getRenderer().stop();
			host.getWallpaper().requestRender();
		}
	};

	public BackgroundUpdate(WallpaperController controller) {
		this.host = controller;
	}
	
	public void stop() {
		setListening(false);
	}

	public void setListening(boolean value) {
		// The early return keeps the listener from being added twice, or removed when it was never
		// added.
		if (enabled == value) return;
		enabled = value;
		MomentModel momentModel = host.getWallpaper().getModel().getMomentModel();
		if (!enabled) {
			momentModel.onChange.remove(momentListener);
		}
		else {
			momentModel.onChange.add(momentListener);
		}
	}
	
}
