/*
 * Renders a day cell from a fixed buttons layout: it applies the inherited unhighlighted
 * background first, then lets the optional ForecastSettings change the views, so the settings'
 * edits win.
 */
package yo.widget.forecast.cell;

import android.widget.RemoteViews;

import yo.app.R;
import yo.widget.forecast.ForecastSettings;

public class ButtonsCell extends DayCell {
	private ForecastSettings decorator = null;

	public void setDecorator(ForecastSettings value) {
		this.decorator = value;
	}

	@Override
	public RemoteViews getRemoteViews() {
		RemoteViews result = new RemoteViews(this.context.getPackageName(), R.layout.forecast_buttons_cell_layout);
		applyBackground(result, false);
		if (this.decorator != null)
			this.decorator.applyRemoteViews(result);
		return result;
	}
}
