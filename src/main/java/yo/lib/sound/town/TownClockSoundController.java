/*
 * Plays town-clock chimes for live time. A one-second timer runs only while the moment is live and
 * playback is on, and each tick checks whether a new minute has begun. On the hour, a ChimesScript
 * strikes the hour; at half past and at the quarter hours, single sounds play. Every sound goes
 * through startSound into a SoundManager that this controller owns. The script reads this
 * controller's ticker, and setPlay re-evaluates the timer and forwards play state to the pool and
 * to the current script.
 */
package yo.lib.sound.town;

import app.audio.AudioSession;
import app.audio.SoundManager;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.time.DateUtil;
import rs.lib.mp.time.Timer;
import rs.lib.time.Moment;
import rs.lib.time.Ticker;

import yo.lib.gl.stage.model.YoStageModel;

public class TownClockSoundController {
	private SoundManager myPool;
	private ChimesScript myChimesScript;
	private boolean myIsPlay = false;
	public float volumeFactor = 1;
	/**
	 * -1 means no minute has been seen yet, so the first check only records the minute and plays
	 * nothing.
	 */
	private long myLastMinuteCount = -1;
	private Moment myMoment;
	private Ticker myTicker;
	private Timer myLiveTimer;

	public TownClockSoundController(AudioSession session, YoStageModel stageModel) {
		myMoment = stageModel.moment;
		myTicker = stageModel.ticker;
		myMoment.onChange.add(onMomentChange);
		myLiveTimer = new Timer(1000);
		myPool = new SoundManager(session);
		validateLiveMode();
	}
	
	private void playHalfHour() {
		startSound("chimes_half_hour");
	}

	private void playQuaterHour() {
		startSound("chimes_quarter_hour");
	}

	private void reflectLiveTime() {
		long t = myMoment.getTime();
		long minute = DateUtil.minuteNumber(t);
		if(myLastMinuteCount == minute) return;
		
		// Chime only when exactly one minute has passed since the last check
		if(myLastMinuteCount != -1) {
			if(minute - myLastMinuteCount == 1) {
				int m = (int)(minute % 60);
				// For example, minute 1230 gives m = 30 and h = 20 (20.5 truncated), so the
				// half-hour sound plays.
				int h = (int)(((float)minute / 60) % 24);
				if(m % 60 == 0) {
					playHour(h);
				}
				else if(m == 30) {
					playHalfHour();
				}
				else if(m == 15 || m == 45) {
					playQuaterHour();
				}
			}
		}
		myLastMinuteCount = minute;
	}
	
	private Listener liveTick = new Listener<Event>(){

		@Override
		public void onEvent(Event e) {
			reflectLiveTime();
		}
	};

	private Listener onMomentChange = new Listener<Event>(){

		@Override
		public void onEvent(Event e) {
			validateLiveMode();
		}
	};

	private void validateLiveMode() {
		boolean test = myMoment.isLive() && myIsPlay;
		// Returning when the timer already matches the wanted state keeps liveTick from being
		// added twice.
		if (myLiveTimer.isRunning() == test) return;
		myLiveTimer.setRunning(test);
		if(test) {
			myLiveTimer.getOnTick().add(liveTick);
			// The time is checked immediately instead of waiting a second for the first tick.
			reflectLiveTime();
		}
		else {
			myLiveTimer.getOnTick().remove(liveTick);
		}
	}

	public void dispose() {
		if(myChimesScript != null) {
			myChimesScript.cancel(); 
			myChimesScript = null;
		}
		myPool.release();
		myPool = null;
		
		// liveTick is attached only while the timer runs, so it needs removing only in that case.
		if(myLiveTimer.isRunning()) {
			myLiveTimer.getOnTick().remove(liveTick);
		}
		myLiveTimer = null;
		myMoment.onChange.remove(onMomentChange);
		myMoment = null;
	}

	public Ticker getTicker() {
		return myTicker;
	}
	
	public void playCuckoo() {
		startSound("cuckoo_chime_1", 1);
	}

	public void playHour(int hour) {
		if(myChimesScript != null) myChimesScript.cancel();
		myChimesScript = new ChimesScript(this);
		// Converts the 24-hour value to a strike count from 1 to 12: hours 0 and 12 give 12, and
		// hour 13 gives 1.
		int n = hour % 12;
		if (n == 0) n = 12;
		myChimesScript.strikeCount = n;
		myChimesScript.melodyName = null;
		// At noon and at 20:00, a 2000 ms melody plays before the strikes.
		if (hour == 12 || hour == 20) {
			myChimesScript.melodyName = "chimes_melody";
			myChimesScript.melodyMs = 2000;
		}
		myChimesScript.start();
		myChimesScript.setPlay(myIsPlay);
	}

	public void setPlay(boolean b) {
		if (myIsPlay == b) return;
		myIsPlay = b;
		validateLiveMode();
		myPool.setEnabled(b);
		if(myChimesScript != null) myChimesScript.setPlay(myIsPlay);
	}

	public void startSound(String filename) {
		startSound(filename, 1);
	}

	public void startSound(String filename, float v) {
		String uri = "yolib/" + filename;
		SoundManager.SoundEntry entry = myPool.load(uri);
		entry.priority = 0;
		entry.pan = 0;
		// The base level is half, scaled by v and volumeFactor, then clamped to [0,1]. For
		// example, volumeFactor 3 gives 1.5, which is clamped to 1.
		entry.volume = Math.min(1, Math.max(0, 0.5f * v * volumeFactor));
		entry.play();
	}


}
