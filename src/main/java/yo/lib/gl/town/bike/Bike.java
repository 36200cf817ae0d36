/*
 * Mounts a bike display container into a man's "Bike" armature and ties the man's speed to the
 * bike's animation and pedal rotation. The constructor stores the parts, and build() must run
 * next. It moves the lamp onto the man and adds a head light when a landscape view exists. It also
 * registers the stage-model, man-disposal and tap listeners that the man's disposal later removes.
 * Stage light changes recolor the lamp and head light, and each tap picks a new speed through
 * setSpeed.
 */
package yo.lib.gl.town.bike;

import app.events.ValueEvent;
import app.render.RsMotionEvent;

import rs.lib.gl.actor.ActorEvent;
import rs.lib.gl.armature.ArmatureContainer;
import rs.lib.gl.display.TapDetector;
import rs.lib.gl.sprite.SpriteTree;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.display.Point2;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.util.StringUtils;

import yo.lib.gl.stage.landscape.LandscapeView;
import yo.lib.gl.stage.model.LightModel;
import yo.lib.gl.stage.model.YoStageModelDelta;
import yo.lib.gl.town.creature.Creature;
import yo.lib.gl.town.man.Boy;
import yo.lib.gl.town.man.Man;
import yo.lib.gl.town.man.ManBody;

public class Bike {
	private SpriteTree mySpriteTree;
	private LandscapeView myLandscapeView;
	private Man myMan;
	private DisplayObjectContainer myMc;
	/**
	 * Resolved by name in the constructor, before build() moves this same object from the bike
	 * onto the man, so the reference stays usable afterwards.
	 */
	private DisplayObject myLampMc;
	private DisplayObject myHeadLightMc;
	
	/**
	 * The man's disposal is the only teardown shown: it detaches the tap detector, this listener
	 * and the stage-model listener.
	 */
	private Listener<ActorEvent> onManDisposed = new Listener<ActorEvent>() {

		@Override
		public void onEvent(ActorEvent event) {
			myTapListener.removeListener();
			Bike.this.myMan.onDisposed.removeListener(Bike.this.onManDisposed);
			if (myLandscapeView != null) {
				myLandscapeView.getStageModel().onChange.removeListener(onStageModelChange);
			}
		}
	};
	
	private Listener<Event> onStageModelChange = (Event event) -> {
		YoStageModelDelta delta = (YoStageModelDelta)((ValueEvent)event).value;
		if (delta.all || delta.light) updateLight();
	};
	
	private TapDetector.TapHandler onTap = new TapDetector.TapHandler() {

		@Override
		public void handle(RsMotionEvent event) {
			// These three lines choose by myTapCount mod 3: counts 0 and 1 halve the man's current
			// speed and count 2 quadruples it. For example, speed 10 becomes 5, then 2.5, then 10
			// again.
			float speed = myTapCount % 3 == 0?myMan.getSpeed()/2:0;
			speed = myTapCount % 3 == 1 ? myMan.getSpeed()/2 : speed;
			speed = myTapCount % 3 == 2 ? myMan.getSpeed()*4 : speed;
			setSpeed(speed);
			myTapCount++;
		}
		
	};
	
	public Bike(SpriteTree spriteTree, LandscapeView landscapeView, Man man, DisplayObjectContainer bikeMc) {
		mySpriteTree = spriteTree;
		myLandscapeView = landscapeView;
		myMan = man;
		myMc = bikeMc;
		myLampMc = bikeMc.getChildByName("lamp");
		myTapListener.propagateTap = false;
	}
	
