/*
 * Drives a flock of sheep across a polygon area: a 100 by 100 pivot rectangle, scaled by
 * vectorScale, drifts toward random points in the area on each stage tick, while every sheep walks
 * to random points inside that rectangle. saturate must be called once, after actorFactory and
 * projector are set, to create the sheep, place the rectangle and start its first step. Light
 * changes on the stage model re-tint all sheep from the rectangle's center. dispose disposes the
 * sheep and unsubscribes from the model and ticker.
 */
package yo.lib.gl.effects.sheep;

import java.util.ArrayList;

import app.core.FlingPhysics;
import app.events.ValueEvent;

import rs.lib.mp.color.ColorMath;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.display.Point2;
import rs.lib.mp.display.Rectangle;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.util.MathUtils;

import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.model.YoStageModelDelta;

public class SheepFlock {

	public interface ActorFactory {
		public Sheep create();
	}
	
	public ActorFactory actorFactory;
	private ArrayList<Sheep> mySheeps = new ArrayList<Sheep>();
	private Rectangle myPivotRect = new Rectangle();
	private float myStepDx;
	private float myStepDy;
	private SheepArea myArea;
	private Point2 myTempPoint1 = new Point2();
	/**
	 * Multiplies area coordinates, the pivot rectangle size and speeds; outline tests divide it
	 * back out.
	 */
	public float vectorScale = 1;
	private float[] colorTransform = ColorMath.INSTANCE.createIdentity();
	private Rectangle myTempRect = new Rectangle();
	private DisplayObjectContainer myContainer;
	/**
	 * Used by reflectLight to turn the rectangle's center Y into the value passed to
	 * findColorTransform.
	 */
	public FlingPhysics projector;
	private Landscape myLandscape;
	
	public SheepFlock(Landscape landscape, DisplayObjectContainer container, SheepArea area) {
		myLandscape = landscape;
		myContainer = container;
		myArea = area;
		myLandscape.getStageModel().onChange.add(onStageModelChange);
		myLandscape.getStageModel().ticker.onTick.add(tick);
	}
	
	private Sheep createActor() {
		return actorFactory.create();
	}
	
	private void onStepFinish() {
		mySpeed = 0;
		myStepProgress = 0;
		myStepLength = 0;
		startNextStep();
	}
	
	private float myStepProgress;
	private float myStepLength;
	private Point2 myTargetPoint = new Point2();
	private float mySpeed;
	
	private Listener tick = new Listener<Event>() {

		@Override
		public void onEvent(Event event) {
			float dt = myLandscape.getStageModel().ticker.delta;
			float stepProgress = mySpeed * dt;
			// progress is the share of the whole step covered this tick, so the rectangle moves
			// progress times the full vector, e.g. speed 0.001, dt 20 and length 200 give 0.0001
			// of the vector, 0.02 units along it.
			float progress = stepProgress / myStepLength;
			myStepProgress += stepProgress;
			// The overshooting tick does not move the rectangle; a new step starts from where it
			// is.
			if(myStepProgress > myStepLength) {
				onStepFinish();
				return;
			}
			myPivotRect.setX(myPivotRect.getX() + progress * myStepDx);
			myPivotRect.setY(myPivotRect.getY() + progress * myStepDy);
		}
		
	}; 
	
	private Listener onStageModelChange = new Listener<Event>() {

		@Override
		public void onEvent(Event e) {
			YoStageModelDelta delta = (YoStageModelDelta) ((ValueEvent)e).value;
			if (delta.all || delta.light)  {
				reflectLight();
			}
		}
		
	};
	
	private void reflectLight() {
		float y = myPivotRect.getY() + myPivotRect.getHeight() / 2;
		float scale = projector.predictRestPosition(y);
				
		float[] ct = colorTransform;
		myLandscape.getStageModel().findColorTransform(ct, scale);
		float sunScale = (float)myLandscape.getStageModel().getAstro().sunMoonState.sunPosition.elevation;
		// Sun elevation -5 maps to 0 and 2 maps to 1, e.g. -1.5 gives 0.5; the result sets how
		// strongly each sheep's own color is added.
		float darkness = MathUtils.mapLinear(sunScale, -5, 2, 0, 1);
		int n = mySheeps.size();
		for(int i = 0; i < n; i++) {
			Sheep sheep = mySheeps.get(i);
			sheep.updateLight(ct, darkness);
		}
	}

