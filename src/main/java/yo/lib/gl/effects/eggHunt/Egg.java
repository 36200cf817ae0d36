/*
 * Holds one hunt egg's appearance, landscape and found flag, registers itself in its model's list
 * at its id, and saves the found flag to JSON. A change of the flag notifies the model first, only
 * when the egg becomes found, and then the egg's own onChange listeners.
 */
package yo.lib.gl.effects.eggHunt;

import app.events.Signal;
import app.jsonload.JsonUtil;

import org.json.JSONObject;

public class Egg {
    public Signal onChange = new Signal();
    public int color = -1;
    public int spotColor;
    public String landscapeId = null;
    public boolean spotsVisible;
    private EggHuntModel myModel;
    private int myId = -1;
    private boolean myIsFound = false;

    public Egg(EggHuntModel model, int id) {
        this.myModel = model;
        this.myId = id;
        // The egg is inserted at index id, so eggs must be created in id order 0, 1, 2 and so on,
        // or the list throws.
        model.getEggs().add(id, this);
    }

    public int getId() {
        return this.myId;
    }

    public boolean isFound() {
        return this.myIsFound;
    }

    public void readJson(JSONObject json) {
        boolean isFound = false;
        if (JsonUtil.getBoolean(json, "found", false)) {
            isFound = true;
        }
        setFound(isFound);
    }

    public void setFound(boolean value) {
        if (this.myIsFound != value) {
            this.myIsFound = value;
            if (value) {
                this.myModel.handleEggFound(this);
            }
            this.onChange.dispatch(null);
        }
    }

    public void writeJson(JSONObject json) {
        JsonUtil.putInt(json, "id", getId());
        JsonUtil.putBoolean(json, "found", isFound());
    }
}
