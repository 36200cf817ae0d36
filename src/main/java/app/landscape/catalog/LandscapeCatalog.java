/*
 * Holds the built-in landscapes as pairs of a landscape class and a manifest text, and turns an
 * entry into a LandscapeInfo. createInfo parses the text into a LandscapeManifest, attaches the
 * class and derives a local folder from the id minus its native prefix. The id helpers share that
 * prefix but not one rule: isNativeId and isBundled need it at the very start, while toShortId and
 * createInfo only look for it anywhere in the id. isBundled matches an id against the ids written
 * in the entries.
 */
package app.landscape.catalog;

import yo.app.R;
import app.landscape.parts.SeasonalLandscape;
import app.halloween.AmericanaLandscape;
import app.landscape.mediterranean.MediterraneanLandscape;
import app.main.landscape.catalog.pagoda.PagodaLandscape;
import app.landscape.windmill.StationLandscape;
import app.main.landscape.catalog.town.TownLandscape;
import app.main.landscape.catalog.valley.ValleyLandscape;
import app.stage.scene.FarmLandscape;

import app.core.DebugLog;
import app.core.SystemContext;
import app.jsonload.JsonUtil;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.util.CoreUtils;

import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeManifest;
import yo.lib.gl.stage.landscape.SkyLandscape;

public class LandscapeCatalog {

