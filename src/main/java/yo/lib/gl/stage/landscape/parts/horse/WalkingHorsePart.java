/*
 * Drives one animated horse inside a HorseWalkingArea. The horse walks in from an open side and
 * browses. It turns at closed borders and leaves through open ones. Control-point events from the
 * horse decide when to turn or exit. Taps play a sound and make the horse stand idle, and a third
 * quick tap starts a flight. Script callbacks clear the turn and fly state and send the horse back
 * to browsing. doStart creates the timers, sound controller and tap hook, which attach, play and
 * dispose then use. A one-shot exit timer sends the horse out after 10 to 15 minutes.
 */
package yo.lib.gl.stage.landscape.parts.horse;

import app.core.DebugLog;
import app.core.Orientation;
import app.render.AnimatedTexture;
import app.render.RsMotionEvent;
import app.render.ThreadStage;
import app.core.script.Script;
import app.core.script.ScriptGroup;

import rs.lib.gl.display.TapDetector;
import rs.lib.gl.display.TargetAndAnchor;
import rs.lib.core.Debug2;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.Point2;
import rs.lib.mp.display.Rectangle;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.time.Timer;
import rs.lib.util.RandomUtils;

import yo.lib.gl.animals.horse.Horse;
import yo.lib.gl.animals.horse.script.HorseBrowseScriptAlpha;
import yo.lib.gl.animals.horse.script.HorseFlyScript;
import yo.lib.gl.animals.horse.script.HorseHeadScript;
import yo.lib.gl.animals.horse.script.HorseStandIdleScript;
import yo.lib.gl.animals.horse.script.HorseTurnScript;
import yo.lib.gl.animals.horse.script.HorseWalkScript;
import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;
import yo.lib.sound.HorseSoundController;

public class WalkingHorsePart extends LandscapePart {
	/**
	 * When set together with Debug2.isEnabled, walkIn forces a left-side entry with a fixed
	 * 500-unit walk.
	 */
	public static Boolean DEBUG_WALK_IN = false;
	private WalkingHorsesPart myHost;
	private HorseWalkingArea myArea;
	private Horse myHorse;
	private String myName = "Millie";
	/**
	 * Tint passed to the ground colour lookup in updateLight; addHorse resets it to white on each
	 * attach.
	 */
	private int myColor = 0xffffff;
	
	/**
	 * Multiplied by the vector scale in doStart to size the horse, so it only takes effect if set
	 * before start.
	 */
	private float myDistanceScale = 1;
	/**
	 * Taps counted inside the reset window: the first starts the idle stand, and any count above 2
	 * triggers flight.
	 */
	private int myPressCount = 0;
	private TapDetector myTapListener = new TapDetector();
	/**
	 * Counts dispose calls; only read in the error report of doDispose.
	 */
	private int myDisposeCount = 0;
	private HorseSoundController mySoundController;
	/**
	 * Y position of the horse when it started flying
	 */
	private float myStartFlyY;
	private Timer myExitTimer;
	private Timer myResetPressCountTimer;
	private HorseTurnScript myTurnScript;
	private HorseFlyScript myFlyScript;
	/**
	 * Reused by walkIn for the stage-to-container coordinate conversions.
	 */
	private Point2 myTempPoint = new Point2();
	
