/*
 * Runs one lightning strike as a timer-driven state machine. start() subscribes to the timer tick,
 * and each tick moves the bolt from start to flash, then to a sound delay, then plays the sound.
 * Callbacks fire at flash start, flash end and finish. When sound is null, the sequence ends as
 * soon as the flash ends. finish() stops the timer and unsubscribes the tick listener.
 */
package yo.lib.gl.stage.model.thunder;

import app.audio.SoundManager;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.time.Timer;

/**
 * Describes lightning event with sfx effect
 * Can run in two modes: to flash, to flash and sound.
 * sound field is optional
 * 
 */
public class Thunderbolt {
	/**
	 * Shared by all bolts and incremented once per construction, so each bolt gets a distinct id.
	 */
	private static long ourUinCounter = 1;
	private float myPower = 1;
	private String myUin;
	public float pan = 0;
	private long myStartDelay;
	private long myFlashDelay;
	private long mySoundDelay;
	private static final int STATE_START = 0;
	private static final int STATE_FLASH = 2;
	private static final int STATE_SOUND_DELAY = 3;
	private static final int STATE_SOUND = 4;
	private int myState = STATE_START;
	public SoundManager.SoundEntry sound;
	private Timer myTimer;
	/**
	 * Each tick moves to the next state and rearms the timer with that state's delay; reset comes
	 * before start so the new delay counts from this tick.
	 */
	private Listener onTick =  new Listener<Event>() { @Override
	public void onEvent(Event e) {
		if (myState == STATE_START) {
			myState = STATE_FLASH;
			if (onFlashStart != null) onFlashStart.run(Thunderbolt.this);
			myTimer.setDelay(myFlashDelay);
			myTimer.reset();
			myTimer.start();
		}
		else if (myState == STATE_FLASH) {
			myState = STATE_SOUND_DELAY;
			if (onFlashEnd != null) onFlashEnd.run(Thunderbolt.this);
			// With no sound the bolt ends here; the state is already STATE_SOUND_DELAY, so finish
			// does not fire onFlashEnd a second time.
			if (sound == null) {
				finish();
			}
			else {
				myTimer.setDelay(mySoundDelay);
				myTimer.reset();
				myTimer.start();
			}
		}
		else if (myState == STATE_SOUND_DELAY) {
			myState = STATE_SOUND;
			if (sound != null) sound.play();
			finish();
		}
	} };
	
	public Callback onFlashStart;
	public Callback onFlashEnd;
	public Callback onFinish;
	
	public abstract static class Callback {
		abstract public void run (Thunderbolt bolt);
	}
	
	public Thunderbolt(float power, long startDelay, long flashDelay, long soundDelay) {
		myPower = power;
		myStartDelay = startDelay;
		myFlashDelay = flashDelay;
		mySoundDelay = soundDelay;
		// The id is the counter as a decimal string, e.g. "1", "2", "3" in creation order.
		myUin = "" + ourUinCounter++;
		myTimer = new Timer(startDelay, 1);
	}

	private void finish() {
		myTimer.stop();
		myTimer.getTickEvent().remove(onTick);
		// True only when finish runs during the flash, as through dispose; on the normal path
		// onFlashEnd has already run.
		if (myState == STATE_FLASH && onFlashEnd != null) {
			onFlashEnd.run(Thunderbolt.this);				
		}
		if (onFinish != null) onFinish.run(Thunderbolt.this);		
	}
	
	/**
	 * Stop timer and if flash is active, run flash end.
	 */
	public void dispose() {
		finish();
	}

	public float getPower() {
		return myPower;
	}

	/**
	 * Unique id
	 */
	public String getUin() {
		return myUin;
	}

	public void start() {
		// Resets the state so the first tick after start always begins the flash.
		myState = STATE_START;
		myTimer.getTickEvent().add(onTick);
		myTimer.start();
	}
	
	public boolean isFlash() {
		return myState == STATE_FLASH;
	}

}
