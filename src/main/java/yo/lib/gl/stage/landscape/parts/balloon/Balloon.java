/*
 * Moves a balloon across the landscape and draws its lighting. Wind sets its sideways speed and
 * tilt, and a heat-against-gravity model in tick sets its vertical speed. It can also float
 * between random depths that the host picks. updateLight recolours the body, sign and fire layers
 * from the stage model's colour transforms for the current altitude, and it reruns on stage model
 * changes, on large depth drift and while the fire countdown runs. Touch drags move the balloon
 * directly, listeners live only between doStageAdded and doStageRemoved, and the balloon disposes
 * itself once it leaves the host bounds.
 */
package yo.lib.gl.stage.landscape.parts.balloon;

import app.core.DebugLog;
import app.core.DisplayInfo;
import app.render.RsMotionEvent;
import rs.lib.gl.display.DisplayUtil;
import rs.lib.mp.color.ColorMath;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.display.Point2;
import rs.lib.mp.display.Rectangle;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.util.MathUtils;

import yo.lib.gl.stage.landscape.LandscapeActor;
import yo.lib.gl.stage.model.YoStageModel;

public class Balloon extends LandscapeActor {
	public static float SYMBOL_SCALE = 1;
	public static String SYMBOL_ID = "YoBalloon";
	/**
	 * Shared by all instances and incremented by each constructor call, so every balloon gets a
	 * distinct name suffix starting at balloon_1.
	 */
	private static long ourCounter = 0;
	private static float GRAVITY_A_VECTOR = 4.9f;
	private static float VERTICAL_LAUNCH_MAX_ACCELERATION_VECTOR = 20;
	private static final float COOLEST_HEAT = 4;
	private static float FIRE_PERIOD = 1000;
	private static final int TOP_SCREEN_LIMIT_VECTOR = 200;
	private static final float WARNING_SCREEN_ALTITUDE_VECTOR = 150;
	public boolean autoZFloat = false;
	private float myAirZ;
	/**
	 * NaN means no depth target yet; the first autoZFloat tick fills it from the host.
	 */
	private float myTargetZ;
	private BalloonsPart myHost;
	private Listener<Event> onStageModelChange = event -> {
		reflectWindSpeed();
		updateLight();
	};

	/**
	 * Leaves the event marked unconsumed, then routes it by action code; other action codes are
	 * ignored.
	 */
	private Listener<Event> onMotionSignal = event -> {
		RsMotionEvent e = (RsMotionEvent)event;
		e.consumed = false;
		// 0 - down, 1 - up, 2 - move
		switch(e.getAction() ) {
			case 0: onTouchBegan(e); break;
			case 2: onTouchMoved(e); break;
			case 1: onTouchEnd(e); break;
		}
	};
	
	public boolean autoHeatControl = false;
	public boolean fiestaLaunch = false;

	/**
	 * Offset from the touch point to the balloon's screen position, in parent coordinates; null
	 * when no drag is active, which turns move events into no-ops.
	 */
	private Point2 myDragStart;
	private Point2 myIdentitySize = new Point2();
	
	public Balloon(BalloonsPart host, DisplayObject dob) {
		super(host.getView(), dob);
		myHost = host;
		myTargetZ = Float.NaN;
		ourCounter++;
		name = "balloon_" + ourCounter;
		
		DisplayObjectContainer container = getContainer();
		DisplayObject fireFlash = container.getChildByName("fireFlash_mc");
		fireFlash.setVisible(false);
		
		setZOrderUpdateEnabled(true);
		setScale(myHost.getVectorScale());
		
		DisplayUtil.measureBounds(dob, myTempPoint);
		setWidth(myTempPoint.getX());
		setHeight(myTempPoint.getY());

		myLastTime = System.currentTimeMillis();
		reflectWindSpeed();
		setInteractive(true);
	}
	

	private void onHorizontalOutScreen() {
		done();
	}

	/**
	 * Scratch point reused by the constructor, touch handling and hitTest; its contents are valid
	 * only within one call.
	 */
	private Point2 myTempPoint = new Point2();

	private void onTouchBegan(RsMotionEvent e) {
		myTempPoint.setX(e.getX());
		myTempPoint.setY(e.getY());
		parent.globalToLocal(myTempPoint, myTempPoint);
		// Keeping the offset rather than the touch point stops the balloon from jumping so that
		// its anchor sits under the finger.
		myDragStart = new Point2(getScreenX() - myTempPoint.getX(), getScreenY() - myTempPoint.getY());
	}

	private void onTouchEnd(RsMotionEvent e) {
		myDragStart = null;
	}

	private void onTouchMoved(RsMotionEvent e) {
		if(myDragStart == null)
			return;

		myTempPoint.setX(e.getX());
		myTempPoint.setY(e.getY());
		parent.globalToLocal(myTempPoint, myTempPoint);

		setScreenX(myTempPoint.getX() + myDragStart.getX());
		float height = getHeight() * getDobScale();
		float screenY = myTempPoint.getY() + myDragStart.getY();
		// The balloon can be dragged at most one scaled balloon height below the bottom edge of
		// the host bounds; x and upward movement are not clamped.
		float maxScreenY = myHost.getBounds().getY() + myHost.getBounds().getHeight() + height;
		if(screenY > maxScreenY)
			screenY = maxScreenY;
		setScreenY(screenY);
	}

