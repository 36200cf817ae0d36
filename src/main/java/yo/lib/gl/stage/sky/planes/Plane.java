/*
 * Animates one jet plane crossing the sky along a straight route inside a PlaneBox. The
 * constructor builds the sprite from the sky atlas, registers the plane with the box and starts a
 * motion timer. Each tick places the plane at a phase computed from elapsed wall-clock time, speed
 * and route length. Once the phase reaches 1, the plane disposes itself, which detaches it and
 * drops it from the box's list. updateLight tints the body and trace from sunlight and mist, and
 * at night runs a second timer that blinks the red light.
 */
package yo.lib.gl.stage.sky.planes;

import app.core.DebugLog;
import app.core.color.AlphaColor;
import app.core.color.ColorUtils;
import app.geometry.Segment;
import app.render.TextureRegion;
import app.render.TextureSprite;

import rs.lib.gl.sprite.TextureAtlas;
import rs.lib.mp.color.ColorMath;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.time.Timer;

import yo.lib.gl.stage.model.light.SunlightColorInterpolator;
import yo.lib.gl.stage.sky.model.SkyModel;

public class Plane {

	private DisplayObjectContainer mySprite;
	/**
	 * Segment supplied by the box's generator; updateRoute derives myRouteSegment from it by
	 * extending both ends.
	 */
	private Segment myEntryExitSegment;
	private Segment myRouteSegment;
	private PlaneBox myBox;
	private DisplayObjectContainer myPlane;
	private TextureSprite myBody;
	private float myScale;
	private TextureSprite myRedLightImage;
	private TextureSprite myTrace;
	private Timer myTimer;
	/**
	 * Wall-clock time the flight is counted from; setPhase moves it back to place the plane
	 * part-way along the route.
	 */
	private long myStartTimeMs;
	private float mySpeed;
	private Timer myBlinkTimer;
	/**
	 * Reused buffer handed to the mist cover, so updateLight allocates no colour object per call.
	 */
	private AlphaColor myTempAlphaColor;

	/**
	 * Order matters here. createSprite reads the box's plane count for the name before planeAdded
	 * adds this plane, and updateRoute must run before updateMotion because motion interpolates
	 * along the route. The blink timer is only created here; updateLight starts it at night.
	 */
	public Plane (PlaneBox box, String path)  {
		myBox = box;
		myScale = 1;
		myStartTimeMs = 0;
		mySpeed = 100;
		myTempAlphaColor = new AlphaColor();
		
		myEntryExitSegment = new Segment(0, 0, 200, 0);
		myRouteSegment = new Segment(0, 0, 0, 0);
		mySprite = this.createSprite();
		myStartTimeMs = System.currentTimeMillis();
		
		// The tick interval is 40 ms divided by uiScale; for example, a uiScale of 2 gives 20 ms.
		myTimer = new Timer((long)(40 / DebugLog.uiScale));
		myTimer.getTickEvent().addEventListener(tick);
		myTimer.start();

		myBlinkTimer = new Timer(1);
		myBlinkTimer.getTickEvent().addEventListener(tickBlink);
		
		this.updateRoute();
		box.planeAdded(this);
		this.updateMotion();
		this.updateLight();
	}

	/**
	 * The body, red light and trace are nested in the inner container myPlane, which updateMotion
	 * moves, scales and rotates inside the outer sprite returned here.
	 */
	private DisplayObjectContainer createSprite() {
		DisplayObjectContainer container = new DisplayObjectContainer();
		container.name = "plane" + myBox.getNextPlaneIndex();
		myPlane = new DisplayObjectContainer();
		myPlane.name = "plane";
		container.addChild(myPlane);

		TextureAtlas atlas = myBox.getClassicSky().getAtlas();
		TextureRegion region = atlas.getRegion("plane1");
		TextureSprite body = new TextureSprite(region);
		// Scales the body to 15 units wide whatever the region size. For example, a 60-wide region
		// gives 0.25, and the red light's offset and size below use the same factor.
		float scale = 15 / body.getWidth() * 1.0f;
		myBody = body;
		myBody = body;
		body.setPivotX(3.3f);
		body.setPivotY(14.5f);
		myPlane.addChild(body);
		body.setScaleX(scale);
		body.setScaleY(scale);
	
		region = atlas.getRegion("plane_red_light");
		TextureSprite img = new TextureSprite(region);
		myRedLightImage = img;
		img.setX(18.7f * scale);
		img.setY(7.8f * scale);
		img.setPivotX(img.getWidth()/2);
		img.setPivotY(img.getHeight()/2);
		myPlane.addChild(img);
		img.setScaleX(scale * 4);
		img.setScaleY(scale * 4);
	
		region = atlas.getRegion("plane_trace_1");
		img = new TextureSprite(region);
		myTrace = img;
		img.setX(0);
		img.setY(myTrace.getHeight() / 2);
		// Turned half a turn so the trace extends behind the body, opposite the direction of
		// flight.
		img.setRotation(-(float)Math.PI);
		myPlane.addChild(img);
	
		return container;
	}

