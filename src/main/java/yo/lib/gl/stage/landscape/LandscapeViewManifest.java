/*
 * Holds the per-view settings of a landscape: photo credits and link, description, entrance mode,
 * rotation, sky flag, pixel size, horizon and HUD conflict levels, a sky level range and optional
 * depth and parallax maps. readJson fills the fields from a JSON object and puts defaults in place
 * of missing keys; writeJson puts a subset of them back. Width, height, horizon level and HUD
 * conflict level use -1 to mean unset. The owning LandscapeManifest supplies its format version,
 * which decides whether outline blur is forced on. Most accessors and both JSON methods are
 * synchronized on the instance.
 */
package yo.lib.gl.stage.landscape;

import app.core.DebugLog;
import app.core.Range;
import app.jsonload.JsonUtil;

import org.json.JSONObject;

import rs.lib.util.CoreUtils;

public class LandscapeViewManifest {
	public static final int ENTRANCE_DELAYED = 0;
	
	public static final int ENTRANCE_INSTANT = 1;

	private ParallaxInfo myParallaxInfo;

	private String myPhotoUrl;

	private String myDescription;

	private DepthInfo myDepthInfo;

	private final LandscapeManifest myManifest;

	private boolean myIsOutlineBlurRequired = false;

	private String myPhotoAuthor;

	private String myPhotoSource;

	private int myEntranceMode = 0;

	private int myWidth = -1;

	private int myHeight = -1;

	private int myHorizonLevel = -1;

	private int myHudConflictLevel = -1;

	private boolean myWantSky = true;

	private Range mySkyLevelRange;

	private String myId;

	private int myRotation;

	public LandscapeViewManifest(LandscapeManifest manifest) {
		myManifest = manifest;
	}
	
	/**
	 * Maps the "entrance" JSON string to a mode constant. A missing key (null) means
	 * ENTRANCE_DELAYED (0), and any other unknown text throws, so a manifest with an unexpected
	 * mode fails inside readJson.
	 */
	private int entranceModeFromString(String s) {
		if (s == null) return 0;
		if ("instant".equals(s)) return ENTRANCE_INSTANT;
		if ("delayed".equals(s)) return ENTRANCE_DELAYED;
		throw new IllegalArgumentException("unexpected mode=" + s);
	}
	
	/**
	 * Used when writing: the delayed mode yields null and instant yields "instant", which
	 * entranceModeFromString maps back to the same modes.
	 */
	private String entranceModeToString(int mode) {
		if (myEntranceMode == ENTRANCE_DELAYED) return null;
		if (myEntranceMode == ENTRANCE_INSTANT) return "instant";
		throw new IllegalArgumentException("unexpected mode=" + mode);
	}

	/**
	 * Returns null if the object is absent or either "min" or "max" reads as NaN, so a
	 * half-specified range counts as no range at all.
	 */
	private synchronized Range parseRange(JSONObject objectJson) {
		if (objectJson == null) return null;
		float min = JsonUtil.getFloat(objectJson, "min");
		float max = JsonUtil.getFloat(objectJson, "max");
		if (Float.isNaN(min) || Float.isNaN(max)) return null;
		Range range = new Range(min, max);
		return range;
	}

	/**
	 * Returns null when the key is absent, so getDepthInfo stays null for views without a depth
	 * map; readParallaxMapJson follows the same pattern.
	 */
	private DepthInfo readDepthMapJson(JSONObject json, String key) {
		JSONObject j = JsonUtil.getObject(json, key);
		if(j == null) return null;
		DepthInfo info = new DepthInfo();
		info.readJson(j);
		return info;
	}

	private ParallaxInfo readParallaxMapJson(JSONObject json, String key) {
		JSONObject j = JsonUtil.getObject(json, key);
		if (j == null) return null;
		ParallaxInfo info = new ParallaxInfo();
		info.readJson(j);
		return info;
	}

	public DepthInfo getDepthInfo() {
		return myDepthInfo;
	}

	public String getDescription() {
		return myDescription;
	}
	
	public int getEntranceMode(){
		return myEntranceMode;
	}

	public synchronized int getHeight() {
		return myHeight;
	}

	public synchronized int getHorizonLevel() {
		return myHorizonLevel;
	}

	public synchronized int getHudConflictLevel() {
		return myHudConflictLevel;
	}

	public String getId(){
		return myId;
	}
	
	public ParallaxInfo getParallaxInfo() {
		return myParallaxInfo;
	}

	public String getPhotoAuthor() {
		return myPhotoAuthor;
	}
	
	public String getPhotoSource() {
		return myPhotoSource;
	}

	public String getPhotoUrl() {
		return myPhotoUrl;
	}
	
	public int getRotation() {
		return myRotation;
	}
	
	public synchronized Range getSkyLevelRange(){
		return mySkyLevelRange;
	}

	public synchronized int getWidth() {
		return myWidth;
	}


	/**
	 * Any non-negative level, 0 included, counts as set; only negatives such as the -1 sentinel
	 * read as unset.
	 */
	public synchronized boolean isHorizonLevelSet() {
		if (myHorizonLevel >= 0) return true;
		return false;
	}

	/**
	 * Manifests with a format version below 2 always require outline blur, whatever the JSON said;
	 * from version 2 on, the stored flag decides.
	 */
	public boolean isOutlineBlurRequired() {
		if (myManifest.getFormatVersion() < 2) return true;
		return myIsOutlineBlurRequired;
	}
	