	private TapDetector.TapHandler onTap = new TapDetector.TapHandler() {
		@Override
		public void handle(RsMotionEvent e) {
			String sound = null;
			
			// Role 0 snorts, with a 5% chance of neighing instead; role 1 moos.
			if(myHorse.getRole() == 0) {
				if(Math.random() < 0.05) {
					sound = RandomUtils.pickFromArray(HorseSoundController.NEIGH);
				} else {
					sound = RandomUtils.pickFromArray(HorseSoundController.SNORT);
				}
			} else if(myHorse.getRole() == 1) {
				sound = RandomUtils.pickFromArray(HorseSoundController.MOO);
			}
			mySoundController.startSound(sound);
			
			// Each tap restarts the 5 s window, so the count only clears after 5 s without taps.
			myResetPressCountTimer.reset();
			myResetPressCountTimer.start();
			
			myPressCount++;
			// A third tap inside the window, or any tap while a flight runs, goes to onPressFly.
			// Example: taps at 0 s, 2 s and 4 s give counts 1, 2 and 3, and the third tap starts
			// the flight.
			if(myPressCount > 2 || myFlyScript != null) {
				onPressFly();
				return;
			}
			// Only the first tap makes the horse stand and look for 8 s; a second tap just plays a
			// sound.
			if(myPressCount == 1) {
				HorseStandIdleScript script = new HorseStandIdleScript(myHorse);
				script.headDirection = 3;
				script.delay = 8000L;
				script.onFinishCallback = onStandIdleFinish;
				myHorse.runScriptSmooth(script);
			}
		}
	};

	private Script.Callback onStandIdleFinish = (Script script) -> {
        // Browsing resumes only when the idle script ran to completion.
        if(!script.isComplete()) return;
        browse();
	};

	private Script.Callback onFlyScriptFinish = new Script.Callback() {
		@Override
		public void onEvent(Script script) {
			if(!script.isComplete()) return;
			// Clearing the fly script lets control points and doPlay act again. scheduleExit
			// restarts the timer that onPressFly stopped.
			myFlyScript = null;
			myPressCount = 0;
			browse();
			scheduleExit();
		}
	};
	
	private Listener<Event> tickExit = (Event e)->walkOut();

	private Listener<Event> tickResetPressCount = new Listener<Event>() {
		@Override
		public void onEvent(Event event) {
			myPressCount = 0;
		}
	};
	
	private Listener<Event> onHorseControlPoint = new Listener<Event>() {
		@Override
		public void onEvent(Event event) {
			// Borders are not checked during flight or while a turn runs, so a turn is not
			// restarted at every control point.
			if(myFlyScript != null) return;
			if(myTurnScript != null) return;
			// Horse width in screen units; the borders are area units scaled by getVectorScale.
			// Example with both scales 1 and borders 0..500, while moving left: an open left side
			// exits once x <= -25, and a closed one turns once x < 50.
			float w = myHorse.vectorScale * 50 ;
			if(myHorse.getDirection() == 1) {
				if(myArea.leftEntrance ) {
					if(myHorse.getScreenX() <= (myArea.leftBorder - myHorse.vectorScale * 50 /2)*getVectorScale()) exit();
				} else {
					if(myHorse.getScreenX() - w < myArea.leftBorder * getVectorScale()) turn();
				}
			} else {
				if(myArea.rightEntrance ) {
					if(myHorse.getScreenX() >= (myArea.rightBorder + myHorse.vectorScale * 50 /2)*getVectorScale()) exit();
				} else {
					if(myHorse.getScreenX() + w > myArea.rightBorder * getVectorScale()) turn();
				}
			}
		}
	};
	
	private Script.Callback onTurnFinish = new Script.Callback() {
		@Override
		public void onEvent(Script script) {
			if(!script.isComplete()) return;
			// Releasing the turn script lets the next control point check the borders again.
			myTurnScript = null;
			browse();
		}
	};
	

	
	public WalkingHorsePart(WalkingHorsesPart host, HorseWalkingArea area, int role, AnimatedTexture[] animations) {
		this(host, area, role, animations, null, null);
	}

	public WalkingHorsePart(WalkingHorsesPart host, HorseWalkingArea area, int role, AnimatedTexture[] animations, String name) {
		this(host, area, role, animations, name, null);
	}
	

