/*
 * Creates the fixed set of fifteen hunt eggs with their colors, spot settings and landscape ids,
 * and answers which of them are still missing. When an egg turns found it calls handleEggFound,
 * which fires onEggFound with the egg and then onChange. restart clears every egg and fires
 * onChange once more. The enabled flag has its own signal, which fires only when the value
 * changes.
 */
package yo.lib.gl.effects.eggHunt;

import java.util.ArrayList;

import app.events.Signal;

import rs.lib.util.CoreUtils;

public class EggHuntModel {
    /**
     * The ID_ constants equal the egg ids assigned in the constructor, and those ids are also the
     * eggs' list indexes.
     */
    public static final int COUNT = 15;
    public static final int ID_AIRPORT = 3;
    public static final int ID_AMERICANA_1 = 11;
    public static final int ID_AMERICANA_2 = 12;
    public static final int ID_ORIENTAL = 4;
    public static final int ID_SEASIDE = 2;
    public static final int ID_STATION_1 = 13;
    public static final int ID_STATION_2 = 14;
    public static final int ID_TOWN_1 = 6;
    public static final int ID_TOWN_2 = 7;
    public static final int ID_TOWN_BUNNY_3 = 8;
    public static final int ID_TOWN_BUNNY_4 = 9;
    public static final int ID_TOWN_BUNNY_5 = 10;
    public static final int ID_VALLEY = 5;
    public static final int ID_VILLAGE_1 = 0;
    public static final int ID_VILLAGE_2 = 1;
    public Signal onEggFound = new Signal();
    public Signal onChange = new Signal();
    public Signal onEnabledChange = new Signal();
    public boolean welcomeSeen = false;
    /**
     * Filled by each Egg constructor, which inserts the egg at its own id.
     */
    private ArrayList<Egg> myEggs = new ArrayList(15);
    private boolean myIsEnabled;

    public EggHuntModel() {
        Egg egg = new Egg(this, 0);
        egg.color = 6867199;
        egg.spotColor = 16777215;
        egg.spotsVisible = true;
        egg.landscapeId = "com.yowindow.village";
        egg = new Egg(this, 1);
        egg.color = 1858089;
        egg.spotColor = 9029510;
        egg.spotsVisible = true;
        egg.landscapeId = "com.yowindow.village";
        egg = new Egg(this, 2);
        egg.color = 2135595;
        egg.spotColor = 13421772;
        egg.spotsVisible = true;
        egg.landscapeId = "com.yowindow.seaside";
        egg = new Egg(this, 3);
        egg.color = 16745576;
        egg.spotColor = 16777215;
        egg.spotsVisible = true;
        egg.landscapeId = "com.yowindow.airport";
        egg = new Egg(this, 4);
        egg.color = 4405303;
        egg.spotColor = 8286579;
        egg.spotsVisible = true;
        egg.landscapeId = "com.yowindow.oriental";
        egg = new Egg(this, 5);
        egg.color = 6969669;
        egg.spotColor = 10654595;
        egg.spotsVisible = true;
        egg.landscapeId = "com.yowindow.valley";
        egg = new Egg(this, 6);
        egg.color = 2336717;
        egg.spotColor = 16777215;
        egg.spotsVisible = true;
        egg.landscapeId = "com.yowindow.town";
        egg = new Egg(this, 7);
        egg.color = 5335175;
        egg.spotColor = 16777215;
        egg.spotsVisible = true;
        egg.landscapeId = "com.yowindow.town";
        // Eggs 8 to 10 keep the default color of -1, spot color 0 and hidden spots.
        egg = new Egg(this, 8);
        egg.landscapeId = "com.yowindow.town";
        egg = new Egg(this, 9);
        egg.landscapeId = "com.yowindow.town";
        egg = new Egg(this, 10);
        egg.landscapeId = "com.yowindow.town";
        egg = new Egg(this, 11);
        egg.color = 14511720;
        egg.spotsVisible = true;
        egg.spotColor = 16777215;
        egg.landscapeId = "com.yowindow.americana";
        egg = new Egg(this, 12);
        egg.color = 6189187;
        egg.spotsVisible = true;
        egg.spotColor = 16777215;
        egg.landscapeId = "com.yowindow.americana";
        egg = new Egg(this, 13);
        egg.color = 6867199;
        egg.spotsVisible = true;
        egg.spotColor = 16777215;
        egg.landscapeId = "com.yowindow.station";
        egg = new Egg(this, 14);
        egg.color = 9225289;
        egg.spotsVisible = true;
        egg.spotColor = 11464290;
        egg.landscapeId = "com.yowindow.station";
    }

    public int findMissingEggsCount() {
        // Counts the eggs whose found flag is false, so with none found it returns 15.
        int count = 0;
        int n = this.myEggs.size();
        for (int i = 0; i < n; i++) {
            if (!this.myEggs.get(i).isFound()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns the first missing egg in the given landscape; failing that, the last missing egg in
     * list order; or null when all eggs are found. For example, if only eggs 3 and 6 are missing,
     * a landscapeId matching egg 3's landscape returns egg 3, and one matching neither returns egg
     * 6.
     */
    public Egg findNextMissingEgg(String landscapeId) {
        Egg result = null;
        int n = this.myEggs.size();
        for (int i = 0; i < n; i++) {
            Egg egg = this.myEggs.get(i);
            if (!egg.isFound()) {
                // Each missing egg overwrites result, so the fallback ends up as the last missing
                // egg.
                result = egg;
                if (CoreUtils.areEqual(egg.landscapeId, landscapeId)) {
                    return egg;
                }
            }
        }
        return result;
    }

    public Egg getEgg(int id) {
        // The id is the list index, so ids outside 0 to 14 throw.
        return this.myEggs.get(id);
    }

    public ArrayList<Egg> getEggs() {
        // Returns the live list rather than a copy, so changes made by callers affect the model.
        return this.myEggs;
    }

    public void handleEggFound(Egg egg) {
        this.onEggFound.dispatch(new EggEvent(egg));
        this.onChange.dispatch(null);
    }

    public boolean isEnabled() {
        return this.myIsEnabled;
    }

    public void restart() {
        int n = this.myEggs.size();
        for (int i = 0; i < n; i++) {
            // setFound(false) fires the onChange of each egg that changes, but never fires
            // onEggFound.
            this.myEggs.get(i).setFound(false);
        }
        this.onChange.dispatch(null);
    }

    public void setEnabled(Boolean value) {
        if (this.myIsEnabled != value) {
            this.myIsEnabled = value;
            this.onEnabledChange.dispatch(null);
        }
    }
}
