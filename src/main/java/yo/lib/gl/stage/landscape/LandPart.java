/*
 * Land layer of a landscape, holding its size, sky horizon level, sky level range, position and
 * scale. The size and sky setters only mark the part invalid, and apply runs layout once however
 * many such changes came before it. Position and scale go straight to the display object when one
 * exists. doAttach copies them over when the display object is created later, so they may be set
 * before attach.
 */
package yo.lib.gl.stage.landscape;

import app.core.Range;

import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.Point2;

public class LandPart extends LandscapePart {
	protected int myFullHeight;
	protected int myHeight = -1;
	protected float myScale = 1;
	/**
	 * -1 means unset; getSkyHorizonLevel then falls back to the height.
	 */
	private int mySkyHorizonLevel = -1;
	private Range mySkyLevelRange = null;
	protected int myWidth = -1;
	private int myX;
	private int myY;
	/**
	 * The part starts valid, so apply does nothing until some setter invalidates it.
	 */
	private boolean myIsValid = true;


	public LandPart(String name) {
		super(name);
	}

	public void apply() {
		if (this.myIsValid) {
			return;
		}
		this.myIsValid = true;
		this.layout();
	}

	@Override
	protected void doAttach() {
		super.doAttach();
		this.dob.setX(this.myX);
		this.dob.setY(this.myY);
		this.dob.setScaleX(myScale);
		this.dob.setScaleY(myScale);
	}

	@Override
	protected void doInit() {
		super.doInit();
		float vectorScale = this.getVectorScale();
		LandscapeViewManifest view = this.getLandscape().info.getManifest().getDefaultView();
		// Manifest sizes are multiplied by the vector scale and truncated, so a view width of 801
		// at scale 1.5 becomes 1201.
		this.setSize((int)(view.getWidth() * vectorScale), (int)(view.getHeight() * vectorScale));
		this.setSkyHorizonLevel((int)(view.getHorizonLevel() * vectorScale));
		// The sky level range is optional in the manifest; without it the range stays null.
		if (view.getSkyLevelRange() != null) {
			this.setSkyLevelRange(new Range(view.getSkyLevelRange().getStart() * vectorScale, view.getSkyLevelRange().getEnd() * vectorScale));
		}
	}

	public final int getHeight() {
		return this.myHeight;
	}

	public float getScale() {
		return this.myScale;
	}

	public final int getSkyHorizonLevel() {
		if (this.mySkyHorizonLevel == -1) {
			return this.myHeight;
		}
		return this.mySkyHorizonLevel;
	}

	public final Range getSkyLevelRange() {
		return this.mySkyLevelRange;
	}

	public final int getWidth() {
		return this.myWidth;
	}

	public int getX() {
		return this.myX;
	}

	public int getY() {
		return this.myY;
	}

	public void invalidate() {
		this.myIsValid = false;
	}

	public Point2 projectShiftAtDistance(float distance) {
		return this.getView().projectShiftAtDistance(distance);
	}

	/**
	 * Invalidates only on a real change, so setting the same height again causes no layout.
	 */
	public void setFullHeight(int h) {
		if (this.myFullHeight == h) {
			return;
		}
		this.myFullHeight = h;
		this.invalidate();
	}

	/**
	 * Unlike size changes, scale does not invalidate; it only updates the display object when one
	 * is present.
	 */
	public void setScale(float value) {
		if (this.myScale == value) {
			return;
		}
		this.myScale = value;
		DisplayObject dob = this.dob;
		if (dob != null) {
			dob.setScaleX(value);
			this.dob.setScaleY(value);
		}
	}

	public final void setSize(int w, int h) {
		this.myWidth = w;
		this.myHeight = h;
		this.invalidate();
	}

	public final void setSkyHorizonLevel(int value) {
		this.mySkyHorizonLevel = value;
		this.invalidate();
	}

	public final void setSkyLevelRange(Range value) {
		this.mySkyLevelRange = value;
		this.invalidate();
	}

	public void setX(int x) {
		this.myX = x;
		if (this.dob != null) {
			this.dob.setX(x);
		}
	}

	public void setY(int y) {
		this.myY = y;
		if (this.dob != null) {
			this.dob.setY(y);
		}
	}	
}
