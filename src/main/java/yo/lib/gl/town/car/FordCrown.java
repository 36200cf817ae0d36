/*
 * Sedan that turns into a police car when the public police flag is set before stage-add.
 * doStageAddedBeforeLight reads the flag to choose the body colour and flasher colour, and it
 * creates a BeaconLight on the car's container. doUpdateLight then tints the beacon by direction
 * and darkness and shows or hides the stripe, logo and flasher. setDirection mirrors the logo, and
 * doRemoved disposes the beacon.
 */
package yo.lib.gl.town.car;

import app.render.TextureSprite;

import rs.lib.gl.sprite.SpriteTree;
import rs.lib.mp.display.DisplayObject;
import rs.lib.util.RandomUtils;

import yo.lib.gl.effects.beaconLight.BeaconLight;
import yo.lib.gl.town.street.StreetLife;

public class FordCrown extends Car {
	/**
	 * Must be set before the car reaches the stage, because the colour, the beacon and the logo
	 * are decided there.
	 */
	public boolean police = false;
	public static final int[] COLORS = new int[]{0x303030, 0x888888, 0xeeeeee, 0x552726, 0x21324e, 0xb29987};
	
	public FordCrown(StreetLife streetLife) {
		super(streetLife, "FordCrownSymbol");
		setVectorIdentityWidth(194);
		addHeadlight(90, -26);
	}
	
	/**
	 * Direction 2 keeps the logo unmirrored, and any other direction mirrors it with scaleX -1.
	 */
	private void updatePoliceLogoDirection() {
		DisplayObject policeLogoMc = getContainer().getChildByName("policeLogo");
		policeLogoMc.setVisible(police);
		if (!police) return;
		policeLogoMc.setScaleX(getDirection() == 2 ? 1: -1);
    }
	
	/**
	 * The beacon is disposed before the base removal and set to null, so a later removal skips it.
	 * The next police stage-add builds a new one.
	 */
	protected void doRemoved() {
		if (myBeaconLight != null) {
			myBeaconLight.dispose();
			myBeaconLight = null;
        }
		super.doRemoved();
    }
	
	@Override
	protected void doStageAddedBeforeLight() {
		SpriteTree actorsSpriteTree = streetLife.getActorsSpriteTree();
		
		// Beacon geometry is given in vector units times this scale. With a landscape scale of 1,
		// the ray is 127.5 long and the lamp sits at (-7.65, -50.15).
		float scale = getLandscapeVectorScale()*0.85f;
		if (police) {
			color1 = 0xffffff;
			// Direction 1 gets the blue flasher and any other direction the red one. These are the
			// same values the beacon uses when dark.
			myFlasherColor = getDirection() == 1 ? 0x70a6ff : 0xff4e4a;
        }
		else {
			color1 = RandomUtils.pickFromIntArray(COLORS);
		}
		honkSoundNames = CarSound.CUTE;
		updatePoliceLogoDirection();
		if (police) {
		
			BeaconLight light = new BeaconLight((TextureSprite)actorsSpriteTree.createDobForKey("BeaconLight_Lamp"), (TextureSprite)actorsSpriteTree.createDobForKey("BeaconLight_Ray"));
			myBeaconLight = light;
			getContainer().addChild(light);
			light.name = "beaconLight_mc";
			light.setScaleX(2);
			light.setScaleY(2);
			light.setRayLength(150 * scale);
			light.setAngleDelta(20 * scale);
			light.setX(-9 * scale);
			light.setY(-59 * scale);
        }
	}
	
	@Override
	protected void doTapSound() {
		if (!police) {
			super.doTapSound();
			return;
        }
		// In state 1 a police car plays the radio, and in every other state the siren.
		if (getState() == 1) {
			honk("police_radio");
        }
		else {
			honk("police_siren");
        }
    }
	
	@Override
	protected void doUpdateLight() {
		getContainer().getChildByName("flasher").setVisible(police);
		super.doUpdateLight();
		// The beacon colour comes from both direction and darkness. Direction 1 gives 0x70a6ff
		// when dark and 0xa8d0fd otherwise; other directions give 0xff4e4a or 0xfdaaa8.
		int lightColor = isDark ? 0xff4e4a : 0xfdaaa8;
		if (getDirection() == 1) {
			lightColor = isDark ? 0x70a6ff : 0xa8d0fd;
        }
		if (myBeaconLight != null) myBeaconLight.setColorLight(lightColor);
		DisplayObject policeStripeMc = getContainer().getChildByName("policeStripe");
		// Guarded so that a symbol without these children is skipped. When present, they are shown
		// only for police cars and take the current light transform.
		if (policeStripeMc != null) {
			policeStripeMc.setVisible(police);
			policeStripeMc.setColorTransform(light);
		}
		DisplayObject policeLogoMc = getContainer().getChildByName("policeLogo");
		if (policeLogoMc != null) {
			policeLogoMc.setVisible(police);
			policeLogoMc.setColorTransform(light);
		}
		updateBeaconLight();
    }
	
	public void setDirection(int value) {
		// Returns early for an unchanged direction, so the base class and the logo flip run only
		// on a real change.
		if (getDirection() == value) return;
		super.setDirection(value);
		if (police) updatePoliceLogoDirection();
    }

}
