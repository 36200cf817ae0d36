/*
 * Shows a winter snowman that builds up piece by piece through late December, blinks while awake
 * and closes its eyes at night. Content is needed only while attached, in winter, and when the New
 * Year monitor allows the snowman. doCreateContent wires a sleep monitor, a blink timer and two
 * eye players, and doBeforeRemoveContent unwires them. The blink timer fires tickBlink, which
 * plays each eye once to frame 11 and schedules the next blink. The sleep state and play state
 * decide whether the timer runs.
 */
package yo.lib.gl.stage.landscape.parts;

import java.util.ArrayList;
import java.util.Calendar;

import app.core.DebugLog;
import app.render.AnimatedTexture;

import rs.lib.gl.display.MovieClipPlayer;
import rs.lib.gl.sprite.SpriteTree;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.time.DateFormat2;
import rs.lib.mp.time.DateUtil;
import rs.lib.mp.time.NativeCalendar;
import rs.lib.mp.time.Timer;
import rs.lib.time.LocalTimeMonitorEvent;
import rs.lib.time.LocalTimeMonitor;
import rs.lib.util.CoreUtils;
import rs.lib.util.RandomUtils;

import yo.lib.gl.stage.model.YoStageModelDelta;
import yo.lib.model.location.climate.SeasonMap;

public class SnowmanPart extends SpriteTreePart {
	public static boolean DEBUG = false;
	/**
	 * Both eye players are created together and only when the left eye exists, so a non-null left
	 * player means the right one is set too.
	 */
	private MovieClipPlayer myLeftEyePlayer;
	private MovieClipPlayer myRightEyePlayer;
	private LocalTimeMonitor mySleepMonitor;
	private Timer myBlinkTimer;
	/**
	 * Plays each eye from its start frame to frame 11 once without looping, then schedules the
	 * next blink. If there are no eyes it only reschedules.
	 */
	private Listener<rs.lib.mp.event.Event> tickBlink = new Listener<Event>() {
		public void onEvent (rs.lib.mp.event.Event event) {
			if (myLeftEyePlayer != null) {
				myLeftEyePlayer.gotoStartFrame();
				myLeftEyePlayer.setEndFrame(11);
				myLeftEyePlayer.setTickerEnabled(true);
				myLeftEyePlayer.setLoop(false);
				myRightEyePlayer.gotoStartFrame();
				myRightEyePlayer.setEndFrame(11);
				myRightEyePlayer.setTickerEnabled(true);
				myRightEyePlayer.setLoop(false);
			}
			scheduleNextBlink();
		}
	};
	private Listener<rs.lib.mp.event.Event> onSleepChange = event -> updateEyes();
	private Listener<rs.lib.mp.event.Event> onSnowmanVisibleChange = event -> updateContent();
	/**
	 * Applied to the content only when it is created, so later changes wait for the next content
	 * build.
	 */
	public float scale = 1;

	public SnowmanPart(String dobName) {
		this(dobName, null);
	}

	public SnowmanPart (String dobName, String assetsDir) {
		super("stage/snowman", dobName, assetsDir);
		setDistance(20);
        // Built with the arguments 1000 and 1. scheduleNextBlink replaces the interval before each
        // blink.
        myBlinkTimer = new Timer(1000, 1);
	}
	
	private void scheduleNextBlink() {
		// Each gap between blinks is drawn between 1500 and 4000 ms, and the timer is reset so it
		// restarts with the new interval.
		long delay = (long)RandomUtils.randomLerp(1500, 4000);
		myBlinkTimer.setInterval(delay);
		myBlinkTimer.reset();
		myBlinkTimer.start();
	}
	
	private void update () {
		if (myContent == null) return;
		updateFrame();
		updateLight();
		validatePlay();
	}

