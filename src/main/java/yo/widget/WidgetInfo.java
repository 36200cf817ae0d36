/*
 * Holds one placed widget's persisted settings, namely its id, provider type, location id and
 * display flags. It converts them to and from a JSON object, and clone copies them into a new
 * instance.
 */
package yo.widget;

import app.jsonload.JsonUtil;

import org.json.JSONObject;

public class WidgetInfo implements Cloneable {

	/**
	 * -1 marks an unset id. WidgetHost gives no controller to entries whose providerId is -1.
	 */
	public int widgetId = -1;
    public int providerId = -1;
	public String locationId;
	@Deprecated
    public boolean showLocation = true;
	private boolean showControls = true;
    @Deprecated
    public boolean boldFont;
	/**
	 * Copied by clone but neither written by toJson nor read by fromJson, so it does not survive
	 * persistence.
	 */
	public float scale;
	
	public WidgetInfo(int widgetId, int providerId, String locationId) {
		this.widgetId = widgetId;
		this.providerId = providerId;
		this.locationId = locationId;
	}

	public static WidgetInfo fromJson(JSONObject object) {
		int widgetId = JsonUtil.getInt(object, "id");
		int providerId = JsonUtil.getInt(object, "providerId");
		String locationId = JsonUtil.getString(object, "locationId");
		// When the key is absent, showControls defaults to false for provider 3 and to true for
		// every other provider.
		boolean showControls = JsonUtil.getBoolean(object, "showControls", providerId != 3);
		boolean showLocation = JsonUtil.getBoolean(object, "showLocation", true);
		boolean boldFont = JsonUtil.getBoolean(object, "boldFont", false);
		WidgetInfo result = new WidgetInfo(widgetId, providerId, locationId);
		if (object == null) return result;

		result.setShowControls(showControls);
		result.showLocation = showLocation;
        result.boldFont = boldFont;
		return result;
	}
		
	public void toJson(JSONObject object) {
		// The id is written as a string, while fromJson reads it back through JsonUtil.getInt.
		JsonUtil.putString(object, "id", "" + widgetId);
		JsonUtil.putInt(object, "providerId", providerId);
		JsonUtil.putString(object, "locationId", locationId);
		JsonUtil.putBoolean(object, "showControls", showControls);
		JsonUtil.putBoolean(object, "showLocation", showLocation);
        JsonUtil.putBoolean(object, "boldFont", boldFont);
	}
	
	public boolean isShowControls() {
		return showControls;
	}
	
	@Override
	public Object clone() {
		WidgetInfo c = new WidgetInfo(widgetId, providerId, locationId);
		c.scale = scale;
		c.setShowControls(showControls);
        c.showLocation = showLocation;
        c.boldFont = boldFont;

		return c;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("id=");
		sb.append(widgetId);
		sb.append(", providerId=");
		sb.append(providerId);
		sb.append(", locationId=");
		sb.append(locationId);
		
		return sb.toString();
	}

	public void setShowControls(boolean value) {
		showControls = value;
	}
}
