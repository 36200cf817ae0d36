/*
 * Spawns shooting stars at random intervals and tracks the ones in flight. Each timer tick shoots
 * one star and reschedules the timer. Playing starts or stops the timer, while visibility only
 * attaches or detaches the tick listener. Each star calls starAdded and starRemoved itself, which
 * keeps myStars in step with the box's children.
 */
package yo.lib.gl.stage.sky.star;

import java.util.ArrayList;

import app.core.DebugLog;
import app.core.Range;
import app.core.color.AlphaColor;
import app.core.color.gradient.GradientStop;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.time.Timer;
import rs.lib.util.RandomUtils;

import yo.lib.gl.stage.sky.Sky;
import yo.lib.gl.stage.sky.SkyPartBox;

public class ShootingStarBox extends SkyPartBox {
	public ArrayList<GradientStop> airCoverGradient;

	public float starScale = 1;
	private AlphaColor myTempAlphaColor = new AlphaColor();
	private ArrayList<ShootingStar> myStars;

	private Timer myTimer;

	private Listener<Event> tick = (Event e) -> {
        shootStar();
        scheduleNextShoot();
    };

	public ShootingStarBox(Sky sky) {
		super(sky);

		myStars = new ArrayList<ShootingStar>();

		myTimer = new Timer(1000);
	}

	private void scheduleNextShoot() {
		// The delay is usually 10 to 40 seconds; one time in a hundred it is 0 to 200 ms instead,
		// giving a near-immediate second star.
		long delay = (long)(RandomUtils.randomFloat(new Range(10, 40)) * 1000);
		boolean skip = Math.random() < .01;
		if (skip) {
			delay = (long)RandomUtils.randomFloat(new Range(0, 200));
		}
		myTimer.setDelay(delay);
		myTimer.start();
	}

	protected void doBeforeChildrenDispose() {
		int N = myStars.size();
		for (int i = N; i > 0; i--) {
			// finish takes the star out of myStars through starRemoved, so index 0 is used each
			// time and the loop runs once per star counted at the start.
			myStars.get(0).finish();
		}
	}

	protected void doContentPlay(boolean value) {
		if (myTimer.isRunning() == value) return;
		myTimer.setRunning(value);
	}

	protected void doContentVisible(boolean isVisible) {
		if (isVisible) {
			myTimer.getTickEvent().add(tick);
		} else {
			myTimer.getTickEvent().remove(tick);
		}
	}
		
	public void shootStar() {
		ShootingStar star = new ShootingStar(this);
		star.start();
	}
	
	void starAdded (ShootingStar star) {
		float h = getHeight();
		AlphaColor ac = getSkyModel().getMistCover().getAlphaColorForY(h, myTempAlphaColor);
		// Each star is faded by the mist cover's alpha at the box's bottom y.
		star.setAlpha(1 - ac.alpha);
		star.setScaleX(starScale);
		star.setScaleY(starScale);
		myStars.add(star);
	}
	
	void starRemoved (ShootingStar star) {
		int idx = myStars.indexOf(star);
		if (idx == -1) {
			DebugLog.logSevere("Star not found");
			return;
		}
		myStars.remove(idx);
	}
	
}
