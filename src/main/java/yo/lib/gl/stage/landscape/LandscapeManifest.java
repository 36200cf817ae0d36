/*
 * Holds a landscape manifest and converts it to and from JSON: name, type, version numbers,
 * publish flag, optional per-orientation pivot and undisclosed-size data, and a list of views.
 * readJson fills the fields from a root object whose own fields also describe the default view,
 * with extra views under a views array. writeJson emits the root fields and the default view. The
 * constructor and each read place a default view at index 0.
 */
package yo.lib.gl.stage.landscape;

import android.annotation.SuppressLint;
import android.content.res.Configuration;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;

import app.core.DebugLog;
import app.jsonload.JsonUtil;
import app.render.Vector2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.mp.display.Point2;
import rs.lib.util.CoreUtils;

public class LandscapeManifest {
    /**
     * readJson uses DEFAULT_VERSION when formatVersion is absent, so JSON without it reads as
     * format 1, while a new manifest reports 2.
     */
    public static final int CURRENT_FORMAT_VERSION = 2;
    public static final int DEFAULT_VERSION = 1;
    public static final String KEY_UNDISCLOSED_SIZE = "undisclosedSize";
    public static final String KEY_WIDTH = "width";
    public static final String KEY_HEIGHT = "height";
    private int myVersion = DEFAULT_VERSION;
    private int myFormatVersion = CURRENT_FORMAT_VERSION;
    private String myName = null;
    public int drawableId = -1;

    private ArrayList<LandscapeViewManifest> myViews = new ArrayList<LandscapeViewManifest>();
    private OrientationInfo myLandscapeInfo;
    private OrientationInfo myPortraitInfo;
    private String myType = null;
    private boolean myAllowPublish;

    public LandscapeManifest() {
        myViews.add(new LandscapeViewManifest(this));
    }

    @SuppressWarnings("unused")
    public static class LandscapeFormatException extends RuntimeException{
        public LandscapeFormatException(String message) {
            super(message);
        }
    }

    public static LandscapeManifest loadJson(InputStream in) throws JSONException {
        JSONObject json = JsonUtil.readJson(in);
        LandscapeManifest manifest = new LandscapeManifest();
        manifest.readJson(json);
        return manifest;
    }

    /**
     * Pivot and undisclosed size for one screen orientation. copy is a shallow clone, so a copy
     * shares its Vector2 and Point2 with the original.
     */
    @SuppressLint("DefaultLocale")
	public static class OrientationInfo implements Cloneable {
		private Vector2 myUndisclosedSize;
		private Point2 myPivot;

		public OrientationInfo() {
        }

		@Override
		protected Object clone() throws CloneNotSupportedException {
			return super.clone();
		}

		public OrientationInfo copy() {
			try {
				return (OrientationInfo)clone();
			}
			catch (CloneNotSupportedException e) {
                return null;
			}
		}

        @Override
		public boolean equals(Object object) {
			// Fields are compared after rounding, so pivot x values of 10.4 and 9.6 both round to
			// 10 and count as equal.
			if (!(object instanceof OrientationInfo)) return false;
			OrientationInfo other = (OrientationInfo)object;
			if (this == object) return true;
			boolean equals = true;
			if (Math.round(myPivot.getX()) != Math.round(other.myPivot.getX())) equals = false;
			else if (Math.round(myPivot.getY()) != Math.round(other.myPivot.getY())) equals = false;
			else if(Math.round(myUndisclosedSize.y) != Math.round(other.myUndisclosedSize.y)) equals = false;
            else if(Math.round(myUndisclosedSize.x) != Math.round(other.myUndisclosedSize.x)) equals = false;

			return equals;
		}

		public Vector2 getUndisclosedSize() {
			return myUndisclosedSize;
		}

		public Point2 getPivot() {
			return myPivot;
		}

		public void setUndisclosedSize(Vector2 value) {
			myUndisclosedSize = value;
		}

		public void setPivot(Point2 value) {
			myPivot = value;
		}

		@Override
		public String toString() {
			// Locale.US keeps the decimal separator a dot whatever the device locale.
			return String.format(Locale.US, "pivotX=%f, pivotY=%f", myPivot.getX(), myPivot.getY());
		}
	}
	

