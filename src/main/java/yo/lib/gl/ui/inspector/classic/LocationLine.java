/*
 * Shows the title of the selected location as a text line and keeps it current by listening to the
 * location manager while attached. Changes are handled by queueing an invalidate and update on the
 * host's thread controller rather than inside the event.
 */
package yo.lib.gl.ui.inspector.classic;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import app.text.layout.StyledTextField;

import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;

import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.moment.MomentModel;

public class LocationLine extends TabletInspectorLine {
	private StyledTextField myTxt;

	private void updateColor() {
		myTxt.setColor(myHost.getTextColor());
		myTxt.setAlpha(myHost.getTextAlpha());
	}

	@Override
	public void doAttach() {
		// The text field is made on the first attach and kept for later ones.
		if (myTxt == null) myTxt = new StyledTextField(myHost.fontStyle);
		myTxt.alignment = 0;
		MomentModel momentModel = myHost.getMomentModel();

		LocationManager locationManager = momentModel.location.getLocationManager();
		// Added on every attach, as doDetach removes it on every detach.
		locationManager.onChange.add(onLocationManagerChange);
	}

	@Override
	public void doDetach() {
		// Looks up the manager the same way doAttach does, so the listener added there is the one
		// removed.
		MomentModel momentModel = myHost.getMomentModel();
		LocationManager locationManager = momentModel.location.getLocationManager();
		locationManager.onChange.remove(onLocationManagerChange);
	}

	@Override
	public DisplayObject getView() {
		return myTxt;
	}

	@Override
	public void onSchemeChange() {
		updateColor();
	}

	@Override
	public void update() {
		MomentModel momentModel = myHost.getMomentModel();
		LocationManager locationManager = momentModel.location.getLocationManager();
		// The selected id is resolved first, and the lookup must find an entry; a missing one
		// throws instead of showing an empty title.
		String id = locationManager.resolveId(locationManager.getSelectedId());

		LocationInfo info = LocationInfoCollection.geti().get(id);
		if (info == null) {
			throw new RuntimeException("info missing for locationId=" + id);
		}
		String s = info.formatTitle();
		myTxt.setText(s);
		updateColor();
	}

	/**
	 * One listener instance per line, so the remove in doDetach matches the add in doAttach.
	 */
	private Listener onLocationManagerChange = new Listener<Event>() {
		@Override
		public void onEvent(Event event) {
			// Returning null satisfies Function0's Unit return type.
			myHost.getThreadController().enqueue(new Function0<Unit>() {
				@Override
				public Unit invoke() {
					myHost.invalidate();
					update();
					return null;
				}
			});
		}
	};
}
