/*
 * Holds the shared catalogue for goods vans: string ids for van types, tank designs, container
 * designs and loads, color values, drawing offsets, and weighted randomisers that pick among them.
 * Everything is static and built once in the static block; most tables are package-private fields
 * with public getters for outside callers. Several ids share the same text, so a value such as
 * "empty" means something only together with the category it was drawn from. Tables that embed
 * private color fields depend on those fields being assigned earlier in the static block.
 */
package yo.lib.gl.town.train;

import java.util.List;

import kotlin.Pair;
import java.util.Arrays;

import app.core.random.WeightedRandomiser;

import rs.lib.mp.display.Point2;

public final class GoodsVanKt {
    /**
     * Fixed (x, y) offsets for the parts of a goods van, all assigned in the static block; every
     * one except TANK_CENTER_POINT has a negative y.
     */
    static final Point2 BARRELS_POINT;
    /**
     * Colors are kept as plain ints, and several names share one value: COLOR_BLACK, COLOR_OIL and
     * COLOR_OINK_BLACK are equal, as are COLOR_BROWN and COLOR_FLAT_CAR, so code cannot tell them
     * apart by value.
     */
    public static final int COLOR_BARRELS = 9400647;
    public static final int COLOR_BLACK = 4604218;
    public static final int COLOR_BROWN = 7885888;
    public static final int COLOR_BROWN_CONTAINER = 6373435;
    public static final int COLOR_CHINESE_SKY_BLUE = 5213879;
    public static final int COLOR_COAL = 2236962;
    public static final int COLOR_CONTAINER_GREEN = 3841119;
    public static final int COLOR_FLAT_CAR = 7885888;
    public static final int COLOR_OIL = 4604218;
    public static final int COLOR_OINK_BLACK = 4604218;
    public static final int COLOR_OINK_PINK = 14121634;
    public static final int COLOR_OINK_WHITE = 16777215;
    public static final int COLOR_SAND = 10914876;
    public static final int COLOR_SOFT_BLACK = 89478485;
    public static final int COLOR_VEG_OIL = 7127808;
    public static final int COLOR_WATER = 203835;
    public static final int COLOR_WELL = 16768107;
    public static final int COLOR_WOOD = 14259783;
    static final Point2 CONTAINER_POINT;
    /**
     * Container design ids; these are the values containerDesignRandomiser returns.
     */
    public static final String CONTAINER_BANANAS = "bananas";
    public static final String CONTAINER_CHINESE = "chinese";
    public static final String CONTAINER_COLOMBOS = "colombos";
    /**
     * CONTAINER_EMPTY, LOAD_EMPTY, NTV_EMPTY and TANK_EMPTY all hold "empty", so comparing against
     * any one of them also matches the others.
     */
    public static final String CONTAINER_EMPTY = "empty";
    public static final String CONTAINER_GREEN = "green";
    public static final String CONTAINER_HORIZON = "horizon";
    public static final String CONTAINER_SUNRISE = "sunrise";
    public static final String CONTAINER_WHEAT = "wheat";
    static final Point2 COAL_POINT;
    static final WeightedRandomiser<String> containerDesignRandomiser;
    static final Point2 FLAT_CAR_POINT;
    static final Point2 FLAT_CAR_POLES_POINT;
    /**
     * Load ids for open containers; openContainerTypes lists these three in this order.
     */
    public static final String LOAD_COAL = "coal";
    public static final String LOAD_EMPTY = "empty";
    public static final String LOAD_SAND = "sand";
    static final Point2 NTV_POINT;
    public static final String NTV_EMPTY = "empty";
    public static final String NTV_POST = "post";
    static final Point2 OPEN_CONTAINER_POINT;
    static final List<String> openContainerTypes;
    static final Point2 SAND_POINT;
    static final Point2 TANK_CENTER_POINT;
    static final Point2 TANK_POINT;
    public static final String TANK_ALCOHOL = "alcohol";
    public static final String TANK_CHEM = "chem";
    public static final String TANK_EMPTY = "empty";
    public static final String TANK_MILK = "milk";
    public static final String TANK_OIL = "oil";
    public static final String TANK_OINK = "oink";
    public static final String TANK_PROPANE = "propane";
    public static final String TANK_SULFURIC = "sulfuric";
    public static final String TANK_VEG_OIL = "vegOil";
    public static final String TANK_WATER = "water";
    public static final String TANK_WELL = "well";
    static final WeightedRandomiser<String> tankDesignRandomiser;
    /**
     * Van type ids; TYPE_RANDOM is not among the values vanTypeRandomiser can return.
     */
    public static final String TYPE_BARRELS = "barrels";
    public static final String TYPE_CONTAINER = "container";
    public static final String TYPE_NTV = "ntv";
    public static final String TYPE_OPEN_CONTAINER = "openContainer";
    public static final String TYPE_RANDOM = "random";
    public static final String TYPE_TANK = "tank";
    public static final String TYPE_WOOD = "wood";
    static final Point2 WOOD_POINT;
    /**
     * Weights sum to 4.2; tank, ntv and container each weigh 1.0, five times the 0.2 given to
     * barrels.
     */
    static final WeightedRandomiser<String> vanTypeRandomiser;
    static final WeightedRandomiser<Integer> COLORS_MILK;
    static final WeightedRandomiser<Integer> COLORS_CHEM;
    static final WeightedRandomiser<String> ICONS_CHEM;
    static final WeightedRandomiser<Integer> COLORS_CHINESE_CONTAINER;
    static final WeightedRandomiser<Integer> COLORS_SUNRISE_CONTAINER;
    /**
     * Private and non-final, assigned in the static block before any table that embeds the value.
     */
    private static int COLOR_COLOMBO_RED;
    static final WeightedRandomiser<Integer> COLORS_COLOMBOS_CONTAINER;
    private static int COLOR_WHEAT_CONTAINER;
    static final WeightedRandomiser<Integer> COLORS_WHEAT_CONTAINER;
    static final WeightedRandomiser<Integer> COLORS_BANANAS_CONTAINER;
    /**
     * Plain arrays rather than randomisers, so callers choose an element themselves; the getters
     * hand out the array itself, so writing into it changes it for every user.
     */
    static final Integer[] COLORS_NTV;
    private static int COLOR_BEIGE;
    private static int COLOR_PALE_LIGHT_BLUE;
    static final Integer[] COLORS_CONTAINER;
    private static final Integer[] COLORS_DULL_CONTAINER;