	/**
	 * Manifest texts use unquoted keys and give every number as a string. The id in each manifest
	 * names the local folder and is what isBundled compares against. In every entry with a
	 * portrait block, the pivot y equals the height, for example x 480 and y 960 on a 960 square.
	 */
	public static final CatalogEntry[] entries = new CatalogEntry[] {
		new CatalogEntry(FarmLandscape.class,
				"{name:\"Village\", type:\"plugin\", id:\"com.yowindow.village\",\n" +
				"   width:\"960\", height:\"960\", horizonLevel:\"785\",\n" +
				"	portrait:{\n" +
				"		pivot:{\n" +
				"			x:\"420\",\n" +
				"			y:\"960\"\n" +
				"		},\n" +
				"		undisclosedSize: {\n" +
				"			width:\"540\",\n" +
				"			height:\"0\"\n" +
				"		}\n" +
				"	},\n" +
				"about:\"(C) Example Studio\nArt: Mark Stone\nProgramming: Leo Carter\"\n" +
				"}"
				),
		new CatalogEntry(
				TownLandscape.class,
				"{name: \"Town\", type: \"plugin\", id: \"com.yowindow.town\",\n" +
				"   width: \"1200\", height: \"1200\", horizonLevel: \"852\",\n" +
				"   hudConflictLevel : \"731\",\n" +
				"   about: \"(C) Example Studio\nArt: Anna Field, Mark Stone, Owen Brook\nProgramming: Leo Carter\",\n" +
				"	portrait:{\n" +
				"		pivot:{\n" +
				"			x:\"600\",\n" +
				"			y:\"1200\"\n" +
				"		},\n" +
				"		undisclosedSize: {\n" +
				"			width:\"800\",\n" +
				"			height:\"0\"\n" +
				"		}\n" +
				"	}\n" +
				"}"
				),
		new CatalogEntry(
				AmericanaLandscape.class,
				"{name: \"Americana\", type: \"plugin\", id: \"com.yowindow.americana\",\n" +
				"   width: \"1200\", height: \"1200\", horizonLevel: \"815\",\n" +
				"   hudConflictLevel : \"731\",\n" +
				"   about: \"(C) Example Studio\nArt: Art: Clara Hill, Peter J. Lane\nProgramming: Leo Carter\",\n" +
				"	portrait:{\n" +
				"		pivot:{\n" +
				"			x:\"600\",\n" +
				"			y:\"1200\"\n" +
				"		},\n" +
				"		undisclosedSize: {\n" +
				"			width:\"800\",\n" +
				"			height:\"0\"\n" +
				"		}\n" +
				"	}\n" +
				"}"
				),
		new CatalogEntry(
				StationLandscape.class,
				"{name: \"Station\", type: \"plugin\", id: \"com.yowindow.station\",\n" +
				"   width: \"1200\", height: \"1200\", horizonLevel: \"860\",\n" +
				"   hudConflictLevel : \"740\",\n" +
				"   about: \"(C) Example Studio\nArt: Art: Clara Hill, Peter J. Lane\nProgramming: Leo Carter\",\n" +
				"	portrait:{\n" +
				"		pivot:{\n" +
				"			x:\"600\",\n" +
				"			y:\"1200\"\n" +
				"		},\n" +
				"		undisclosedSize: {\n" +
				"			width:\"800\",\n" +
				"			height:\"0\"\n" +
				"		}\n" +
				"	}\n" +
				"}"
				),
		new CatalogEntry(
				ValleyLandscape.class,
				"{name: \"Valley\", type: \"plugin\", id: \"com.yowindow.valley\",\n" +
				"   width: \"960\", height: \"960\", horizonLevel: \"750\",\n" +
				"   about: \"(C) Example Studio\nArt: Mark Stone, Simon Ray\nProgramming: Leo Carter\",\n" +
				"	portrait:{\n" +
				"		pivot:{\n" +
				"			x:\"480\",\n" +
				"			y:\"960\"\n" +
				"		},\n" +
				"		undisclosedSize: {\n" +
				"			width:\"640\",\n" +
				"			height:\"0\"\n" +
				"		}\n" +
				"	}\n" +
				"}"
				),
		new CatalogEntry(
				MediterraneanLandscape.class,
				"{name: \"Seaside\", type: \"plugin\", id: \"com.yowindow.seaside\",\n" +
				"    width: \"960\", height: \"960\", horizonLevel: \"715\",\n" +
				"    about: \"(C) Example Studio\nArt: Simon Ray, Mark Stone\nProgramming: Leo Carter\",\n" +
				"	portrait:{\n" +
				"		pivot:{\n" +
				"			x:\"480\",\n" +
				"			y:\"960\"\n" +
				"		},\n" +
				"		undisclosedSize: {\n" +
				"			width:\"640\",\n" +
				"			height:\"0\"\n" +
				"		}\n" +
				"	}\n" +
				"}"
				),
		new CatalogEntry(
				SeasonalLandscape.class,
				"{name: \"Airport\", type: \"plugin\", id: \"com.yowindow.airport\",\n" +
				"   width: \"960\", height: \"960\", horizonLevel: \"806\",\n" +
				"   about: \"(C) Example Studio\nArt: Anna Field, Mark Stone\nProgramming: Leo Carter\",\n" +
				"	portrait:{\n" +
				"		pivot:{\n" +
				"			x:\"480\",\n" +
				"			y:\"960\"\n" +
				"		},\n" +
				"		undisclosedSize: {\n" +
				"			width:\"640\",\n" +
				"			height:\"0\"\n" +
				"		}\n" +
				"	}\n" +
				"}"
				),
		new CatalogEntry(
				PagodaLandscape.class,
				"{name: \"Pagoda\", type: \"plugin\", id: \"com.yowindow.oriental\",\n" +
				"   width: \"960\", height: \"960\", horizonLevel: \"795\",\n" +
				"   about: \"(C) Example Studio\nArt: Anna Field, Mark Stone\nProgramming: Leo Carter\",\n" +
				"	portrait:{\n" +
				"		pivot:{\n" +
				"			x:\"480\",\n" +
				"			y:\"960\"\n" +
				"		},\n" +
				"		undisclosedSize: {\n" +
				"			width:\"640\",\n" +
				"			height:\"0\"\n" +
				"		}\n" +
				"	}\n" +
				"}"
				),
		new CatalogEntry(
				SkyLandscape.class,
				"{name: \"Sky\", type: \"plugin\", id: \"com.yowindow.sky\",\n" +
				"   width: \"1280\", height: \"1280\", horizonLevel: \"1060\",\n" +
				"   about: \"(C) Example Studio\nArt: Mark Stone\nProgramming: Leo Carter\"\n" +
				"}"
				)
		
	};
		
