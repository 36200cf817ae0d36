/*
 * Car with three body styles, CLOSED, OPEN and LORRY, set through the public style field before
 * stage-add. doStageAddedBeforeLight first hides every style-specific layer, the open and closed
 * colour layers, the closed back and the lorry colour layer. It then shows the layers for the
 * chosen style, and any value other than OPEN or LORRY shows the closed ones. doUpdateLight tints
 * the lorry colour layer only while it is visible.
 */
package yo.lib.gl.town.car;

import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.color.ColorMath;
import rs.lib.util.RandomUtils;

import yo.lib.gl.town.street.StreetLife;

public class MorrisMinor extends Car {
    public static final int CLOSED = 0, OPEN = 1, LORRY = 2;
    
    public int style = MorrisMinor.CLOSED;
    
    public MorrisMinor(StreetLife streetLife) {
        super(streetLife, "MorrisMinorSymbol");
        setVectorIdentityWidth(155);
        addHeadlight(71, -29);
        color1 = RandomUtils.pickFromIntArray(CarColor.POBEDA);
        honkSoundNames = new String[] {"honk-chrysler"};
    }
    
    protected void doStageAddedBeforeLight () {
        DisplayObjectContainer colorLayerMc = (DisplayObjectContainer)getContainer().getChildByName("colorLayer");
        colorLayerMc.getChildByName("open").setVisible(false);
        colorLayerMc.getChildByName("closed").setVisible(false);
        DisplayObjectContainer backMc = (DisplayObjectContainer)getContainer().getChildByName("back");
        backMc.getChildByName("closed").setVisible(false);
        getContainer().getChildByName("colorLorry").setVisible(false);
        // OPEN shows just the open colour layer, and LORRY just colorLorry. The final branch shows
        // the closed colour layer and the closed back.
        if (style == OPEN) {
            colorLayerMc = (DisplayObjectContainer)getContainer().getChildByName("colorLayer");
            colorLayerMc.getChildByName("open").setVisible(true);
        }
        else if (style == LORRY) {
            getContainer().getChildByName("colorLorry").setVisible(true);
        }
        else {
            colorLayerMc = (DisplayObjectContainer)getContainer().getChildByName("colorLayer");
            colorLayerMc.getChildByName("closed").setVisible(true);
            backMc = (DisplayObjectContainer)getContainer().getChildByName("back");
            backMc.getChildByName("closed").setVisible(true);
        }
    }
    
    protected void doUpdateLight() {
        super.doUpdateLight();

        // The visibility check limits this tint to LORRY style. It multiplies color1 by the scene
        // light into the shared buffer v.
        DisplayObject color1Mc = getContainer().getChildByName("colorLorry");
        if (color1Mc != null && color1Mc.isVisible()) {
            ColorMath.setMultiplyColorOpaque(v, color1);
            ColorMath.multiplyInPlace(v, light);
            color1Mc.setColorTransform(v);
        }
    }

}