	private void onVerticalOutScreen() {
		if(parent == null)
			DebugLog.logSevere("parent is missing");
		done();
	}

	private void reflectWindSpeed() {
		float windSpeed = getStageModel().getWindSpeed2d();
		// Wind below magnitude 2 is forced to ±2, and zero becomes -2, so a calm balloon drifts
		// left.
		if(Math.abs(windSpeed) < 2) {
			if(windSpeed > 0)
				windSpeed = 2;
			else
				windSpeed = -2;
		}
		// Speed is |w| + w², capped at 130 times the vector scale, and takes the wind's sign: w =
		// 3 gives 12, w = -5 gives -30.
		vx = Math.abs(windSpeed) + windSpeed * windSpeed * 1.0f;

        float max = 130 * landscapeView.getVectorScale();
        if(vx > max)
            vx = max;

		if(windSpeed < 0)
			vx = -vx;

		// Tilt in degrees is w²/100 capped at 10 and signed like the wind, then converted to
		// radians: w = 20 gives 4 degrees, and w = 40 hits the cap.
		float r = windSpeed * windSpeed / 100;
        if(r > 10)
            r = 10;

		r = windSpeed < 0 ? -r : r;
		setRotation((float)(r * Math.PI / 180.0));
	}
	
	
	/**
	 * Scratch array shared by the fire tint and the light lookup in updateLight.
	 */
	private float[] colorTransform = ColorMath.Companion.createIdentity();
	private void updateLight() {
		// Records the altitude used for this lighting so tick can tell when drift calls for
		// relighting.
		myAirZ = getWorldZ();
		YoStageModel stage = getStageModel();
		DisplayObjectContainer container = getContainer();
		DisplayObject body = container.getChildByName("body_mc");
		DisplayObject light = container.getChildByName("sign_mc");
		DisplayObject fire = container.getChildByName("fire_mc");
		DisplayObject fireGlow = container.getChildByName("fireGlow_mc");
		DisplayObject fireFlash = container.getChildByName("fireFlash_mc");
		fireFlash.setVisible(myFireLifeSec != 0);
		
		float[] transform = body.requestColorTransform();
		landscapeView.getStageModel().findColorTransform(transform, myAirZ);
		float flashAlpha = 0;
		if(myFireLifeSec != 0) {
			float v = FIRE_PERIOD - myFireLifeSec;
			if(v <= 0.2) {
				flashAlpha = MathUtils.map(v, 0, 0.2f, 0.0f, 1.0f);
			}
			else if(v <= 0.4) 
				flashAlpha = 0.8f;
			else
				flashAlpha = MathUtils.map(v, 0.8f, 1.0f, 1.0f, 0.0f);
			
			// fireMultiplier aliases the scratch array, so it must be multiplied into the body
			// transform here, before the light lookup below overwrites that same array.
			float[] fireMultiplier = colorTransform;
			ColorMath.Companion.setTint(fireMultiplier, 0xF5BE4B, 0.1f * flashAlpha);
			ColorMath.multiplyInPlace(transform, fireMultiplier);
		}
		
		float[] lightTransform = colorTransform;
		stage.findColorTransform(lightTransform, myAirZ, "light");
		float[] cft = fireFlash.requestColorTransform();
		ColorMath.Companion.copy(lightTransform, cft);
		// The flash layer copies the light transform but takes flashAlpha as element 3, so its
		// visibility follows the fire envelope.
		cft[3] = flashAlpha;
		fireFlash.applyColorTransform();
		fire.setColorTransform(lightTransform);
		if(fireGlow != null)
			fireGlow.setColorTransform(lightTransform);
		body.applyColorTransform();
		// The sign layer takes the body transform, including any fire tint, not the light
		// transform.
		if(light != null)
			light.setColorTransform(transform);
	}
	
	@Override
	protected void doStageAdded() {
		super.doStageAdded();
		
		landscapeView.getStageModel().onChange.add(onStageModelChange);
		getOnMotion().add(onMotionSignal);
		// Applies lighting for the starting altitude as soon as the balloon is on stage.
		updateLight();
	}
	
	@Override
	protected void doStageRemoved() {
		landscapeView.getStageModel().onChange.remove(onStageModelChange);
		getOnMotion().remove(onMotionSignal);
		super.doStageRemoved();
	}

	public void done() {
		dispose();
	}

