/*
 * A van that builds its roof beacon once, on first staging, scaled to the landscape. The beacon is
 * disposed on removal, so a later staging builds a new one. Beacon visibility and flashing come
 * from Car.
 */
package yo.lib.gl.town.car;

import app.render.TextureSprite;

import rs.lib.gl.sprite.SpriteTree;

import yo.lib.gl.effects.beaconLight.BeaconLight;
import yo.lib.gl.town.street.StreetLife;

/**
 * A white ambulance van with a beacon on its roof; its tap sound is the siren.
 */
public class Ambulance extends Car {
	public Ambulance(StreetLife streetLife) {
		super(streetLife, "AmbulanceSymbol");
		setVectorIdentityWidth(190);
		setWheelRadius(14);
		addHeadlight(88, -30);
		color1 = 0xffffff;
		myFlasherColor = 0xff4e4a;
		tapSoundNames = new String[]{"police_siren"};
	}

	@Override
	protected void doStageAddedBeforeLight() {
		// Skips building when the beacon already exists, so a second staging adds no second light.
		if (myBeaconLight != null) return;
		SpriteTree tree = streetLife.getActorsSpriteTree();
		// E.g. a vector scale of 2 gives 1.7, which makes a ray length of 255 and an angle delta
		// of 34.
		float scale = getLandscapeVectorScale() * 0.85f;
		BeaconLight light = new BeaconLight((TextureSprite) tree.createDobForKey("BeaconLight_Lamp"), (TextureSprite) tree.createDobForKey("BeaconLight_Ray"));
		light.name = "beaconLight_mc";
		light.setScaleX(2);
		light.setScaleY(2);
		light.setRayLength(150 * scale);
		light.setAngleDelta(20 * scale);
		light.setX(10 * scale);
		light.setY(-75 * scale);
		myBeaconLight = light;
		getContainer().addChild(light);
		updateBeaconLight();
	}

	@Override
	protected void doRemoved() {
		if (myBeaconLight != null) {
			myBeaconLight.dispose();
			myBeaconLight = null;
		}
		super.doRemoved();
	}
}
