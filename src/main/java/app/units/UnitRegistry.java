/*
 * Holds the unit conversion tables, one map per group such as temperature or pressure. Each map
 * sends a unit name either to the string "base" or to a Conversion to and from that base. The
 * tables are filled once in the constructor, and getGroups answers which groups contain a unit
 * from a reverse index built on first use. Both public lookups are synchronized on the instance.
 */
package app.units;

import app.core.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class UnitRegistry {

    /**
     * toBase and fromBase are inverses for every entry except the Beaufort one.
     */
    interface Conversion {
        /**
         * Converts this unit into base unit
         */
        double toBase(double value);


        /**
         * Converts base unit into this unit
         */
        double fromBase(double baseValue);
    }

    private static UnitRegistry instance;

    private final Map<String, Map<String, Object>> conversions = new HashMap<String, Map<String, Object>>();

    private Map<String, List<String>> groupsByUnit;

    private UnitRegistry() {
        synchronized (this) {
            if (instance != null) {
                DebugLog.logSevere("UnitMap() called for the second time");
            }

            Map<String, Object> unitMap = new HashMap<String, Object>();
            unitMap.put("c", "base");
            // Celsius is the base, so 20 c becomes 20 * 1.8 + 32 = 68 f.
            unitMap.put("f", new Conversion() {
                @Override
                public double toBase(double value) {
                    return (value - 32) / 1.8f;
                }

                @Override
                public double fromBase(double baseValue) {
                    return baseValue * 1.8f + 32;
                }
            });
            conversions.put("temperature", unitMap);

            unitMap = new HashMap<String, Object>();
            unitMap.put("m", "base");
            // The factor counts base units per unit: 5 km goes to base as 5000 m, and 8046.72 m
            // comes back from base with the mile factor as about 5.
            unitMap.put("km", linearConverter(1000.0f));
            unitMap.put("foot", linearConverter(0.3048f));
            unitMap.put("mile", linearConverter(1609.3441162109375));
            conversions.put("distance", unitMap);

            unitMap = new HashMap<String, Object>();
            unitMap.put("mm", "base");
            unitMap.put("in", linearConverter(25.4f));
            conversions.put("rain_rate", unitMap);

            unitMap = new HashMap<String, Object>();
            unitMap.put("mps", "base");
            // Storing 1 / 3.6 makes 36 kph become 10 mps.
            unitMap.put("kph", linearConverter(1 / 3.6f));
            unitMap.put("mph", linearConverter(0.44704002141952515));
            unitMap.put("knot", linearConverter(0.5144444704055786));
            // Beaufort converts only out of the base, and its toBase gives 0.
            unitMap.put("beaufort", beaufortConverter());
            conversions.put("wind_speed", unitMap);

            unitMap = new HashMap<String, Object>();
            // mbar and hpa are both marked base, so converting between them returns the value
            // unchanged.
            unitMap.put("mbar", "base");
            unitMap.put("mm", linearConverter(1.333223938f));
            unitMap.put("hpa", "base");
            unitMap.put("in", linearConverter(33.863886f));
            conversions.put("pressure", unitMap);
        }
    }

    public static UnitRegistry getInstance() {
        if (instance == null) {
            instance = new UnitRegistry();
        }

        return instance;
    }

    /**
     * factor is the number of base units in one of this unit; toBase multiplies by it and fromBase
     * divides by it.
     */
    private static Object linearConverter(final double factor) {
        return new Conversion() {
            @Override
            public double toBase(double value) {
                return value * factor;
            }

            @Override
            public double fromBase(double baseValue) {
                return baseValue / factor;
            }
        };
    }

    private static Conversion beaufortConverter() {
        return new Conversion() {
            @Override
            public double fromBase(double baseValue) {
                // This is the same factor as the knot entry, so bft holds the speed in knots and
                // each threshold is an upper bound in knots; 5 mps gives about 9.72 and so force
                // 3.
                double b1 = 0.5144445f;
                double bft = baseValue / b1;
                if (bft < 1.0) {
                    return 0.0;
                }

                if (bft <= 3.0) {
                    return 1.0;
                }

                if (bft <= 6.0) {
                    return 2.0;
                }

                if (bft <= 10.0) {
                    return 3.0;
                }

                if (bft <= 16.0) {
                    return 4.0;
                }

                if (bft <= 21.0) {
                    return 5.0;
                }

                if (bft <= 27.0) {
                    return 6.0;
                }

                if (bft <= 33.0) {
                    return 7.0;
                }

                if (bft <= 40.0) {
                    return 8.0;
                }

                if (bft <= 47.0) {
                    return 9.0;
                }

                if (bft <= 55.0) {
                    return 10.0;
                }

                if (bft <= 63.0) {
                    return 11.0;
                }

                return 12.0;
            }

            @Override
            public double toBase(double value) {
                // can not convert from bft to any other
                return 0f;
            }
        };
    }

    public synchronized Map<String, Object> getConversions(String id) {
        return conversions.get(id);
    }

    /**
     * Returns null for a unit that no group contains.
     */
    public synchronized List<String> getGroups(String key) {
        return buildGroups().get(key);
    }

    /**
     * Inverts the tables into a map from unit to its list of groups, built once and then reused.
     * "mm" and "in" each appear under both rain_rate and pressure, with their list order following
     * HashMap iteration over the group names.
     */
    private Map<String, List<String>> buildGroups() {
        if (groupsByUnit != null) {
            return groupsByUnit;
        }

        groupsByUnit = new HashMap<String, List<String>>();

        for (String type: conversions.keySet()) {
            Map<String, Object> mapping = conversions.get(type);

            for (String unit: mapping.keySet()) {
                List<String> group = groupsByUnit.get(unit);
                if (group == null) {
                    group = new ArrayList<String>();
                    groupsByUnit.put(unit, group);
                }

                group.add(type);
            }
        }

        return groupsByUnit;
    }

}
