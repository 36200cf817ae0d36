/*
 * Holds a debug counter and dispatches onChange, with no payload, only when setMenCounter receives
 * a different value.
 */
package yo.lib.gl.stage.model;

import app.events.Signal;

public class YoStageDebugModel {
    private int menCounter = 0;
    public Signal onChange = new Signal();

    public int getMenCounter() {
        return menCounter;
    }
    
    public void setMenCounter(int value) {
        if (menCounter == value) {
            return;
        }
        
        menCounter = value;
        onChange.dispatchNull();
    }
}
