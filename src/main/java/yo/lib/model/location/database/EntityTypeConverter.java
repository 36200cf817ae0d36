/*
 * Converts a LocationInfo to and from the JSON text kept in the location table's json column.
 * Writing fills an ordered map through writeJson and stringifies it. Reading parses the text as an
 * object and fills a fresh LocationInfo through readJson.
 */
package yo.lib.model.location.database;

import java.util.LinkedHashMap;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonElementKt;
import kotlinx.serialization.json.JsonObject;

import rs.lib.mp.json.JsonUtils;

import yo.lib.model.location.LocationInfo;

public final class EntityTypeConverter {
	public static final EntityTypeConverter INSTANCE = new EntityTypeConverter();
	
	private EntityTypeConverter() {
		
	}

	public static final String stringFromLocationInfo (LocationInfo i) {
		LinkedHashMap map = new LinkedHashMap<String, JsonElement>();
		i.writeJson(map);
		return JsonUtils.stringify(new JsonObject(map));
	}
	
	public static final LocationInfo locationInfoFromString (String s) {
		JsonObject jobj = JsonElementKt.getJsonObject(JsonUtils.parse(s));
		LocationInfo info = new LocationInfo(null);
		info.readJson(jobj);
		return info;
	}
}
