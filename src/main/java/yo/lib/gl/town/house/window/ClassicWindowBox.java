/*
 * Runs an endless loop of small silhouette animations inside one house window. The loop goes: a
 * random delay, then one randomly chosen action, then another delay. The action is a figure
 * walking past, a figure coming up to the glass, or a cat shadow on the sill. Each script is
 * created on first use, reused afterwards, and its finish signal drives the loop: a delay
 * finishing calls startNextAction, and an action finishing calls startDelay. myScript always
 * points at the running script, so taps, play/pause and detach act on it. The loop begins in
 * doContentPlay and is stopped by detach.
 */
package yo.lib.gl.town.house.window;

import app.core.Range;
import app.core.script.DelayScript;
import app.core.script.Script;
import app.audio.SoundManager;

import rs.lib.gl.display.DisplayUtil;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.Point2;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.time.Ticker;
import rs.lib.util.RandomUtils;

import yo.lib.gl.stage.landscape.LandscapeView;
import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.gl.town.house.House;

public class ClassicWindowBox extends WindowBox {
	private static boolean DEBUG = false;
	/**
	 * Figures are scaled by IDENTITY_DISTANCE / house.distance, so a house at distance 225 draws
	 * them at scale 1 and one at 450 at scale 0.5.
	 */
	private static final float IDENTITY_DISTANCE = 225f;
	/**
	 * Minimum window height in unscaled symbol units; a shorter window pushes the figure down by
	 * the missing amount so it isn't cut off.
	 */
	private static final float MIN_VECTOR_HEIGHT = 24f;

	/**
	 * Pause between actions, in milliseconds.
	 */
	private static final Range DELAY_RANGE = new Range(500, 120000);
	private static final Range HALLOWEEN_RANGE = new Range(500, 0);

	private static final String[] PROFILE_NAMES = new String[] {"ManThinProfile", "ManThickProfile", "WomanOnionProfile", "WomanShortHairProfile"};
	private static final String[] FRONT_NAMES = new String[] {"ManThinFront", "ManThickFront", "WomanOnionFront", "WomanShortHairFront"};

	private static final String[] HALLOWEEN_NAMES = new String[] {"Skeleton"};
	private CatSillScript myCatSillScript;
	private ComeOutScript myComeOutScript;
	private DelayScript myDelayScript;
	private PassThroughScript myPassThroughScript;
	/**
	 * Whichever of the delay or action scripts is current; null before the loop starts and after
	 * detach.
	 */
	private Script myScript;
	/**
	 * Reused on every tap to turn the window's local origin into landscape coordinates.
	 */
	private rs.lib.mp.display.Point2 myTempPoint;

	public ClassicWindowBox(Window winow) {
		super(winow);
		winow.setBox(this);
		myTempPoint = new rs.lib.mp.display.Point2();
		myInvalidateOnContentVisible = false;
	}

	public void attach() {
	}

	/**
	 * Only the come-out and cat scripts have a tap sound, and nothing plays when the tap is stuck
	 * or no sound pool exists. The name is whatever the current script picked at its start.
	 */
	private void makeTapSound(boolean stuck) {
		if (myScript == null) return;
		House house = myWindow.getRoom().getHouse();
		LandscapeView v = house.getLandscapeView();
		SoundManager soundPool = v.getYostage().getSoundPool();
		if (soundPool == null) return;
		String name = null;
		if (!stuck) {
			if (myScript == myComeOutScript) {
				name = myComeOutScript.tapSoundName;
			} else if (myScript == myCatSillScript) {
				name = myCatSillScript.tapSoundName;
			}
		}
		if (name == null) return;
		SoundManager.SoundEntry e = soundPool.load("yolib/" + name);
		// Only x feeds the pan, so whatever y is left in the reused point has no effect.
		myTempPoint.setX(0);
		Point2 gpos = localToGlobal(myTempPoint);
		Point2 pos = v.dob.globalToLocal(gpos);
		// Maps the window's x across the view to a pan in [-1, 1]: at a quarter of the view width,
		// 2 * 0.25 - 1 gives -0.5.
		e.pan = Math.min(1, Math.max(-1, 2 * (pos.getX() / v.getWidth()) - 1));
		e.volume = Math.min(1, Math.max(0, 0.2f));
		e.play();
	}

	/**
	 * Cancelled scripts come from detach; ignoring them keeps the loop from restarting after the
	 * box is detached.
	 */
	private Listener<Event> onDelayFinish = new Listener<Event>() {
		@Override
		public void onEvent(Event event) {
			Script s = ((Script.ScriptEvent)event).script;
			if (s.isCancelled()) return;
			startNextAction();
		}
	};