	@Override
	public boolean hitTest(float globalX, float globalY) {
		if(getHitRect() == null)
			setHitRect(new Rectangle());

		// The hit rect spans from the screen position to the global position of the local (width,
		// height) corner, with each corner coordinate raised to at least half the original dpi; if
		// that misses, the base test decides.
		getHitRect().setX(

			getScreenX());

		getHitRect().setY(getScreenY());

		myTempPoint.setX(getWidth());
		myTempPoint.setY(getHeight());

		localToGlobal(myTempPoint);

		float minSize = DisplayInfo.originalDpi * 0.5f;

		myTempPoint.setX(Math.max(minSize, myTempPoint.getX()));
		myTempPoint.setY(Math.max(minSize, myTempPoint.getY()));

		getHitRect().setWidth(myTempPoint.getX() - getHitRect().getX());
		getHitRect().setHeight(myTempPoint.getY() - getHitRect().getY());

		if(getHitRect().contains(globalX, globalY))
			return true;

		return super.hitTest(globalX, globalY);
	}

	private float myLastTime;
	private float myYAcceleration = 0;
	private float myHeatA = 0;
	private float myFireLifeSec = 0;
	@Override
	public void tick(long timeMillis) {
		super.tick(timeMillis);
		// The tick argument in seconds serves as the time step for every integration below.
		float t = timeMillis / 1000f;

		float k = landscapeView.getVectorScale();
		myLastTime = System.currentTimeMillis();

		if(autoZFloat) {
			if(Float.isNaN(myTargetZ))
				myTargetZ = myHost.randomiseTargetZ();
			else {
				// vz moves by 5 per tick toward |vx|, so depth speed follows wind speed.
				float targetVz = Math.abs(vx);
				if(vz < targetVz)
					vz += 5;
				else if(vz > targetVz)
					vz -= 5;
				
				if(getWorldZ() < myTargetZ) {
					// up
					setWorldZ(getWorldZ() + vz * t);
					// Overshooting the target picks a new one, so the balloon keeps wandering
					// between host-chosen depths.
					if(getWorldZ() > myTargetZ)
						myTargetZ = myHost.randomiseTargetZ();
				}
				else if(getWorldZ() > myTargetZ) {
					// down
					setWorldZ(getWorldZ() - vz * t);
					if(getWorldZ() < myTargetZ)
						myTargetZ = myHost.randomiseTargetZ();
				}
				
				// Relights only after 100 units of drift since the last lighting, not every tick.
				if(Math.abs(getWorldZ() - myAirZ) > 100) {
					myAirZ = getWorldZ();
					updateLight();
				}
			}
		}
	
		float dx = vx * t * getZScale();
		setWorldX(getWorldX() + dx);

		Rectangle bounds = myHost.getBounds();
		
		if(fiestaLaunch)
			myYAcceleration = 0;
		else {
			// myHeatA is upward acceleration against gravity 4.9k, with positive y downward. Near
			// the top while rising, heat is set below gravity by vy/3.125 to brake. Falling raises
			// heat by 0.1k per second, fast rising lowers it, and otherwise it cools toward
			// COOLEST_HEAT.
			if(getScreenY() < TOP_SCREEN_LIMIT_VECTOR * k && vy < -0.1 * k)
				myHeatA = GRAVITY_A_VECTOR * k + (vy / 3.125f);
			else if(vy > 0.1 * k)
				myHeatA += (0.1 * k) * t;
			else if(vy < -1 * k)
				myHeatA -= (0.1 * k) * t;
			else if(myHeatA > COOLEST_HEAT)
				myHeatA -= (0.1 * k) * t;
				
			// Climbing faster than 40k sets heat equal to gravity, so net acceleration is zero and
			// the climb stops growing.
			if(vy < -40 * k)
				myHeatA = GRAVITY_A_VECTOR * k; // g
			
			if(vy > 0 && myHeatA < COOLEST_HEAT * k)
				myHeatA = COOLEST_HEAT * k;
			
			// Near the bottom, heat of at least 5k gives a gentle lift: with k = 1, the
			// acceleration is -5 + 4.9 = -0.1.
			if((bounds.getY() + bounds.getHeight() - getScreenY()) < WARNING_SCREEN_ALTITUDE_VECTOR * k && vy > -1 * k && myHeatA < 5 * k)
				myHeatA = 5 * k;
			myYAcceleration = -myHeatA + GRAVITY_A_VECTOR * k;
		}
		vy += myYAcceleration * t * getZScale();
		float dy = vy * t;
		setWorldY(getWorldY() + dy);

		float w = getWidth() * getDobScale();
		// The balloon leaves only past the edge it is moving toward, and only by more than half
		// its scaled width.
		if(((dx < 0 && getScreenX() + (w / 2) < bounds.getX()) || (dx > 0  && getScreenX() - (w / 2) > bounds.getX() + bounds.getWidth()))) {
			onHorizontalOutScreen();
		}
		else if (fiestaLaunch && getScreenY() < bounds.getY()) {
			onVerticalOutScreen();
		}
		else if(myFireLifeSec != 0) {
			myFireLifeSec -= t;
			if(myFireLifeSec < 0)
				myFireLifeSec = 0f;
			
			updateLight();
		}
	}
	
	@Override
	public boolean wantHitTest() {
		return true;
	}
	
}