	/**
	 * The horse is built here but only added to the content container on attach; distance 1000 is
	 * what updateLight passes to the colour lookup.
	 */
	public WalkingHorsePart(WalkingHorsesPart host, HorseWalkingArea area, int role, AnimatedTexture[] animations, String name, String partDefName) {
		super(name, partDefName);
		myHost = host;
		myArea = area;
		setDistance(1000);
		myHorse = new Horse(role, animations);
		((DisplayObject) myHorse).name = "horse";
	}

	
	private void addHorse() {
		if(haveHorse()) return;
		myName = "Millie";
		myColor = 0xffffff;
		// On weekends a role-0 horse is shown as Billy with a brown tint instead of white.
		if(myHorse.getRole() == 0 && stageModel.momentModel.day.isWeekend()) {
			myName = "Billy";
			myColor = 0xBF9260;
		}
		doRandomiseTargetAndAnchor().add(myHorse);
		// Control-point events drive turn and exit; removeHorse detaches this listener again.
		myHorse.onControlPoint.addListener(onHorseControlPoint);
		updateLight();
	}

	private void exit() {
		myHost.onExit(this);
	}

	private boolean haveHorse() {
		// Having a display parent is the test for the horse being on stage.
		return myHorse.parent != null;
	}

	private boolean needSendAway() {
		return false;
	}

	private void onPressFly() {
		// While flying, extra taps only flap the wings.
		if(myFlyScript != null) {
			myFlyScript.wingsFlap();
			return;
		}
		myFlyScript = new HorseFlyScript(myHorse);
		myFlyScript.headDirection = 3;
		// The current world y becomes the ground level given to the flight.
		myStartFlyY = myHorse.getWorldY();
		myFlyScript.setGroundY(myHorse.getWorldY());
		myFlyScript.onFinishCallback = onFlyScriptFinish;
		myHorse.runScriptSmooth(myFlyScript);
		// Walking out is held off until onFlyScriptFinish schedules a new exit.
		myExitTimer.stop();	
	}

	private int randomiseEntrance() {
		// Returns 1 or 2 with equal chance.
		if(Math.random() < 0.5) {
			return 1;
		} else {
			return 2;
		}
	}


	private void removeHorse() {
		if(!haveHorse()) return;
		// The listener is removed first so no turn or exit fires for a horse leaving the stage.
		myHorse.onControlPoint.removeListener(onHorseControlPoint);
		if(myHorse.isDisposed()){
			throw new RuntimeException("Horse is already disposed");
		}
		getContentContainer().removeChild(myHorse);
	}

	private void scheduleExit() {
		// delay in seconds
		float delay = (float)RandomUtils.randomIntBetween(10, 15) * 60; 
		myExitTimer.setDelay((long)(delay*1000));
		myExitTimer.reset();
		myExitTimer.start();
	}

	private void turn() {
		// A running turn is cancelled before the new one replaces it.
		if(myTurnScript != null) myTurnScript.cancel();
		myTurnScript = new HorseTurnScript(myHorse);
		myTurnScript.onFinishCallback = onTurnFinish;
		myHorse.runScriptSmooth(myTurnScript);
	}
	
	private void update() {
		updateLife();
		updateLight();
	}

	private void updateLife() {
		if(needSendAway()) {
			if(!haveHorse()) {
				return;
			}
			walkOut();
		}
	}

	private void updateLight() {
		// Temporary array from the thread stage, filled with the ground transform at this part's
		// distance tinted by myColor, then handed to the horse at once.
		float[] m = ThreadStage.Companion.obtain().getTempColorTransform();
		stageModel.findColorTransform(m, getDistance(), "ground", myColor);
		myHorse.setColorTransform(m);
	}

	public void browse() {
		HorseBrowseScriptAlpha script = new HorseBrowseScriptAlpha(myHorse);
		myHorse.runScriptSmooth(script);
	}


	@Override
	protected void doAttach() {
		// Uses the sound controller and exit timer created in doStart.
		addHorse();
		myHorse.setPlay(isPlay());
		mySoundController.setPlay(isPlay());
		mySoundController.start();
		scheduleExit();
	}
	
	@Override
	protected void doDetach() {
		// Stopping the timer keeps walkOut from firing for a detached horse.
		myExitTimer.stop();
		removeHorse();
	}

