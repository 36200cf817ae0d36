/*
 * Wraps one fir branch. The branch node is what gets rotated, and its "body" child, or the node
 * itself, takes the trunk tint. An optional "snow" child is shown according to the snow setting
 * and gets tinted. An optional "garland" child gets its own Garland, which follows the host's
 * ticker, new-year monitor and play state.
 */
package yo.lib.gl.effects.fir;

import rs.lib.gl.display.DisplayUtil;

import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;

import yo.lib.gl.effects.garland.Garland;

public class FirSpray {
    /**
     * Fir's tick sets and advances amplitude, phase and speed; phase is in radians and amplitude
     * is in degrees.
     */
    public float amplitude = 1.0f;
    public float phase = 0.0f;
    public float speed = 1.0f;
    private DisplayObject myBody;
    private DisplayObject myDob;
    private Garland myGarland;
    private Fir myHost;
    private DisplayObject mySnow;

    public FirSpray(Fir host, DisplayObject dob, boolean snowOn) {
        this.myHost = host;
        this.myDob = dob;
        // A plain display object has no children, so it acts as its own body, with no snow and no
        // garland.
        if (dob instanceof DisplayObjectContainer) {
            DisplayObjectContainer container = (DisplayObjectContainer) dob;
            this.myBody = container.getChildByName("body");
            this.mySnow = container.getChildByName("snow");
            if (this.mySnow != null) {
                this.mySnow.setVisible(snowOn);
            }
            DisplayObjectContainer garlandContainer = (DisplayObjectContainer) container.getChildByName("garland");
            if (garlandContainer != null) {
                this.myGarland = new Garland(garlandContainer, host.getTicker());
                this.myGarland.setNewYearMonitor(host.getNewYearMonitor());
                this.myGarland.setPlay(this.myHost.isPlay());
            }
        }
        if (this.myBody == null) {
            this.myBody = dob;
        }
    }

    public void dispose() {
        if (this.myGarland != null) {
            // The garland is this branch's only resource to release, and Fir calls this method
            // from its own dispose.
            this.myGarland.dispose();
            this.myGarland = null;
        }
    }

    public void setPlay(boolean value) {
        if (this.myGarland != null) {
            this.myGarland.setPlay(value);
        }
    }

    public void setRotation(float rotationDeg) {
        // Converts degrees to radians, so 2 degrees becomes about 0.0349.
        this.myDob.setRotation((float) ((rotationDeg * Math.PI) / 180.0d));
    }

    public void setSnowVisible(boolean value) {
        if (this.mySnow != null) {
            this.mySnow.setVisible(value);
        }
    }

    public void updateLight(float[] trunkDarkMatrix, float[] snowDarkMatrix, float[] garlandDarkMatrix, boolean isDark) {
        DisplayUtil.applyColorTransform(this.myBody, trunkDarkMatrix);
        DisplayUtil.applyColorTransform(this.mySnow, snowDarkMatrix);
        if (this.myGarland != null) {
            this.myGarland.updateLight(garlandDarkMatrix, isDark);
        }
    }
}
