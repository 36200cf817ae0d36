/*
 * Maps a season id shown under one climate's landscape to the season to show under another
 * climate. It uses a two-level table keyed by the from climate, then the to climate, then the
 * season. The table is built once under the class lock and afterwards only read by
 * reflectSeasonId.
 */
package yo.lib.model.location.climate;

import java.util.HashMap;

public class ClimateUtil {
	public static String CONTINENTAL = "continental";
	public static String MEDITERRANIAN = "mediterranian";
	public static String DEFAULT = CONTINENTAL;
	
	// from climate -> (to climate -> season reflection)
	private static HashMap <String, HashMap<String, ReflectionMap>> ourReflections;

	/**
	 * Synchronized so that concurrent first calls build the table only once; every later call
	 * returns the same map.
	 */
	private static synchronized HashMap <String, HashMap<String, ReflectionMap>> getReflections() {
		if (ourReflections != null) return ourReflections;

		ourReflections = new HashMap();
		
		HashMap<String, ReflectionMap> mediterranianReflections = new HashMap();
		ourReflections.put(CONTINENTAL, mediterranianReflections);
		
		ReflectionMap reflect;

		// Continental to mediterranian: winter, spring and summer keep their id, while autumn and
		// naked both become winter.
		reflect = new ReflectionMap();
		mediterranianReflections.put(MEDITERRANIAN, reflect);
		reflect.put(SeasonMap.SEASON_WINTER, SeasonMap.SEASON_WINTER);
		reflect.put(SeasonMap.SEASON_SPRING, SeasonMap.SEASON_SPRING);
		reflect.put(SeasonMap.SEASON_SUMMER, SeasonMap.SEASON_SUMMER);
		reflect.put(SeasonMap.SEASON_AUTUMN, SeasonMap.SEASON_WINTER);
		reflect.put(SeasonMap.SEASON_NAKED, SeasonMap.SEASON_WINTER);
		
		HashMap<String, ReflectionMap> continentalReflections = new HashMap();
		ourReflections.put(MEDITERRANIAN,  continentalReflections);
	
		// Mediterranian to continental: winter becomes naked, and spring and summer keep their id;
		// autumn and naked have no entry here, so looking them up yields null.
		reflect = new ReflectionMap();
		continentalReflections.put(CONTINENTAL, reflect);
		reflect.put(SeasonMap.SEASON_WINTER, SeasonMap.SEASON_NAKED);
		reflect.put(SeasonMap.SEASON_SPRING, SeasonMap.SEASON_SPRING);
		reflect.put(SeasonMap.SEASON_SUMMER, SeasonMap.SEASON_SUMMER);
		
		return ourReflections;
	}


	
	/**
	 * Looks up the from climate, then the to climate, then the season. Only the two cross pairs
	 * built above exist, so a same-climate pair such as continental to continental throws the
	 * RuntimeException below; a season with no entry returns null.
	 */
	public static String reflectSeasonId (String fromLandscapeProviderId, String toLandscapeProviderId, String seasonId) {
		HashMap <String, ReflectionMap> reflectionMapMap = getReflections().get(fromLandscapeProviderId);
		ReflectionMap reflectionMap = reflectionMapMap.get(toLandscapeProviderId);
		if (reflectionMap == null) throw new RuntimeException("\"to\" climate map is null, fromClimate=" + fromLandscapeProviderId + ", toClimate=" + toLandscapeProviderId + ", seasonId=" + seasonId);
		return reflectionMap.get(seasonId); 
	}
	
	private static class ReflectionMap extends HashMap<String, String> {
		
	}

}