	private Listener<rs.lib.mp.event.Event> onActionFinish = new Listener<rs.lib.mp.event.Event>() {
		@Override
		public void onEvent(Event event) {
			Script s = ((Script.ScriptEvent)event).script;
			if (s.isCancelled()) return;
			startDelay();
		}
	};

	/**
	 * Setting play before start makes a paused box start its delay paused. DEBUG forces a zero
	 * delay.
	 */
	private void startDelay() {
		YoStageModel stageModel = myWindow.getHouse().getLandscapePart().getStageModel();
		if (myDelayScript == null) {
			Ticker ticker = myWindow.getRoom().getHouse().getTicker();
			myDelayScript = new DelayScript(1000);
			myDelayScript.setTicker(ticker);
			myDelayScript.onFinishSignal.add(onDelayFinish);
		}
		myDelayScript.setPlay(myIsPlay);
		long value = (long)RandomUtils.randomFloat(DELAY_RANGE);
		// 1 is Halloween
		if (stageModel.getDay().isNotableDate(1)) {
			value = (long)RandomUtils.randomFloat(HALLOWEEN_RANGE);
		}
		value = DEBUG ? 0 : value;
		myDelayScript.setDelay(value);
		myScript = myDelayScript;
		myScript.start();
	}

	/**
	 * A draw of r < 0.7 gives a pass-through (70%), below 0.9 a come-out (20%), otherwise the cat
	 * (10%). For example, r = 0.85 picks come-out.
	 */
	private void startNextAction() {
		float r = (float)Math.random();
		Runnable run;
		if (r < 0.7) {
			run = startPassThrough;
		} else if (r < 0.9) {
			run = startComeOut;
		} else {
			run = startCatSill;
		}
		run.run();
	}

	/**
	 * Builds a profile figure at the window's bottom edge plus delta and sends it across the
	 * window.
	 */
	private Runnable startPassThrough = new Runnable() {
		@Override
		public void run() {
			House house = myWindow.getHouse();
			float vectorScale = house.getLandscapeView().getVectorScale();
			float symbolScale = IDENTITY_DISTANCE / (float)house.distance;
			if (myPassThroughScript == null) {
				Ticker ticker = house.getTicker();
				myPassThroughScript = new PassThroughScript(ClassicWindowBox.this);
				myPassThroughScript.setTicker(ticker);
				myPassThroughScript.onFinishSignal.add(onActionFinish);
			}
			PassThroughScript s = myPassThroughScript;
			s.setPlay(myIsPlay);


			// With symbolScale 0.5 and vectorScale 2: delta = 2, minHeight = 24. A 20-high window
			// then adds 4, giving delta 6.
			float delta = 2 * symbolScale * vectorScale;
			float boxHeight = getHeight();
			float minHeight = MIN_VECTOR_HEIGHT * symbolScale * vectorScale;
			if (boxHeight < minHeight) {
				delta += minHeight - getHeight(); // to avoid cutting off when not much space
			}
			String objectName = PROFILE_NAMES[(int)(PROFILE_NAMES.length * Math.random())];
			YoStageModel stageModel = house.getLandscapePart().getStageModel();
			boolean halloween = false;
			if (stageModel.getDay().isNotableDate(1)) {
				halloween = true;
				objectName = HALLOWEEN_NAMES[(int)(HALLOWEEN_NAMES.length * Math.random())];
				// On the notable date, the figure is raised by a random amount up to 10 *
				// symbolScale * vectorScale.
				delta = (float)(delta - 10 * symbolScale * Math.random() * vectorScale);
			}
			boolean flip = halloween && (Math.random() < 0.5);
			DisplayObject mc = house.getLandscapePart().buildDobForKey(objectName);
			mc.name = objectName;
			mc.setScaleX(symbolScale);
			mc.setScaleY(symbolScale);

			if (flip) {
				mc.setScaleX(-mc.getScaleX());
			}
			mc.setY(getHeight() + delta);
			s.setMc(mc);
			// Speed is scaled by vectorScale here and by symbolScale below, so figures in farther
			// houses cover fewer pixels per second. In 5% of passes the 50 value is used instead.
			s.speed = RandomUtils.randomLerp(25, 25) * vectorScale;
			if (Math.random() < 0.05) {
				s.speed = RandomUtils.randomLerp(50, 50) * vectorScale;
			}
			// The window edges; the script itself extends them by half the figure width.
			s.left = 0;
			s.right = getWidth();
			// Mirroring together with negating the speed keeps the profile facing its direction of
			// travel. The earlier Halloween flip inverts that pairing.
			if (Math.random() > 0.5) {
				mc.setScaleX(-mc.getScaleX());
				s.speed = -s.speed;
			}
			s.speed *= symbolScale;
			myScript = s;
			myScript.start();
		}
	};