	private void updateMotion() {
		float phase = this.getPhase();
		DisplayObject plane = myPlane;
		// Normalises the segment angle, which is in degrees, into 0..360; for example, -30 becomes
		// 330. It is converted to radians for setRotation below.
		float a = (myEntryExitSegment.getAngle() + 360.0f) % 360.0f;
			
		plane.setScaleX(myScale);
		plane.setScaleY(myScale);
		
		// Heading leftwards (between 90 and 270 degrees) flips the plane vertically, so the
		// rotated body is not upside down.
		if (a > 90 && a < 270) plane.setScaleY(-plane.getScaleY());
		
		// Linear position along the route: phase 0 is the route start and phase 1 is its end.
		plane.setX(myRouteSegment.start.getX() + myRouteSegment.getDx() * phase);
		plane.setY(myRouteSegment.start.getY() + myRouteSegment.getDy() * phase);
		plane.setRotation((float)(a * Math.PI / 180));
	}
	
	/**
	 * Stretches the entry/exit segment along its own direction: the start moves back by the body
	 * width and the end moves forward by the trace width, both times myPlane's x scale. For
	 * example, the segment (0,0)-(200,0) with body 15 and trace 300 at scale 1 gives a route from
	 * (-15,0) to (500,0).
	 */
	private void updateRoute() {
		DisplayObjectContainer plane = myPlane;
		float w = myBody.getWidth() * plane.getScaleX();
		float dx = myEntryExitSegment.getDx();
		float dy = myEntryExitSegment.getDy();
		float length = myEntryExitSegment.getLength();
		
		// A zero-length segment has no direction, so the previous route is kept.
		if (length == 0) return;
		
		myRouteSegment.setStart(
			myEntryExitSegment.start.getX() - w * dx / length,
			myEntryExitSegment.start.getY() - w * dy / length);
		
		w = myTrace.getWidth() * plane.getScaleX();
		myRouteSegment.setEnd(
			myEntryExitSegment.end.getX() + w * dx / length,
			myEntryExitSegment.end.getY() + w * dy / length);
	}

	/**
	 * Stops both timers and detaches the sprite only if it still hangs from the box, then removes
	 * this plane from the box's list. PlaneBox.removeAll relies on that removal to end its loop.
	 */
	public void dispose() {
		myTimer.getTickEvent().removeEventListener(tick);
		myTimer.stop();

		myBlinkTimer.getTickEvent().removeEventListener(tickBlink);
		myBlinkTimer.stop();
		
		DisplayObjectContainer sprite = mySprite;
		if (sprite.parent == myBox) myBox.removeChild(sprite);
		myBox.planeRemoved(this);
	}

	/**
	 * Route length divided by speed gives seconds, multiplied by 1000 for milliseconds; for
	 * example, 500 units at 20 per second gives 25000 ms.
	 */
	public float getFlightPeriodMs() {
		if (mySpeed == 0) return Float.NaN;
		return myRouteSegment.getLength() / mySpeed * 1000;
	}
	
	public float getPhase() {
		if (mySpeed == 0) return 0;
		if (Float.isNaN(myStartTimeMs)) {
			DebugLog.logSevere("Plane.phase(), myStartTimeMs is Float.NaN");
			return 1.1f;
		}
		// Elapsed milliseconds are divided by uiScale, then phase = seconds × speed / route
		// length. For example, 10 s at speed 20 over 500 units gives 0.4.
		float t = (float)(System.currentTimeMillis() - myStartTimeMs) / DebugLog.uiScale / 1000;
		return t * mySpeed / myRouteSegment.getLength();
	}

