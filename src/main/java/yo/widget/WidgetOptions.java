/*
 * Carries a widget's size bounds in dp. They are built either from explicit values or from the
 * option bundle the AppWidgetManager supplies, and can be copied or formatted for logs.
 */
package yo.widget;

import android.appwidget.AppWidgetManager;
import android.os.Bundle;

public class WidgetOptions {
	public int minHeight;
	public int maxHeight;
	public int minWidth;
	public int maxWidth;

	/**
	 * Arguments go width before height, with the min pair first: minWidth, minHeight, maxWidth,
	 * maxHeight.
	 */
	public WidgetOptions(int minWidth, int minHeight, int maxWidth, int maxHeight) {
		this.minWidth = minWidth;
		this.minHeight = minHeight;
		this.maxHeight = maxHeight;
		this.maxWidth = maxWidth;
	}

	private WidgetOptions() {
	}

	public WidgetOptions(Bundle mainOptions) {
		// Missing keys leave a field at 0; for example, an empty bundle gives all zeros.
		this.maxWidth = mainOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 0);
		this.minWidth = mainOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0);
		this.maxHeight = mainOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 0);
		this.minHeight= mainOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 0);
	}

	/**
	 * Returns false when minWidth is 0, which is also what a bundle without that key produces.
	 */
	public boolean hasMinWidth() {
		return this.minWidth != 0;
	}

	@Override
	public String toString() {
		return String.format("WidgetOptions:maxW=%d,maxH=%d,minW=%d,minH=%d", maxWidth, maxHeight, minWidth, minHeight);
	}

	@Override
	public WidgetOptions clone() {
		WidgetOptions result = new WidgetOptions();
		result.maxWidth = maxWidth;
		result.minWidth = minWidth;
		result.maxHeight = maxHeight;
		result.minHeight = minHeight;
		
		return result;
	}
}
