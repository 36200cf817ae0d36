/*
 * Carries what creature builders read: the landscape view and the armature factory collection,
 * fixed at construction, and optionally a street life and a weather. When built from a street
 * life, the view and factories are taken from it; when built directly, the street life stays null.
 * The weather is null until setWeather is called and may be replaced later.
 */
package yo.lib.gl.town.creature;

import rs.lib.gl.armature.ArmatureFactoryCollection;

import yo.lib.gl.stage.landscape.LandscapeView;
import yo.lib.gl.town.street.StreetLife;
import yo.lib.model.weather.model.MomentWeather;

/**
 * What a creature needs to be built: the view it lives in, the armatures of its body and, for
 * creatures of the street, the street life. A weather may be given for creatures that are shown
 * without a stage weather.
 */
public class CreatureContext {
    private final LandscapeView landscapeView;
    private final ArmatureFactoryCollection armatureFactoryCollection;
    private StreetLife streetLife;
    private MomentWeather weather;

    public CreatureContext(LandscapeView landscapeView, ArmatureFactoryCollection armatureFactoryCollection) {
        this.landscapeView = landscapeView;
        this.armatureFactoryCollection = armatureFactoryCollection;
    }

    /**
     * Delegates to the two-argument constructor with the street life's own view and factory
     * collection, then keeps the street life.
     */
    public CreatureContext(StreetLife streetLife) {
        this(streetLife.getView(), streetLife.getArmatureFactoryCollection());
        this.streetLife = streetLife;
    }

    public LandscapeView getLandscapeView() {
        return landscapeView;
    }

    public ArmatureFactoryCollection getArmatureFactoryCollection() {
        return armatureFactoryCollection;
    }

    public StreetLife getStreetLife() {
        return streetLife;
    }

    public MomentWeather getWeather() {
        return weather;
    }

    public void setWeather(MomentWeather weather) {
        this.weather = weather;
    }
}