	/**
	 * Returns null when the key is absent, or after logging when undisclosedSize has no width.
	 * Pivot coordinates are read as ints and sizes are rounded, so a width of 1023.6 becomes 1024.
	 */
	private OrientationInfo readOrientationJson(JSONObject json, String key) {
		JSONObject jo = JsonUtil.getObject(json, key);
        OrientationInfo orientationInfo = null;
		if (jo != null) {
            JSONObject joPivot = JsonUtil.getObject(jo,"pivot");
			orientationInfo = new OrientationInfo();
			orientationInfo.setPivot(new Point2(JsonUtil.getInt(joPivot, "x"), JsonUtil.getInt(joPivot, "y")));

            JSONObject joUndisclosed = JsonUtil.getObject(jo, KEY_UNDISCLOSED_SIZE);
			Vector2 undisclosedSize = new Vector2();
			if(!joUndisclosed.has(KEY_WIDTH)) {
                DebugLog.failWithStack("width missing");
                String details = "pivot.x=" + orientationInfo.getPivot().getX();
				DebugLog.analyticsAssertLabeled("LandscapeInfo, read undisclosed-width", details);
                return null;
            }
			undisclosedSize.x = Math.round(JsonUtil.getFloat(joUndisclosed, KEY_WIDTH));
			undisclosedSize.y = Math.round(JsonUtil.getFloat(joUndisclosed, "height"));
			orientationInfo.setUndisclosedSize(undisclosedSize);
		}
		return orientationInfo;
	}

	private void writeOrientationJson(OrientationInfo orientationInfo, JSONObject parentJo, String key) {
		JSONObject jo;

        jo = JsonUtil.resetObject(parentJo, key);

        JSONObject joPivot = JsonUtil.resetObject(jo, "pivot");
        JsonUtil.putInt(joPivot, "x", Math.round(orientationInfo.getPivot().getX()));
        JsonUtil.putInt(joPivot, "y", Math.round(orientationInfo.getPivot().getY()));
		// A NaN width throws after the pivot has already been written into the parent object.
		if (Float.isNaN(orientationInfo.getUndisclosedSize().x)) throw new RuntimeException("width missing");
        JSONObject joUndisclosedSize = JsonUtil.resetObject(jo, KEY_UNDISCLOSED_SIZE);
		JsonUtil.putInt(joUndisclosedSize, KEY_WIDTH, Math.round(orientationInfo
                .getUndisclosedSize().x));
		JsonUtil.putInt(joUndisclosedSize, KEY_HEIGHT, Math.round(orientationInfo
                .getUndisclosedSize().y));
	}

	/**
	 * Malformed JSON is logged and leaves the manifest unchanged.
	 */
	public void deserialize(String jsonString) {
        JSONObject json = null;
		try {
			json = new JSONObject(jsonString);
		}
		catch (JSONException e) {
			DebugLog.logThrowable(e);
			return;
		}
		readJson(json);
	}


	/**
	 * readJson and the constructor both put the default view at index 0.
	 */
	public LandscapeViewManifest getDefaultView() {
		return myViews.get(0);
	}

	public int getFormatVersion() {
		return myFormatVersion;
	}

	public synchronized String getName() {
		return myName;
	}

	/**
	 * Accepts only the Configuration portrait and landscape constants and throws otherwise. The
	 * result is null when that orientation was never read or set.
	 */
	public synchronized  OrientationInfo getOrientationInfo(int orientation) {
		OrientationInfo orientationInfo = null;
		switch (orientation) {
		case Configuration.ORIENTATION_PORTRAIT:
			orientationInfo = myPortraitInfo;
			break;
		case Configuration.ORIENTATION_LANDSCAPE:
			orientationInfo = myLandscapeInfo;
			break;
		default:
			throw new IllegalArgumentException("orienation=" + orientation);
		}
		return orientationInfo;
	}

	public synchronized String getType() {
		return myType;
	}

	public int getVersion() {
		return myVersion;
	}

	public ArrayList<LandscapeViewManifest> getViews() {
		return myViews;
	}

	public boolean isAllowPublish() {
		return myAllowPublish;
	}

