/*
 * Plays occasional rooster or goat sounds while the sun is above the horizon. update maps the
 * context's sun elevation to a level. When the level changes, update removes any pending timer
 * and, if the sun is up, calls scheduleSound. Each timer that fires plays a pooled sound at a
 * random pan and volume, then schedules the next one, so the chain runs until update removes the
 * pending timer.
 */
package app.stage.scene;

import rs.lib.time.TimerEvent;
import rs.lib.util.MathUtils;
import rs.lib.util.RandomUtils;
import rs.lib.util.StringUtils;

import app.audio.SoundManager;

import yo.lib.sound.MultiSoundController;
import yo.lib.sound.UniversalSoundContext;

public class AmbientSoundUpdater extends MultiSoundController {
	private float lastSunLevel = Float.NaN;
	private TimerEvent pendingTimer;

	public AmbientSoundUpdater(UniversalSoundContext context) {
		super(context);
	}

	private void scheduleSound () {
		// The delay in milliseconds is random, between zero and twice lastSunLevel times 1000.
		double max = lastSunLevel * 1000 * Math.random() * 2;
		float r = (float) Math.random();
		String name;
		// About 90% of draws pick a rooster variant numbered 1 to 3 in two digits; the remaining
		// draws pick the goat.
		if (r < .9) {
			name = "rooster-" + StringUtils.instance.twoDigits(RandomUtils.randomIntBetween(1, 3));	
		}
		else if (r < 1) {
			name = "goat";	
		}
		else {
			name = "";
		}
		String path = "yolib/" + name;
		long dt = (long) max;
		TimerEvent timer = new TimerEvent(dt) {
			@Override
			public void run(boolean canceled) {
				pendingTimer = null;
				if (canceled) return;
				float pan = RandomUtils.randomLerp(-1, 1);
				// The volume falls in [0.2, 0.6): (0.05 plus up to 0.1) times 4.
				float volume = (float) (.05 + Math.random() * .1) * 4;
				SoundManager.SoundEntry e = myPool.get(path);
				e.priority = 0;
				e.pan = pan;
				e.volume = volume;
				e.play();
				scheduleSound();
			}
		};
		pendingTimer = timer;
		mySoundContext.timerQueue.add(timer);
	}
	
	public void update () {
		UniversalSoundContext c = mySoundContext;
		float level = Float.NaN;
		if (!Double.isNaN(c.sunElevation)) {
			double h = c.sunElevation;
			if (h > 0) {
				// Elevation 0..8 maps to 10..1 and is then multiplied by 100. At elevation 4 the
				// level is 5.5 × 100 = 550, so delays can reach 1,100,000 ms; a lower sun gives a
				// larger level and longer gaps.
				level = MathUtils.mapLinear((float)h, 0, 8, 10, 1) * 100; 				
			}
		}
		
		// NaN never equals NaN, so while the sun is down every call gets past this check, but no
		// sound is scheduled.
		if (lastSunLevel == level) return;
		lastSunLevel = level;
		if (pendingTimer != null) {
			mySoundContext.timerQueue.remove(pendingTimer);
		}
		if (!Float.isNaN(level)) {
			scheduleSound();
		}
	}
}