	/**
	 * A null object leaves everything unchanged; otherwise every field except the id is
	 * overwritten, so values from an earlier read do not survive.
	 */
	public synchronized void readJson(JSONObject json){
		if (json == null) return;
		String s = JsonUtil.getString(json, "description");
		if (s == null) s = "";
		myDescription = s;
		s = JsonUtil.getString(json, "photoSource");
		if (s == null) s = "";
		myPhotoSource = s;
		myPhotoAuthor = JsonUtil.getStringOrDefault(json, "photoAuthor", "");
		myPhotoUrl = JsonUtil.getStringOrDefault(json, "photoUrl", "");
		// The null default passes through when "entrance" is absent, and entranceModeFromString
		// turns that into the delayed mode.
		myEntranceMode = entranceModeFromString(JsonUtil.getStringOrDefault(json, "entrance", (String)null));
		myIsOutlineBlurRequired = JsonUtil.getBoolean(json, "outlineBlurRequired", false); 
		myRotation = JsonUtil.getIntOrDefault(json, "rotation", 0);
		// Reset first so a JSON without "wantSky" yields true rather than keeping the previous
		// value.
		myWantSky = true;
		if (json.has("wantSky")) {
			myWantSky = JsonUtil.getBoolean(json, "wantSky", myWantSky);
		}
		// Missing keys leave these at -1, the unset state that isHorizonLevelSet and writeJson
		// test for.
		myHorizonLevel = JsonUtil.getIntOrDefault(json, "horizonLevel", -1);
		myHudConflictLevel = JsonUtil.getIntOrDefault(json, "hudConflictLevel", -1);
		myWidth = JsonUtil.getIntOrDefault(json, "width", -1);
		myHeight = JsonUtil.getIntOrDefault(json, "height", -1);
		mySkyLevelRange = parseRange(JsonUtil.getObject(json, "skyLevelRange"));
		myDepthInfo = readDepthMapJson(json, "depthMap");
		myParallaxInfo = readParallaxMapJson(json, "parallaxMap");
	}

	public void resetHorizonLevel() {
		myHorizonLevel = -1;
	}

	/**
	 * Wraps single steps of at most 360 back into range: 350 with step 20 gives 370, then 10; 10
	 * with step -30 gives -20, then 340. A result of exactly 360 is kept as is.
	 */
	public void rotate(int step) {
		myRotation += step;
		if (myRotation > 360) {
			myRotation -= 360;
		} else if (myRotation < 0) {
			myRotation += 360;
		}
	}
	
	public synchronized void setDescription(String description) {
		myDescription = description;
	}

	public synchronized void setHeight(int h) {
		if (myHeight == h) return;
		myHeight = h;
	}

	/**
	 * A negative level fails the assertion; if execution continues past it, the value is logged
	 * and clamped to 0, so this setter never leaves a negative level stored.
	 */
	public synchronized void setHorizonLevel(int level) {
		CoreUtils.assertTrue(level >= 0, "Invalid level value " + level);
		myHorizonLevel = level;
		if (myHorizonLevel < 0) {
			DebugLog.logException(new IllegalArgumentException("Invalid horizon level " + myHorizonLevel));
			myHorizonLevel = 0;
		}
	}
	
	public void setId(String id) {
		myId = id;
	}

	public void setOutlineBlurRequired(boolean value){
		if(myIsOutlineBlurRequired == value) return;
		myIsOutlineBlurRequired = value;
	}

	public void setPhotoAuthor(String author) {
		myPhotoAuthor = author;
	}

	public synchronized void setPhotoSource(String photoSource) {
		myPhotoSource = photoSource;
	}

	public void setPhotoUrl(String url) {
		myPhotoUrl = url;
	}

	public void setRotation(int i) {
		myRotation = i;
	}

	public synchronized void setWantSky(boolean value){
		myWantSky = value;
	}

	public synchronized void setWidth(int w) {
		if (myWidth == w) return;
		myWidth = w;
	}

	public synchronized boolean wantSky() {
		return myWantSky;
	}

	/**
	 * Writes the credits, description, entrance, blur flag, rotation and sky flag. Width, height,
	 * HUD conflict level, sky range and the depth and parallax maps are not written.
	 */
	public synchronized void writeJson(JSONObject json){
		JsonUtil.putString(json, "photoAuthor", myPhotoAuthor);
		JsonUtil.putString(json, "photoUrl", myPhotoUrl);
		JsonUtil.putString(json, "photoSource", myPhotoSource);
		JsonUtil.putString(json, "description", myDescription);
		JsonUtil.putString(json, "entrance", entranceModeToString(myEntranceMode));
		JsonUtil.putBoolean(json, "outlineBlurRequired", myIsOutlineBlurRequired);
		JsonUtil.putInt(json, "rotation", myRotation);
		JsonUtil.putBoolean(json, "wantSky", myWantSky);
		// The unset -1 is left out, so a later readJson falls back to its own -1 default.
		if (myHorizonLevel != -1) {
			JsonUtil.putInt(json, "horizonLevel", myHorizonLevel);
		}
		myWantSky = true;
		if (json.has("wantSky")) {
			myWantSky = JsonUtil.getBoolean(json, "wantSky", myWantSky);
		}
		else {
			myWantSky = JsonUtil.getBoolean(json, "hasSky", myWantSky);
		}
		
	}
	
}