	/**
	 * With both cleared, writeJson omits the portrait and landscape objects.
	 */
	public synchronized void resetDisplayModeParams() {
        myLandscapeInfo = null;
        myPortraitInfo = null;
    }

	public void saveJson(OutputStream out) {
		JSONObject jo = new JSONObject();
		writeJson(jo);
		JsonUtil.writeJson(out, jo);
	}

	public String serializeToString() {
		JSONObject jo = new JSONObject();
		writeJson(jo);
		return JsonUtil.toJsonString(jo);
	}

	public void setAllowPublish(boolean allowPublish) {
		this.myAllowPublish = allowPublish;
	}

	public synchronized void setName(String value) {
		if (CoreUtils.areEqual(myName, value)) return;
		myName = value;
	}

	public synchronized void setOrientationInfo(int orientation, OrientationInfo value) {
		switch (orientation) {
		case Configuration.ORIENTATION_PORTRAIT:
			myPortraitInfo = value;
			break;
		case Configuration.ORIENTATION_LANDSCAPE:
			myLandscapeInfo = value;
			break;
		default:
			throw new IllegalArgumentException("orienation=" + orientation);
		}
	}

	public synchronized void setType(String value) {
		if (CoreUtils.areEqual(myType, value)) return;
		myType = value;
	}


	/**
	 * A null object leaves the manifest unchanged. type falls back to picture, and version and
	 * formatVersion fall back to DEFAULT_VERSION. A missing orientation key leaves that
	 * orientation null.
	 */
	public synchronized void readJson(JSONObject json) {
        if(json == null) return;
        String type = JsonUtil.getString(json, "type");
        if(type == null)type = "picture";
        myAllowPublish = JsonUtil.getBoolean(json, "allowPublish", false);
        myName = JsonUtil.getString(json, "name");
        myType = type;
        myVersion = JsonUtil.getIntOrDefault(json, "version", DEFAULT_VERSION);
        myFormatVersion = JsonUtil.getIntOrDefault(json, "formatVersion", DEFAULT_VERSION);
        myPortraitInfo = readOrientationJson(json,"portrait");
        myLandscapeInfo = readOrientationJson(json, "landscape");

        // The list is rebuilt from scratch: the root object supplies the default view at index 0,
        // then each views entry adds a view with its own id.
        myViews.clear();
        LandscapeViewManifest defView = new LandscapeViewManifest(this);
        defView.readJson(json);
        myViews.add(defView);

        JSONArray viewArray = JsonUtil.getArray(json,"views");
        if(viewArray != null){
            int c = viewArray.length();
            for(int i = 0; i < c; i++){
                JSONObject viewJson = JsonUtil.getObject(viewArray, i);
                LandscapeViewManifest view = new LandscapeViewManifest(this);
                view.setId(JsonUtil.getString(viewJson, "id"));
                view.readJson(viewJson);
                myViews.add(view);
            }
        }
        if(myViews.size() == 0) throw new IllegalStateException("myViews size is 0");

    }

    @SuppressWarnings("StringBufferReplaceableByString")
	@SuppressLint("DefaultLocale")
    @Override
	public synchronized String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("name=");
		sb.append(myName);
		sb.append(", ");
		sb.append("type=");
		sb.append(myType);
		return sb.toString();
	}

	public synchronized void writeJson(JSONObject json) {
		// A fixed placeholder is written as the id, since the manifest keeps no id field of its
		// own.
		JsonUtil.putString(json, "id", "#missing-on-purpose");
		JsonUtil.putBoolean(json, "allowPublish", myAllowPublish);
		JsonUtil.putInt(json, "version", myVersion);
		JsonUtil.putInt(json, "formatVersion", myFormatVersion);
		JsonUtil.putString(json, "type", myType);
		JsonUtil.putString(json, "name", myName);

		if (myPortraitInfo != null) writeOrientationJson(myPortraitInfo, json, "portrait");
		if (myLandscapeInfo != null) writeOrientationJson(myLandscapeInfo, json, "landscape");

        // only the default view is written
        LandscapeViewManifest mainView = myViews.get(0);
        // The default view's fields go into the root object, which is where readJson reads them
        // from.
        mainView.writeJson(json);
	}
}
