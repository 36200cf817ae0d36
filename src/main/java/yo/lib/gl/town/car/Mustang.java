/*
 * Sports car with two body layers, "sport" and "coupe". doStageAddedBeforeLight caches both and
 * shows the one matching style. doUpdateLight adds color1 on top of the scene light and applies
 * the result to both layers at once. The cached references are set only at stage-add, so that step
 * must run before any light update.
 */
package yo.lib.gl.town.car;

import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.color.ColorMath;
import rs.lib.util.RandomUtils;

import yo.lib.gl.town.street.StreetLife;

public class Mustang extends Car {
    public static final int SPORT = 0, COUPE = 1;
    
    private DisplayObject mySportDob;
    private DisplayObject myCoupeDob;
    
    /**
     * Defaults to COUPE. A value other than SPORT or COUPE hides both layers.
     */
    public int style = COUPE;
    
    public Mustang(StreetLife streetLife) {
        super(streetLife, "MustangSymbol");
        setVectorIdentityWidth(167);
        addHeadlight(81, -25);
        setWheelRadius(13);
        color1 = RandomUtils.pickFromIntArray(CarColor.MUSTANG);
        tapSoundNames = new String[] {"sport_revv-01", "sport_revv-02"};
        honkSoundNames = new String[] {"honk-chrysler"};
    }
    
    protected void doStageAddedBeforeLight () {
        mySportDob = getContainer().getChildByName("sport");
        myCoupeDob = getContainer().getChildByName("coupe");
        mySportDob.setVisible(style == SPORT);
        myCoupeDob.setVisible(style == COUPE);
    }
    
    protected void doUpdateLight() {
        super.doUpdateLight();
        // Both layers get the same transform, so switching the visible layer needs no new tint.
        ColorMath.setAddColorOpaque(v, color1);
        ColorMath.multiplyInPlace(v, light);
        mySportDob.setColorTransform(v);
        mySportDob.applyColorTransform();
        myCoupeDob.setColorTransform(v);
        myCoupeDob.applyColorTransform();
    }

}