    static {
        // each pair is (weight, value)
        vanTypeRandomiser = new WeightedRandomiser<>(new Pair[]{new Pair<>(0.6f, "openContainer"), new Pair<>(0.4f, "wood"), new Pair<>(1.0f, "tank"), new Pair<>(1.0f, "ntv"), new Pair<>(1.0f, "container"), new Pair<>(0.2f, "barrels")});
        // Eleven designs with weights summing to 6.8; "well" at 0.1 weighs a tenth of the 1.0
        // designs such as oil or milk.
        tankDesignRandomiser = new WeightedRandomiser<>(new Pair[]{new Pair<>(0.4f, "empty"), new Pair<>(0.1f, "well"), new Pair<>(1.0f, "oil"), new Pair<>(1.0f, "oink"), new Pair<>(1.0f, "milk"), new Pair<>(0.5f, "water"), new Pair<>(1.0f, "chem"), new Pair<>(0.5f, "alcohol"), new Pair<>(0.5f, "sulfuric"), new Pair<>(0.5f, "propane"), new Pair<>(0.3f, "vegOil")});
        // All eight container designs weigh 0.1, so they are equally weighted.
        containerDesignRandomiser = new WeightedRandomiser<>(new Pair[]{new Pair<>(0.1f, "empty"), new Pair<>(0.1f, "horizon"), new Pair<>(0.1f, "chinese"), new Pair<>(0.1f, "green"), new Pair<>(0.1f, "sunrise"), new Pair<>(0.1f, "colombos"), new Pair<>(0.1f, "wheat"), new Pair<>(0.1f, "bananas")});
        // Arrays.asList gives a fixed-size list backed by the array: set works, but add or remove
        // throw, and getOpenContainerTypes hands out this same list.
        openContainerTypes = Arrays.asList(new String[]{"empty", "coal", "sand"});
        // Milk tanks favour the first color 2:1 over the second.
        COLORS_MILK = new WeightedRandomiser<>(new Pair[]{new Pair<>(1.0f, 14341365), new Pair<>(0.5f, 16777215)});
        COLORS_CHEM = new WeightedRandomiser<>(new Pair[]{new Pair<>(1.0f, 6974058), new Pair<>(0.5f, 13854611), new Pair<>(0.2f, 15632944), new Pair<>(0.2f, 2785476), new Pair<>(0.1f, 5289836)});
        // Icon names are returned exactly as written here, "scull" included.
        ICONS_CHEM = new WeightedRandomiser<>(new Pair[]{new Pair<>(1.0f, "atom"), new Pair<>(0.5f, "biohazard"), new Pair<>(0.5f, "scull")});
        COLORS_CHINESE_CONTAINER = new WeightedRandomiser<>(new Pair[]{new Pair<>(1.0f, 5213879), new Pair<>(0.2f, 3953788), new Pair<>(0.2f, 5407310)});
        // Single-entry randomisers, like this one and the Colombos, wheat and bananas ones, always
        // return their one color while keeping the same interface as the multi-color tables.
        COLORS_SUNRISE_CONTAINER = new WeightedRandomiser<>(new Pair[]{new Pair<>(1.0f, 12299169)});
        // Must be assigned before the lines that read it: COLORS_COLOMBOS_CONTAINER and
        // COLORS_CONTAINER box its value at construction, so moving this below them would store 0.
        COLOR_COLOMBO_RED = 11681866;
        COLORS_COLOMBOS_CONTAINER = new WeightedRandomiser<>(new Pair[]{new Pair<>(1.0f, COLOR_COLOMBO_RED)});
        COLOR_WHEAT_CONTAINER = 5931355;
        COLORS_WHEAT_CONTAINER = new WeightedRandomiser<>(new Pair[]{new Pair<>(1.0f, COLOR_WHEAT_CONTAINER)});
        COLORS_BANANAS_CONTAINER = new WeightedRandomiser<>(new Pair[]{new Pair<>(1.0f, 4625508)});
        // Two colors for ntv vans, chosen by the caller because this is an array, not a
        // randomiser.
        COLORS_NTV = new Integer[]{7816756, 5399106};
        // Assigned before COLORS_DULL_CONTAINER reads it; COLORS_CONTAINER repeats the same value
        // as a literal instead of reading this field.
        COLOR_BEIGE = 10915693;
        COLOR_PALE_LIGHT_BLUE = 6789014;
        // Seven bright container colors; the dull variant below holds five, one of them equal to
        // COLOR_BEIGE.
        COLORS_CONTAINER = new Integer[]{10915693, 3564691, COLOR_COLOMBO_RED, COLOR_PALE_LIGHT_BLUE, 12991812, 1535340, 13593915};
        COLORS_DULL_CONTAINER = new Integer[]{4023431, 5404238, COLOR_BEIGE, 10388050, 6568748};
        OPEN_CONTAINER_POINT = new Point2(10.55f, -86.05f);
        WOOD_POINT = new Point2(49.65f, -86.1f);
        BARRELS_POINT = new Point2(21.55f, -73.45f);
        CONTAINER_POINT = new Point2(45.0f, -107.0f);
        NTV_POINT = new Point2(11.65f, -98.9f);
        TANK_POINT = new Point2(11.65f, -116.25f);
        TANK_CENTER_POINT = new Point2(116.0f, 39.0f);
        FLAT_CAR_POINT = new Point2(11.65f, -47.4f);
        FLAT_CAR_POLES_POINT = new Point2(11.65f, -99.05f);
        COAL_POINT = new Point2(23.75f, -99.9f);
        SAND_POINT = new Point2(23.7f, -97.55f);
    }