	/**
	 * While asleep, both eyes are held on frame 11 with their tickers off and blinking stops. On
	 * waking they return to the start frame and the timer restarts if it was stopped. Without eye
	 * players the timer is only stopped.
	 */
	private void updateEyes () {
		boolean sleep = CoreUtils.areEqual(mySleepMonitor.getState(), "sleep");
		MovieClipPlayer leftPlayer = myLeftEyePlayer;
		if (leftPlayer == null) {
			myBlinkTimer.stop();
			return;
		}
		if (sleep) {
			leftPlayer.getMovieClip().setCurrentFrame(11);
			myLeftEyePlayer.setTickerEnabled(false);
			myRightEyePlayer.getMovieClip().setCurrentFrame(11);
			myRightEyePlayer.setTickerEnabled(false);
			myBlinkTimer.stop();
		} else {
			leftPlayer.gotoStartFrame();
			myRightEyePlayer.gotoStartFrame();
			if (!myBlinkTimer.isRunning()) {
				myBlinkTimer.start();
			}
		}
	}

	private void updateFrame () {
		int frame;
		long t = stageModel.moment.getTimeMillis();
		int month = DateUtil.getMonth(t);
		// Outside December the snowman is shown complete at frame 7. The check month + 1 != 12
		// treats month index 11 as December.
		if (month + 1 != 12) {
			frame = 7;
		} else {
			float gmtOffset = stageModel.moment.getTimeZone();
			NativeCalendar cal = DateFormat2.getCalendar();
			cal.clear();
			long jan01 = DateUtil.nowAtGmtOffset(gmtOffset);
			cal.setTimeInMillis(jan01);
			cal.setValue(Calendar.MONTH, Calendar.DECEMBER);
			cal.setValue(Calendar.DATE, 24);
			if (DEBUG || DebugLog.isConsoleTest) {
				cal = DateFormat2.getCalendar();
				cal.setValue(Calendar.MONTH, Calendar.DECEMBER);
				cal.setValue(Calendar.DATE, 24);
			}
			// six days before December 24
			long start = cal.getTimeInMillis() - 6 * 24 * 60 * 60 * 1000L;
			frame = (int)(1 + DateUtil.diffDays(t, start));

		}
		// Clamps the frame to 1..7, and DEBUG forces 7. Pieces appear cumulatively: frame 2 adds
		// button2, 3 the head and button1, 4 button3, 5 the eyes, smile and hands, 6 the nose and
		// 7 the hat.
		frame = Math.min(7, Math.max(1, DEBUG ? 7 : frame));
		DisplayObjectContainer head = (DisplayObjectContainer)myContent.getChildByName("head");
		myContent.getChildByName("button2").setVisible(frame >= 2);
		head.setVisible(frame >= 3);
		myContent.getChildByName("button1").setVisible(frame >= 3);
		myContent.getChildByName("button3").setVisible(frame >= 4);
		head.getChildByName("leftEye").setVisible(frame >= 5);
		head.getChildByName("rightEye").setVisible(frame >= 5);
		head.getChildByName("smile").setVisible(frame >= 5);
		myContent.getChildByName("leftHand").setVisible(frame >= 5);
		myContent.getChildByName("rightHand").setVisible(frame >= 5);
		head.getChildByName("nose").setVisible(frame >= 6);
		myContent.getChildByName("hat").setVisible(frame >= 7);
		// The eyes are refreshed here, since the frame may have just made them visible.
		updateEyes();
	}

	private void updateLight () {
		if (myContent == null) return;
		setDistanceColorTransform(myContent, myDistance, "snow");
	}

	private void validatePlay() {
		if (myContent == null) return;
		boolean sleep = CoreUtils.areEqual(mySleepMonitor.getState(), "sleep");
		// Blinking runs only while the part plays and the sleep monitor is not in its "sleep"
		// state.
		boolean value = isPlay() && myContent != null && !sleep;
		if (value) {
			myBlinkTimer.start();
		} else {
			myBlinkTimer.stop();
		}
	}

