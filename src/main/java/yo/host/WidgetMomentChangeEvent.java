/*
 * Event of type "wigetMomentChange" that carries a widget id and its Moment.
 */
package yo.host;

import rs.lib.mp.event.Event;
import rs.lib.time.Moment;

public class WidgetMomentChangeEvent extends Event {

    public Moment moment;
    public String widgetId;

	public WidgetMomentChangeEvent(String widgetId, Moment moment) {
		super("wigetMomentChange");
		this.widgetId = widgetId;
		this.moment = moment;
	}

}