	private void startNextStep() {
		float centerX = myPivotRect.getX() + myPivotRect.getWidth() / 2;
		float centerY = myPivotRect.getY() + myPivotRect.getHeight() / 2;
		Point2 point = randomisePointInsideArea(null);

		myTargetPoint.setX(point.getX());
		myTargetPoint.setY(point.getY());
		// Unlike the sheep, the flock always moves at the slow base speed.
		mySpeed = 0.001f * vectorScale;
		myStepDx = myTargetPoint.getX() - centerX;
		myStepDy = myTargetPoint.getY() - centerY;
		myStepLength = (float) Math.sqrt(myStepDx * myStepDx + myStepDy * myStepDy);
		myStepProgress = 0;
		
	}

	public void dispose() {
		int n = mySheeps.size();
		for(int i = 0; i < n; i++) {
			mySheeps.get(i).dispose();
		}
		mySheeps.clear();
		myLandscape.getStageModel().onChange.remove(onStageModelChange);
		myLandscape.getStageModel().ticker.onTick.remove(tick);
		myLandscape = null;
	}

	public SheepArea getArea() {
		return this.myArea;
	}

	public Rectangle getPivotRect() {
		return myPivotRect;
	}


	/**
	 * Returns the shared myTempPoint1, so callers copy its coordinates before calling again. A
	 * null rect means the area's bounds scaled by vectorScale; up to 10 random points are tried,
	 * each tested against the unscaled outline.
	 */
	public Point2 randomisePointInsideArea(Rectangle rect) {
		Rectangle bounds = myArea.outline.getBounds();
		if(rect == null) {
			rect = myTempRect;
			rect.setX(bounds.getX() * vectorScale);
			rect.setY(bounds.getY() * vectorScale);
			rect.setWidth(bounds.getWidth() * vectorScale);
			rect.setHeight(bounds.getHeight() * vectorScale);
		}
		int i = 0;
		int maxTries = 10;
		Point2 p = myTempPoint1;
		for(; i < maxTries; i++) {
			p.setX((float)(rect.getX() + rect.getWidth() * Math.random()));
			p.setY((float)(rect.getY() + rect.getHeight() * Math.random()));
			if(myArea.outline.isInside(p.getX() / vectorScale, p.getY() / vectorScale)) {
				break;
			}
		}
		// No point found inside the outline, fall back to the rectangle center
		if(i == maxTries) {
			p.setX(rect.getX() + rect.getWidth() / 2);
			p.setY(rect.getY() + rect.getHeight() / 2);			
		}
		return p;
	}

	public void saturate(int sheepCount) {
		int n = mySheeps.size();
		if(n != 0) {
			throw new Error("Sheep.saturate() called for the second time");
		}
		Point2 p = randomisePointInsideArea(null);
	
	
		myPivotRect.setWidth(100f * vectorScale);
		myPivotRect.setHeight(100f * vectorScale);
		myPivotRect.setX(p.getX() - myPivotRect.getWidth() / 2);
		myPivotRect.setY(p.getY() - myPivotRect.getHeight() / 2);
		
		
		for(int i = 0; i < sheepCount; i++) {
			Sheep sheep = createActor();
			myContainer.addChild(sheep);
			mySheeps.add(sheep);
			// Each sheep starts at a random point of the pivot rectangle, with its Y projected to
			// world Z.
			Point2 sheepPoint = randomisePointInsideArea(myPivotRect);
			sheep.setScreenX(sheepPoint.getX());
			float z = sheep.getProjector().predictRestPosition(sheepPoint.getY());
			sheep.setWorldZ(z);
			sheep.updateZOrder();
			sheep.start();			
		}
		Sheep blackSheep = mySheeps.get((int) (mySheeps.size() * Math.random()));
		// The darker color is set before reflectLight, so the first tint already uses it.
		blackSheep.color = 0x555555;
		
		startNextStep();
		reflectLight();
	}



}