	public void build() {
		
		if (myMan instanceof Boy) {
			shatunFactor = 0.95f;
			myMc.setScaleX(0.7214391f);
			myMc.setScaleY(0.7214391f);
		}
		// Selecting the "Bike" armature must come first, because the bone lookup below reads the
		// current armature.
		ArmatureContainer body = (ManBody)myMan.getBody();
		body.selectArmature("Bike");
		body.setAnimationName("default");
		
		myMc.setX(0);
		myMc.setY(0);
		
		DisplayObject legMc = (DisplayObject)body.getCurrentArmature().findBone("LegRight").getDisplay();
		DisplayObjectContainer armatureContainer = body.getCurrentArmature().getDisplay();
		// Inserting at the leg's index plus one places the bike directly above the right leg in
		// drawing order.
		armatureContainer.addChildAt(myMc, armatureContainer.getChildren().indexOf(legMc) + 1);
		
		// move the lamp from the bike into the man's coordinate space
		DisplayObject lamp = myMc.getChildByName("lamp");
		
		myTempPoint.setX(lamp.getX());
		myTempPoint.setY(lamp.getY());
		
		// myTempPoint serves as both input and output of each conversion, giving the lamp's
		// position relative to the man.
		Point2 p = myMc.localToGlobal(myTempPoint, myTempPoint);
		p = myMan.globalToLocal(p, p);
		lamp.setX(p.getX());
		lamp.setY(p.getY());
		
		myMan.addChild(lamp);
		
		if (myLandscapeView != null) {
			// The offset is in the bike's local space and is scaled by vectorScale; it is then
			// converted into the man's space like the lamp.
			myTempPoint.setX(-47.5f * myMan.vectorScale);
			myTempPoint.setY(-82f * myMan.vectorScale);
			
			p = myMc.localToGlobal(myTempPoint, myTempPoint);
			p = myMan.globalToLocal(p, p);
		
			DisplayObject headLightMc = mySpriteTree.createDobForKey("HeadLight");
			headLightMc.setScaleX(myMan.vectorScale);
			headLightMc.setScaleY(myMan.vectorScale);
			headLightMc.setX(p.getX());
			headLightMc.setY(p.getY());
			headLightMc.name = "head_light";
			headLightMc.setAlpha(0.7f);
			myMan.addChild(headLightMc);
		
			myHeadLightMc = headLightMc;
		}
		
		// Colors are applied once now, so they are right before the first stage change arrives.
		updateLight();
		myMan.tapSoundNames = new String[2];
		for(int i = 0; i < 2; i++) {
			myMan.tapSoundNames[i] = "bike_bell-" + StringUtils.instance.twoDigits(i + 1);
		}
		
		// The stage listener is added only with a landscape view, which matches the null check in
		// the disposal listener.
		if (myLandscapeView != null) myLandscapeView.getStageModel().onChange.add(onStageModelChange);
		myMan.onDisposed.add(onManDisposed);
		
		myTapListener.addListener(myMan, onTap);
	}
	
	public DisplayObjectContainer getMc() {
		return myMc;
	}
	
	/**
	 * Multiplies the pedal rotation speed in setSpeed; build() sets it to 0.95 for a Boy, so it
	 * must be set before any setSpeed call.
	 */
	public float shatunFactor = 1;
	public float shatunRotationSpeed = 1;
	/**
	 * Reused scratch point for coordinate conversions.
	 */
	private Point2 myTempPoint = new Point2();
	private int myTapCount = 0;
	private TapDetector myTapListener = new TapDetector();
	
	/**
	 * The animation time scale is speed * 2 * 1.905 / (man scale * vectorScale). The rotation per
	 * step is computed in degrees and then converted to radians. For example, with speed 2, all
	 * scales 1 and factor 1, rps is -2 and shatunRotationSpeed is about -0.0349.
	 */
	public void setSpeed(float speed) {
		myMan.setSpeed(speed);
		float scale = 1 / myMan.getScale();
		Creature creature = this.myMan;
		scale /= creature.vectorScale;
		creature.getBody().getCurrentArmature().getAnimation().setTimeScale(speed * 1 * 2 * 1.905f * scale);
		float rps = -speed * 1f * scale / myMc.getScaleX() * shatunFactor;
		shatunRotationSpeed = (float) (rps * Math.PI / 180);
		myMan.updateXSpeed();
	}
	
	protected void updateLight() {
		if (myLandscapeView == null) return;
		
		// The man's depth divided by pixels per meter is the distance key for the stage color
		// lookup.
		float pix = myMan.getWorldZ() / myLandscapeView.getPixelsPerMeter();
		
		LightModel light = myLandscapeView.getStageModel().light;
			
		if (myHeadLightMc != null) {
			// The head light shows only when it is dark for a human and always uses the "light"
			// color group. The lamp switches between "light" and "ground".
			myHeadLightMc.setVisible(light.isDarkForHuman());
			float[] cxf = myHeadLightMc.requestColorTransform();
			myLandscapeView.getStageModel().findColorTransform(cxf, pix, "light");
			myHeadLightMc.applyColorTransform();
		}
		
		float[] cxf = myLampMc.requestColorTransform();
		String cxGroupId = light.isDarkForHuman() ? "light" : "ground";
		myLandscapeView.getStageModel().findColorTransform(cxf, pix, cxGroupId);
		myLampMc.applyColorTransform();
	}
}