	/**
	 * Returns null, after logging the stack trace, when the manifest text cannot be parsed;
	 * otherwise the info carries the id, the parsed manifest, the landscape class and a path under
	 * basePath.
	 */
	public static LandscapeInfo createInfo(String basePath, CatalogEntry entry) {
		LandscapeManifest lm = new LandscapeManifest();
		JSONObject json = null;
		try {
			json = new JSONObject(entry.manifestJson);
		} catch (JSONException e) {
			DebugLog.logSevere(CoreUtils.stackTraceToString(e));
			return null;
		} 
		// The manifest reads its fields from the same parsed object the id is taken from next.
		lm.readJson(json);
		// Defaults to null when the manifest has no id.
		String id = JsonUtil.getStringOrDefault(json, "id", null);
		
		LandscapeInfo li = new LandscapeInfo(id, SystemContext.getInstance().mainThreadDispatcher);
		li.setManifest(lm);
		li.setLandscapeClass(entry.landscapeClass);
		
		// The manifest was set just above, so getManifest returns the one parsed here; only the
		// station entry gets a seven-day trial counter and a promo drawable.
		if ("com.yowindow.station".equals(li.getId())) {
			li.setTrialDaysCounter(7);
			li.getManifest().drawableId = R.drawable.station_promo_512;
		}
		
		// Example: the prefix followed by "valley" with basePath "/landscapes" gives
		// "/landscapes/valley"; an id without the prefix keeps its full text as the folder name.
		String shortId = id;
		if (id.indexOf("com.yowindow.") != -1) shortId = id.substring("com.yowindow.".length());
		String path = basePath + "/" + shortId;
		li.setLocalPath(path);
		return li;
	}

	/**
	 * Pairs a landscape class with its manifest text; the constructor just stores both.
	 */
	public static class CatalogEntry {
		public Class landscapeClass;

		public CatalogEntry(Class landscapeClass,
				String manifestJson) {
			this.landscapeClass = landscapeClass;
			this.manifestJson = manifestJson;
		}

		public String manifestJson;
		
	}

	/**
	 * Null gives false, and the prefix must start the id, so a prefix later in the string does not
	 * count.
	 */
	public static boolean isNativeId(String fullId) {
		if (fullId == null) return false;
		return fullId.indexOf("com.yowindow.") == 0;
	}
	
	public static String toShortId(String fullId) {
		// This only checks that the prefix occurs somewhere, and the substring then drops as many
		// leading characters as the prefix has.
		if (fullId.indexOf("com.yowindow.") == -1) throw new RuntimeException("fullId must start with native landscape prefix");
		return fullId.substring("com.yowindow.".length());
	}

	/**
	 * Same as isNativeId.
	 */
	public static boolean isNative(String fullId) {
		return isNativeId(fullId);
	}

	/**
	 * True for the ids of this catalog's landscapes, which come with the app.
	 */
	public static boolean isBundled(String fullId) {
		// Non-native ids return at once, so no manifest is parsed for them.
		if (!isNativeId(fullId)) return false;
		for (CatalogEntry entry : entries) {
			try {
				// Every call parses each manifest again; optString gives an empty string when a
				// manifest has no id, which a native id never equals.
				if (fullId.equals(new JSONObject(entry.manifestJson).optString("id"))) return true;
			} catch (JSONException e) {
				// A manifest that fails to parse is logged and skipped, and the search goes on
				// with the next entry.
				DebugLog.logSevere(CoreUtils.stackTraceToString(e));
			}
		}
		return false;
	}
}
