/*
 * A single grazing sheep that walks in straight steps toward random points inside its flock's
 * moving pivot rectangle, changing speed between steps, and takes its tint from the flock's light
 * pass.
 */
package yo.lib.gl.effects.sheep;

import app.render.DisplayUtil;

import rs.lib.mp.color.ColorMath;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.Point2;
import rs.lib.mp.display.Rectangle;

import yo.lib.gl.stage.landscape.LandscapeActor;
import yo.lib.gl.stage.landscape.LandscapeView;

public class Sheep extends LandscapeActor {

	private SheepFlock myFlock;
	public int color = 0xcccccc;
	private Point2 myTargetPoint = new Point2();
	private float mySpeed = 0;
	private float myStepLength = Float.NaN;
	private float myStepProgress = 0;
	private float[] colorTransform = ColorMath.INSTANCE.createIdentity();
	
	public Sheep(SheepFlock flock, LandscapeView view, DisplayObject content) {
		super(view, content);
		myFlock = flock;
	}
	
	@Override
	protected void doDispose() {
		super.doDispose();
	}
	
	public void start() {
		startNextStep();
	}
	
	private void onStepFinish() {
		myStepProgress = 0;
		myStepLength = 0;
		startNextStep();
	}

	private void startNextStep() {
		Rectangle r = myFlock.getPivotRect();
		Point2 point = myFlock.randomisePointInsideArea(r);
		
		myTargetPoint.setX(point.getX());
		// Target Y is projected to the value that is compared with world Z.
		myTargetPoint.setY(this.getProjector().predictRestPosition(point.getY()));
		if(mySpeed == 0) {
			mySpeed = 0.001f;
		}
		else {
			// After a fast step a sheep stays fast with chance 0.7, after a slow one only 0.2;
			// fast speed is (r * 5 + 2) / 1000, e.g. r = 0.5 gives 0.0045 before vectorScale.
			float chanceToMove = mySpeed > 0.001f ? 0.7f : 0.2f;
			if(Math.random() < chanceToMove) {
				mySpeed = (float) ((Math.random() * 5 + 2) / 1000);
			}
			else {
				mySpeed = 0.001f;
			}
		}
		mySpeed *= myFlock.vectorScale;
		float dx = myTargetPoint.getX() - getWorldX();
		float dy = myTargetPoint.getY() - getWorldZ();
		float len = (float) Math.sqrt(dx * dx + dy * dy);
		myStepLength = len;
		myStepProgress = 0;
		vx = mySpeed * dx / len;
		vz = mySpeed * dy / len;
		
	}

	@Override
	public void tick(long dt) {
		super.tick(dt);
		if(mySpeed == 0) return;
		myStepProgress += mySpeed * dt;
		// On the tick that overshoots, the sheep is not moved; a new step starts instead.
		if(myStepProgress > myStepLength) {
			onStepFinish();
		}
		else {
			setWorldX(getWorldX() + vx * dt);
			setWorldZ(getWorldZ() + vz * dt);
		}
	}

	public void updateLight(float[] ct, float transparency) {
		// Adds the sheep's own color at the given strength, then multiplies by the shared light
		// tint.
		ColorMath.setAddColor(colorTransform, color, transparency);
		ColorMath.multiplyInPlace(colorTransform, ct);
		DisplayUtil.applyColorTransform(content, colorTransform);
	}
}
