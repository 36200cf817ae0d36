/*
 * Plays a timed hour-strike sequence driven by the host's ticker. doStart plays the first sound
 * and subscribes to ticks, each tick subtracts the frame delta from whichever countdown is active,
 * and doFinish unsubscribes. The public fields must be set before start() is called.
 */
package yo.lib.sound.town;

import app.core.script.Script;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;

public class ChimesScript extends Script {
	private int myStrikeIndex = 0;
	private float myMelodyTimer = 0;
	private float myStrikeTimer = 0;
	private TownClockSoundController myHost;
	
	public int strikeCount = 1;
	public String melodyName = null;
	public float melodyMs = 0;
	public float strikeDelay = DEFAULT_STRIKE_DELAY;

	public ChimesScript(TownClockSoundController host) {
		myHost = host;
	}
	
	@Override
	protected void doFinish() {
		myHost.getTicker().onTick.remove(tickerTick);
	}

	private static final float DEFAULT_STRIKE_DELAY = 3000;
	private static final String STRIKE_SOUND_NAME = "chimes_1_hour";

	@Override
	protected void doStart() {
		if(melodyName != null) {
			myMelodyTimer = melodyMs;
			myHost.startSound(melodyName);
		}
		else {
			myStrikeTimer = strikeDelay;
			// The opening strike is counted here, so strikes 1 through strikeCount play. For
			// example, with strikeCount 3 and the default delay, strikes sound at 0, 3000 and 6000
			// ms, and the script finishes at 9000 ms when the index reaches 4.
			myStrikeIndex++;
			myHost.startSound(STRIKE_SOUND_NAME);
		}
		myHost.getTicker().onTick.add(tickerTick);
	}

	// The melody plays first, then the hour is struck strikeCount times.
	private Listener tickerTick = new Listener<Event>(){

		@Override
		public void onEvent(Event e) {
			float ms = myHost.getTicker().deltaMs;
			if(myMelodyTimer != 0) {
				myMelodyTimer -= ms;
				if(myMelodyTimer <= 0) {
					myMelodyTimer = 0;
					// Once the melody ends, the first strike comes one strikeDelay later, not at
					// once. doStart did not count it, so the tick that fires it raises the index
					// to 1.
					myStrikeTimer = strikeDelay;
				}
				return;
			}
			if(myStrikeTimer != 0) {
				myStrikeTimer -= ms;
				if(myStrikeTimer <= 0) {
					myStrikeIndex++;
					myStrikeTimer = strikeDelay;
					if (myStrikeIndex > strikeCount) {
						myStrikeTimer = 0;
						finish();
						
					}
					else {
						myHost.startSound(STRIKE_SOUND_NAME);
					}
				}
			}
		}
	};

}