	/**
	 * Sets up a front-facing figure that approaches the window. Only the script's scale, x and
	 * alpha move, because y1 equals y2.
	 */
	private Runnable startComeOut = new Runnable() {
		@Override
		public void run() {
			House house = myWindow.getHouse();
			float vectorScale = house.getLandscapePart().getVectorScale();
			float symbolScale = IDENTITY_DISTANCE/(float)house.distance;
			Ticker ticker = myWindow.getRoom().getHouse().getTicker();
			if (myComeOutScript == null) {
				myComeOutScript = new ComeOutScript(ClassicWindowBox.this);
				myComeOutScript.setTicker(ticker);
				myComeOutScript.onFinishSignal.add(onActionFinish);
			}
			ComeOutScript s = myComeOutScript;
			s.setPlay(myIsPlay);
			String objectName = FRONT_NAMES[(int)(FRONT_NAMES.length * Math.random())];
			int subjectType = 1;
			// Names starting with "Woman" give subjectType 2 and the others 1. This chooses the
			// script's tap sounds. The Halloween replacement below keeps the type from the
			// original pick.
			if (objectName.indexOf("Woman") == 0) subjectType = 2;
			myComeOutScript.subjectType = subjectType;
			float delta = 1 * symbolScale * vectorScale;
			float boxHeight = getHeight();
			float minHeight = MIN_VECTOR_HEIGHT * symbolScale * vectorScale;
			if (boxHeight < minHeight) {
				delta += minHeight - getHeight(); // to avoid cutting off when not much space
			}

			YoStageModel stageModel = myWindow.getRoom().getHouse().getLandscapePart().getStageModel();
			boolean flip = false;
			if (stageModel.getDay().isNotableDate(1)) {
				objectName = HALLOWEEN_NAMES[(int)(HALLOWEEN_NAMES.length * Math.random())];
				flip = Math.random() < 0.5;
			}
			DisplayObject mc = house.getLandscapePart().buildDobForKey(objectName);

			s.symbolScale = symbolScale;
			s.setMc(mc);
			s.left = 0;
			s.right = getWidth();
			s.flip = flip;
			s.y1 = s.y2 = getHeight() + delta;
			myScript = s;
			myScript.start();
		}
	};

	/**
	 * Sets up the cat shadow with a random mirror. y1 is the window bottom plus the shadow's own
	 * height, and y2 is the bottom itself.
	 */
	private Runnable startCatSill = new Runnable() {
		@Override
		public void run() {
			House house = myWindow.getHouse();
			Ticker ticker = myWindow.getRoom().getHouse().getTicker();
			float symbolScale = IDENTITY_DISTANCE / (float)house.distance;
			CatSillScript s = myCatSillScript;
			if (s == null) {
				s = new CatSillScript(ClassicWindowBox.this);
				s.setTicker(ticker);
				s.onFinishSignal.add(onActionFinish);
				myCatSillScript = s;
			}
			s.setPlay(myIsPlay);
			DisplayObject mc = myWindow.getHouse().getLandscapePart().buildDobForKey("CatShadow");
			mc.setScaleX(symbolScale);
			mc.setScaleY(symbolScale);
			if (Math.random() > 0.5) {
				mc.setScaleX(-mc.getScaleX());
			}
			s.setMc(mc);
			s.left = 0;
			s.right = getWidth();
			s.y1 = getHeight() + DisplayUtil.instance.getObjectHeight(mc);
			s.y2 = getHeight();
			myScript = s;
			myScript.start();
		}
	};

	/**
	 * Always returns false after trying to play the tap sound.
	 */
	public boolean handleWindowTap(boolean stuck) {
		makeTapSound(stuck);
		return false;
	}

	/**
	 * The delay script is dropped along with its listener, so the next startDelay builds a fresh
	 * one. The action scripts keep their listeners and are reused.
	 */
	public void detach() {
		if (myDelayScript != null) {
			myDelayScript.onFinishSignal.remove(onDelayFinish);
			myDelayScript = null;
		}
		if (myScript != null) {
			if (myScript.isRunning()) {
				myScript.cancel();
			}
			myScript = null;
		}
	}

	/**
	 * Turning play on with no current script starts the loop with a delay. Otherwise the play
	 * state is forwarded to whatever script is current.
	 */
	protected void doContentPlay(boolean value) {
		if (value && (myScript == null)) {
			startDelay();
		}
		if (myScript != null) {
			myScript.setPlay(value);
		}
	}
}