	public DisplayObjectContainer getSprite() {
		return mySprite;
	}

	public TextureSprite getTrace() {
		return myTrace;
	}

	public void setEntryExitSegment(Segment value) {
		myEntryExitSegment = value;
		this.updateRoute();
		this.updateMotion();
	}

	/**
	 * Inverse of getPhase: moves the start time back by value times the flight duration,
	 * multiplied by uiScale to match getPhase's division. For example, 0.5 of a 25000 ms flight at
	 * uiScale 1 puts the start 12500 ms ago.
	 */
	public void setPhase(float value) {
		float duration = myRouteSegment.getLength() / mySpeed * 1000;
		long delta = (long)(value * duration * DebugLog.uiScale);
		myStartTimeMs = System.currentTimeMillis() - delta;
		this.updateMotion();
	}

	/**
	 * Only the x scale is set here because updateRoute reads it for the body and trace widths;
	 * updateMotion then applies myScale to both axes.
	 */
	public void setPlaneScale(float value) {
		myScale = value;
		myPlane.setScaleX(value);
		this.updateRoute();
		this.updateMotion();
	}

	/**
	 * Pauses or resumes only the motion timer; updateLight drives the blink timer.
	 */
	public void setPlay(boolean value) {
		if (myTimer.isRunning() == value) return;
		myTimer.setRunning(value);
	}

	/**
	 * Nothing is recomputed here. getPhase reads the speed directly, so a change shifts the plane
	 * along its route from the next tick on.
	 */
	public void setSpeed(float value) {
		mySpeed = value;
	}

	/**
	 * Uses the sunlight colour at sun elevation plus 5, and the mist colour at the box's vertical
	 * centre with its alpha passed through getSunCoverAlpha. Day means a sun level of 0 or more,
	 * that is, an elevation of at least -5.
	 */
	public void updateLight() {
		double sunLevel = myBox.getStageModel().momentModel.astro.sunMoonState.sunPosition.elevation + 5;
		SunlightColorInterpolator si = myBox.getSunlightColorInterpolator();
		int color = (Integer)(si.get((float)sunLevel));
		
		float y = myBox.getY() + myBox.getHeight() / 2;
		AlphaColor c = myBox.getSkyModel().getMistCover().getAlphaColorForY(y, myTempAlphaColor);
		int mistColor = 0;
		if (c != null && c.alpha != 0) {
			float mistAlpha = SkyModel.getSunCoverAlpha(c.alpha);
			mistColor = ColorUtils.applyAlpha(c.color, mistAlpha);
		}
		boolean isDay = !(sunLevel < 0);
		float[] cf = myBox.getStage().getTempColorTransform();
		// Blend weight passed to setBlend with the sunlight and mist colours; the trace always
		// uses 0.5.
		float bodyAlpha = isDay ? 0.3f : 1.0f;
		
		ColorMath.setBlend(cf, color, mistColor, bodyAlpha);
		myBody.setColorTransform(cf);

		ColorMath.setBlend(cf, color, mistColor, 0.5f);
		myTrace.setColorTransform(cf);
		// The red light shows and blinks only at night, tinted by blending white with the mist
		// colour.
		myRedLightImage.setVisible(!isDay);
		myBlinkTimer.setRunning(!isDay);
		if (!isDay) {
			ColorMath.setBlendDefaultAlpha(cf, 0xffffff, mistColor);
			myRedLightImage.setColorTransform(cf);
		}
	}

	// events handling
	
	private Listener<Event> tick = (event) -> {
		// Runs on every motion tick; once the phase reaches 1 the plane disposes itself and leaves
		// the box's list.
		Plane.this.updateMotion();
		if (Plane.this.getPhase() >= 1) {
			this.dispose();
		}
	};
	
	private Listener<Event> tickBlink = new Listener<Event>() {
		
		@Override
		public void onEvent(Event event) {
			// Toggles the light and takes the next interval from the new state: 400 ms while on
			// and 1000 ms while off, each times uiScale. The reset and start make the new delay
			// apply.
			myRedLightImage.setVisible(!myRedLightImage.isVisible());
			myBlinkTimer.setDelay((long)((myRedLightImage.isVisible() ? 400 : 1000) * DebugLog.uiScale));
			myBlinkTimer.reset();
			myBlinkTimer.start();
		}
	};


}