	@Override
	protected void doDispose() {
		myDisposeCount += 1;
		// Listeners, timers and the sound controller exist only after doStart, so they are torn
		// down only when started; if removing the tap hook throws, the state is reported and the
		// method returns.
		if(isStarted) {
			try{
				myTapListener.removeListener();
			} catch (Exception e){
				DebugLog.reportError("myIsStarted=" + isStarted + ", myResetPressCountTimer=" + myResetPressCountTimer + ", myDisposeCount=" + myDisposeCount);
				return;
			}
			mySoundController.dispose();
			mySoundController = null;
			myExitTimer.getTickEvent().removeListener(tickExit);
			myResetPressCountTimer.getTickEvent().removeListener(tickResetPressCount);
			
		}
		myHorse.dispose();
		
	}


	@Override
	protected void doPlay(boolean play) {
		myHorse.setPlay(play);
		mySoundController.setPlay(play);
		// Pausing stops the exit countdown. Resuming restarts it with a new random delay, except
		// during flight, where the fly callback reschedules it.
		if(!play) {
			myExitTimer.stop();
			return;
		}
		if(haveHorse() && myFlyScript == null) {
			scheduleExit();
		}
	}

	protected TargetAndAnchor doRandomiseTargetAndAnchor() {
		TargetAndAnchor r = new TargetAndAnchor();
		r.target = getContentContainer();
		return r;
	}


	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		// A full or day change refreshes both life and light; a light change alone only recolours.
		if(delta.all || delta.day) {
			update();
			return;
		}
		if(delta.light) {
			updateLight();
		}
	}

	@Override
	protected void doStart() {
		mySoundController = new HorseSoundController(getSoundManager(), myHorse.getRole());
		// Maps the horse's screen x to a pan from -1 at the left edge to 1 at the right. Example:
		// x at a quarter of the view width gives -0.5.
		mySoundController.providePan = () -> ((myHorse.getScreenX()/getView().getWidth())*2-1);
		myHorse.setScale(myDistanceScale * getVectorScale());
		myHorse.vectorScale = getVectorScale();
		float w = myHorse.vectorScale * 50 ;
		float h = myHorse.vectorScale * 50 ;
		// Square tap area of 50 scaled units per side, centred on the horse origin.
		Rectangle hitRect = new Rectangle(-w/2, -h/2, w, h);
		myHorse.setHitRect(hitRect);
		// One-shot timers: scheduleExit replaces the exit delay, and the press-count timer clears
		// the count 5 s after the last tap.
		myExitTimer = new Timer(1000, 1);
		myExitTimer.getTickEvent().addListener(tickExit);
		myResetPressCountTimer = new Timer(5000, 1);
		myResetPressCountTimer.getTickEvent().addListener(tickResetPressCount);
		myTapListener.addListener(myHorse, onTap);	
		myHorse.setInteractive(true);
	}

	public HorseWalkingArea getArea() {
		return myArea;
	}

	public Horse getHorse() {
		return myHorse;
	}

	public String getName() {
		return myName;
	}

	public void randomisePositionDirection() {
		if(myHorse == null) return;
		boolean leftRight = Math.random() < 0.5;
		// Direction 1 walks left, so it starts in the right half with room ahead, and direction 2
		// starts in the left half. Example: borders 0 and 500 give x between 250 and 500 for
		// direction 1.
		myHorse.setDirection(leftRight ? 1 : 2);
		myHorse.headDown = true;
		float leftBorder = myArea.leftBorder;
		float rightBorder = myArea.rightBorder;
		float randomWorldX = 0;
		if(leftRight) randomWorldX = RandomUtils.randomLerp(leftBorder + (rightBorder - leftBorder)/2, rightBorder);
		else randomWorldX = RandomUtils.randomLerp(leftBorder, leftBorder + (rightBorder - leftBorder)/2);
		
		myHorse.setWorldX(randomWorldX*getVectorScale());
	}
	public void setColor(int color) {
		myColor = color;		
	}

	public void setDistanceScale(float scale) {
		myDistanceScale = scale;
	}
	

	public void setName(String name) {
		myName = name;
	}
	
	void walkIn() {
		int direction = 2;
		// If the left side is closed, the horse enters from the right walking left (1). If both
		// sides are open, the side is random. If only the left is open, it enters walking right
		// (2).
		if(!myArea.leftEntrance) {
			direction = 1;
		} else if(myArea.rightEntrance) {
			direction = Orientation.rotateOrientation(randomiseEntrance());
		}
		if(direction == 0) {
			DebugLog.logSevere("WalkingHorsePart.walkIn(), no entrance");
			return;
		}
		// Walk length of 0 to 100 area units, scaled below.
		float stepsCount = (float) (Math.random()*100) ;
		if(Debug2.isEnabled && DEBUG_WALK_IN) {
			if(myArea.leftEntrance) {
				stepsCount = 500;
				direction = 2;
			}
		}
		myHorse.setDirection(direction);
		float fromScreenX = 0;
		float toScreenX = 0;
		if(direction == 2){
			myTempPoint.setXY(0, 0);
			myLandscape.getStage().localToGlobal(myTempPoint, myTempPoint);
			getContentContainer().globalToLocal(myTempPoint, myTempPoint);
			float x = myTempPoint.getX();			
			// Starts 25 units left of whichever lies further right, the area's left border or the
			// visible stage's left edge. Example at scale 2, left border 0 and stage edge at
			// x=-100: max(-50, -150) = -50, and 40 steps end at 30.
			fromScreenX = Math.max((myArea.leftBorder - 25)*getVectorScale(), x - 25*getVectorScale());
			toScreenX = fromScreenX + stepsCount * getVectorScale();
		} else {
			myTempPoint.setXY(myLandscape.getStage().getWidth(), 0);
			myLandscape.getStage().localToGlobal(myTempPoint, myTempPoint);
			getContentContainer().globalToLocal(myTempPoint, myTempPoint);
			float x = myTempPoint.getX();			
			// Mirror of the left case: 25 units right of whichever lies further left, the right
			// border or the stage's right edge.
			fromScreenX = Math.min((myArea.rightBorder + 25)*getVectorScale(), x + 25*getVectorScale());
			toScreenX = fromScreenX - stepsCount * getVectorScale();
		}
		
		myHorse.setScreenX(fromScreenX);
		myHorse.headDown = false;
    	// The walk and then browsing run in order as one group.
    	ScriptGroup queue = new ScriptGroup();
    	HorseWalkScript walkScript = new HorseWalkScript(myHorse);
    	walkScript.setTargetScreenX(toScreenX);
    	queue.add(walkScript);
    	queue.add(new HorseBrowseScriptAlpha(myHorse));
		myHorse.runScript(queue);
		scheduleExit();
	}

	public void walkOut() {
		int direction = randomiseEntrance();
		if(direction == 0) {
			DebugLog.logSevere("WalkingHorsePart.walkOut(), no entrance");
			return;
		}
    	ScriptGroup queue = new ScriptGroup();
    	HorseHeadScript headScript = new HorseHeadScript(myHorse);
    	headScript.direction = 4;
    	queue.add(headScript);
    	HorseWalkScript walkScript = new HorseWalkScript(myHorse);
    	// Target lies half a horse width plus one unit outside the chosen border, past the
    	// control-point threshold, so on an open side exit fires as the horse gets there.
    	float targetWorldX = direction == 1
    			? myArea.leftBorder - myHorse.vectorScale * 50 /2 -1
    			: myArea.rightBorder + myHorse.vectorScale * 50 /2 +1;
    	
    	walkScript.setTargetX(targetWorldX*getVectorScale());
    	queue.add(walkScript);
		myHorse.runScriptSmooth(walkScript);

	}
}