    /**
     * Getters hand out the shared randomiser objects themselves, not copies.
     */
    public static final WeightedRandomiser<Integer> getCOLORS_BANANAS_CONTAINER() {
        return COLORS_BANANAS_CONTAINER;
    }

    public static final WeightedRandomiser<Integer> getCOLORS_CHEM() {
        return COLORS_CHEM;
    }

    public static final WeightedRandomiser<Integer> getCOLORS_CHINESE_CONTAINER() {
        return COLORS_CHINESE_CONTAINER;
    }

    public static final WeightedRandomiser<Integer> getCOLORS_COLOMBOS_CONTAINER() {
        return COLORS_COLOMBOS_CONTAINER;
    }

    /**
     * Returns the array itself, not a copy; assigning into it alters the colors for all later
     * callers.
     */
    public static final Integer[] getCOLORS_CONTAINER() {
        return COLORS_CONTAINER;
    }

    public static final Integer[] getCOLORS_DULL_CONTAINER() {
        return COLORS_DULL_CONTAINER;
    }

    public static final WeightedRandomiser<Integer> getCOLORS_MILK() {
        return COLORS_MILK;
    }

    public static final Integer[] getCOLORS_NTV() {
        return COLORS_NTV;
    }

    public static final WeightedRandomiser<Integer> getCOLORS_SUNRISE_CONTAINER() {
        return COLORS_SUNRISE_CONTAINER;
    }

    public static final WeightedRandomiser<Integer> getCOLORS_WHEAT_CONTAINER() {
        return COLORS_WHEAT_CONTAINER;
    }

    /**
     * Primitive getters return the private static field, which the static block sets once.
     */
    public static final int getCOLOR_BEIGE() {
        return COLOR_BEIGE;
    }

    public static final int getCOLOR_COLOMBO_RED() {
        return COLOR_COLOMBO_RED;
    }

    public static final int getCOLOR_PALE_LIGHT_BLUE() {
        return COLOR_PALE_LIGHT_BLUE;
    }

    public static final int getCOLOR_WHEAT_CONTAINER() {
        return COLOR_WHEAT_CONTAINER;
    }

    public static final WeightedRandomiser<String> getContainerDesignRandomiser() {
        return containerDesignRandomiser;
    }

    public static final WeightedRandomiser<String> getICONS_CHEM() {
        return ICONS_CHEM;
    }

    public static final List<String> getOpenContainerTypes() {
        return openContainerTypes;
    }

    public static final WeightedRandomiser<String> getTankDesignRandomiser() {
        return tankDesignRandomiser;
    }

    public static final WeightedRandomiser<String> getVanTypeRandomiser() {
        return vanTypeRandomiser;
    }
}
