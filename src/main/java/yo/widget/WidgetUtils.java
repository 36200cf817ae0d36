/*
 * Styles a weather icon inside RemoteViews for a chosen icon set. applyIconStyle sets a color
 * filter and alpha for the set, may remap the drawable id to a variant that fits that set, and
 * then sets the image.
 */
package yo.widget;

import android.widget.RemoteViews;

import yo.app.R;
import yo.widget.remote.RemoteViewsHelper;

public class WidgetUtils {
	public static int getIconResource(String iconSet) {
		return R.drawable.weather_icons_color_large_00;
	}

	/**
	 * Sets weather icon to the view.
	 * @param iconSet Set of weather icons (color, colorBright, shape)
	 * @param resourceId resource id
	 */
	public static void applyIconStyle(RemoteViews views, int viewId, String iconSet, int resourceId) {
		if ("shape".equals(iconSet)) {
			// The shape set is drawn at alpha 204 of 255.
			RemoteViewsHelper.setViewColorFilter(views, viewId, 0xffffffff);
			// Icon 15 is swapped for its plain, non-color drawable.
			if (resourceId == R.drawable.weather_icons_color_large_15) {
				resourceId = R.drawable.weather_icons_large_15;
			}
			RemoteViewsHelper.setViewAlpha(views, viewId, 204);
		}
		else if ("colorBright".equals(iconSet)) {
			RemoteViewsHelper.setViewColorFilter(views, viewId, 0xffffff);
			// Assumes ids 32 to 37 are consecutive and in the same order in both drawable
			// families, so offset k maps to bright_large_32 + k.
			if (resourceId >= R.drawable.weather_icons_color_large_32 && resourceId <= R.drawable.weather_icons_color_large_37) {
				resourceId = resourceId - R.drawable.weather_icons_color_large_32
						+ R.drawable.weather_icons_color_bright_large_32;
			}

			// Any id from 40 to 43 collapses to bright icon 20.
			if (resourceId >= R.drawable.weather_color_bright_large_40 && resourceId <= R.drawable.weather_color_bright_large_43) {
				resourceId = R.drawable.weather_icons_color_bright_large_20;
			}

			if (resourceId == R.drawable.weather_icons_color_large_21) {
				resourceId = R.drawable.weather_icons_color_bright_large_21;
			}
			RemoteViewsHelper.setViewAlpha(views, viewId, 255);
		}
		else {
			// Any other set, including "color" or null, keeps the resource id unchanged.
			RemoteViewsHelper.setViewColorFilter(views, viewId, 0xffffff);
			RemoteViewsHelper.setViewAlpha(views, viewId, 255);
		}

		views.setImageViewResource(viewId, resourceId);
	}
}
