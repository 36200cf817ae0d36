/*
 * Holds the shared widget appearance settings and the list of placed widgets, kept both in
 * insertion order and indexed by widget id, and converts them to and from JSON. Edits mark the
 * object dirty, and flushChanges then dispatches the listeners signal once and clears the flag.
 * fromJson dispatches the signal on its own after a full parse.
 */
package yo.widget;

import android.util.SparseArray;

import java.util.ArrayList;

import app.jsonload.JsonUtil;
import app.events.Signal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.util.CoreUtils;

public class WidgetSettings implements Cloneable {
	/**
	 * widgets and widgetsById must hold the same entries, and addWidget and removeWidget update
	 * both.
	 */
	private ArrayList<WidgetInfo> widgets = new ArrayList<WidgetInfo>();
	private SparseArray<WidgetInfo> widgetsById = new SparseArray<WidgetInfo>();
	public Signal listeners = new Signal();
	/**
	 * Same Signal instance as listeners.
	 */
	public Signal onChangeSignal = listeners;

	/**
	 * Defaults to 0.4. fromJson resets it to this value before reading the optional key.
	 */
	private float backgroundAlpha = 40f / 100;
	private String iconSet = null;
	private boolean wasCreated = false;
	private boolean dirty = false;
	boolean showControls = true;
	public int theme = 1;
	public int backgroundColor = 0xff02192e;
	public int textColor = 0xffffffff;
	public boolean roundedCorners = true;
    public boolean boldFont;

	public WidgetSettings() {
	}

	public void fromJson(JSONObject json) throws JSONException {
		if (json == null) return;

		// textColor and backgroundColor are read only when "theme" is present; otherwise they keep
		// their current values.
		if (json.has("theme")) {
			theme = JsonUtil.getIntOrDefault(json, "theme", 1);
			textColor = JsonUtil.getInt(json, "textColor");
			backgroundColor = JsonUtil.getInt(json, "backgroundColor");
		}
		
		wasCreated = JsonUtil.getBoolean(json, "wasCreated", false);
		
		backgroundAlpha = 40f / 100;
		if (json.has("backgroundAlpha")) {
			backgroundAlpha = JsonUtil.getFloatOrDefault(json, "backgroundAlpha", backgroundAlpha);
		}
		
		if (json.has("iconSet")) {
			iconSet = JsonUtil.getStringOrDefault(json, "iconSet", "shape");
		}
		
		if (json.has("showControls")) {
			showControls = JsonUtil.getBoolean(json, "showControls", true);
		}

        boldFont = JsonUtil.getBoolean(json, "boldFont", false);

        // Parsed entries are appended to the current containers rather than replacing them. The
        // key is "widget", in the singular.
        JSONArray array = JsonUtil.getArray(json, "widget");
        if (array == null) return;

        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            WidgetInfo info = WidgetInfo.fromJson(object);
            widgetsById.put(info.widgetId, info);
            widgets.add(info);
        }

		if (json.has("roundedCorners")) {
			roundedCorners = JsonUtil.getBoolean(json, "roundedCorners", true);
		}

		listeners.dispatch(null);
	}

    public void toJson(JSONObject json) throws JSONException {
        JsonUtil.putInt(json, "theme", theme);
        JsonUtil.putInt(json, "textColor", textColor);
        JsonUtil.putInt(json, "backgroundColor", backgroundColor);

        JsonUtil.putBoolean(json, "wasCreated", wasCreated);
        JsonUtil.putDouble(json, "backgroundAlpha", backgroundAlpha);
        JsonUtil.putString(json, "iconSet", iconSet);
        JsonUtil.putBoolean(json, "showControls", showControls);
        JsonUtil.putBoolean(json, "roundedCorners", roundedCorners);
        JsonUtil.putBoolean(json, "boldFont", boldFont);

        JSONArray array = new JSONArray();
        json.put("widget", array);

        for (int i = 0, n = widgets.size(); i < n; i++) {
            WidgetInfo info = widgets.get(i);
            JSONObject object = new JSONObject();
            info.toJson(object);
            array.put(object);
        }
    }
	
	public void flushChanges() {
		// Does nothing unless markDirty ran since the last flush, whether through addWidget,
		// removeWidget or a direct call.
		if (!dirty) return;
		dirty = false;
		listeners.dispatch(null);
	}

	@Override
	public Object clone() {
		WidgetSettings c = new WidgetSettings();
		// Both containers are copied shallowly, so the clone shares its WidgetInfo objects with
		// this instance. The dirty flag is copied too.
		c.widgets = (ArrayList<WidgetInfo>)widgets.clone();
		c.widgetsById = (SparseArray<WidgetInfo>)widgetsById.clone();
		c.backgroundAlpha = backgroundAlpha;
		c.iconSet = iconSet;
		c.wasCreated = wasCreated;
		c.dirty = dirty;
		c.showControls = showControls;
		c.textColor = textColor;
		c.backgroundColor = backgroundColor;
		c.theme = theme;
		c.roundedCorners = roundedCorners;
        c.boldFont = boldFont;
		
		return c;
	}

	public float getBackgroundAlpha() {
		return backgroundAlpha;
	}

	public String getIconSet() {
		// A null iconSet reads as "shape"; hasIconSet tells whether one was set explicitly.
		return (iconSet == null) ? "shape" : iconSet;
	}

	public ArrayList<WidgetInfo> getWidgets() {
		return widgets;
	}

	public boolean hasIconSet() {
		return iconSet != null;
	}

	public void markDirty() {
		this.dirty = true;
	}

	/**
	 * An unknown id changes neither container but still marks the settings dirty.
	 */
	public void removeWidget(int id) {
		WidgetInfo info = widgetsById.get(id);
		widgets.remove(info);
		widgetsById.remove(id);
		markDirty();
	}

	public WidgetInfo getWidget(int widgetId) {
		return widgetsById.get(widgetId);
	}

	public void addWidget(WidgetInfo info) {
		widgets.add(info);
		widgetsById.put(info.widgetId, info);
		wasCreated = true;
		markDirty();
	}

	/**
	 * Neither this method nor setIconSet marks the settings dirty, so flushChanges on its own will
	 * not announce these changes.
	 */
	public void setBackgroundAlpha(float alpha) {
		if (backgroundAlpha == alpha) return;
		backgroundAlpha = alpha;
	}

	public void setIconSet(String id) {
		if (CoreUtils.areEqual(iconSet, id)) return;
		iconSet = id;
	}


	/**
	 * Returns the same live list as getWidgets, not a copy.
	 */
	public ArrayList<WidgetInfo> getAll() {
		return widgets;
	}
}