	@Override
	protected void doAfterAddContent() {
		update();
	}

	@Override
	protected void doBeforeRemoveContent() {
		// Undoes each subscription made in doCreateContent, so recreated content does not leave
		// duplicate listeners behind.
		myBlinkTimer.getEvent().remove(tickBlink);
		myBlinkTimer.stop();

		LocalTimeMonitor monitor = mySleepMonitor;
		monitor.eventSignal.remove(onSleepChange);
		stageModel.newYearMonitor.onSnowmanVisibleChange.remove(onSnowmanVisibleChange);
	}

	@Override
	protected DisplayObjectContainer doCreateContent(SpriteTree spriteTree) {
		spriteTree.getBaseTexture().setFiltering(2);
		DisplayObjectContainer result = (DisplayObjectContainer)spriteTree.createDobForKey("Snowman");
		if (result == null) {
			DebugLog.logInfo("SnowmanPart, content is null (Snowman dob not found in SpriteTree), season=" + stageModel.getDay().getSeasonId());
			return null;
		}
		// The sleep monitor gets two events, "sleep" at 20 and "wake" at 9, on the stage moment.
		mySleepMonitor = new LocalTimeMonitor(stageModel.moment);
		ArrayList<LocalTimeMonitorEvent> events = new ArrayList<>();
		events.add(new LocalTimeMonitorEvent(20, "sleep"));
		events.add(new LocalTimeMonitorEvent(9, "wake"));
		mySleepMonitor.setEvents(events);
		stageModel.newYearMonitor.onSnowmanVisibleChange.add(onSnowmanVisibleChange);
		result.setScaleX(scale);
		result.setScaleY(scale);
		myBlinkTimer.getEvent().add(tickBlink);
		mySleepMonitor.eventSignal.add(onSleepChange);

		DisplayObjectContainer heand = (DisplayObjectContainer)result.getChildByName("head");
		AnimatedTexture leftEye = (AnimatedTexture)heand.getChildByName("leftEye");
		AnimatedTexture rightEye = (AnimatedTexture)heand.getChildByName("rightEye");
		if(leftEye!= null) {
			// The eye frame rate is 30 divided by DebugLog.uiScale, for example 15 at a scale of
			// 2.
			int frameRate = (int)(30/DebugLog.uiScale);
			myLeftEyePlayer = new MovieClipPlayer(leftEye);
			myLeftEyePlayer.setFrameRate(frameRate);
			myRightEyePlayer = new MovieClipPlayer(rightEye);
			myRightEyePlayer.setFrameRate(frameRate);
		}
		return result;
	}

	@Override
	protected void doDispose () {
		// Each member is checked for null because content, and with it these objects, may never
		// have been created.
		if(mySleepMonitor != null) {
			mySleepMonitor.dispose();
			mySleepMonitor = null;
		}
		if(myLeftEyePlayer != null) {
			myLeftEyePlayer.dispose();
			myLeftEyePlayer = null;
		}
		if(myRightEyePlayer != null) {
			myRightEyePlayer.dispose();
			myRightEyePlayer = null;
		}
		super.doDispose();
	}

	@Override
	protected boolean doNeedContent() {
		if(!isAttached) return false;
		// Both conditions must hold: the day's season is winter and the New Year monitor allows
		// the snowman.
		return stageModel.getDay().getSeasonId().equals(SeasonMap.SEASON_WINTER) && stageModel.newYearMonitor.getShowSnoman();
	}

	@Override
	protected void doPlay(boolean value) {
		validatePlay();
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta deltaMask) {
		if (deltaMask.all || deltaMask.day) {
			// A full or day change may add or remove content first, so the frame is updated only
			// when content exists afterwards. updateLight has its own null check.
			updateContent();
			if (myContent != null) updateFrame();
			updateLight();
		} else {
			if (myContent == null) return;
			if (deltaMask.light) updateLight();
		}
	}
}
