/*
 * Base for code that fills a widget's RemoteViews for one WidgetController, whose style supplies
 * the text color. Subclasses supply fillViews and the start and stop hooks.
 */
package yo.widget;

import android.widget.RemoteViews;

public abstract class WidgetRenderer {
	protected boolean active;
	
	protected WidgetController widgetController;

	public WidgetRenderer(WidgetController widgetController) {
		this.widgetController = widgetController;
	}

	public void start() {
		// active is set before onStart runs, and stop does not clear it.
		active = true;
		onStart();
	}

    public void updateViews(RemoteViews views) {
		fillViews(views);
	}
	
	public void stop() {
		onStop();
	}
	
	protected abstract void fillViews(RemoteViews views);
	
	protected abstract void onStart();
	
	protected abstract void onStop();
	
	protected void setText(RemoteViews views, int id, String value) {
		views.setTextViewText(id, value);
		applyTextColor(views, id);
	}
	
	protected void applyTextColor(RemoteViews views, int id) {
		// The OR forces a fully opaque alpha; for example, a style color of 0x00336699 is applied
		// as 0xff336699.
		views.setTextColor(id, 0xff000000 | widgetController.getStyle().textColor);
	}
	
}
