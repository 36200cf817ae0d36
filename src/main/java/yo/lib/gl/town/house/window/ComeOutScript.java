/*
 * Plays one figure's approach to the window. Over inTime it fades in, grows from scale1 to scale2
 * of symbolScale, and slides between two random x positions. It then waits a random delay and
 * reverses over outTime. The caller sets the mc, symbolScale, left/right, y1, flip and subjectType
 * before start. doStart adds the figure to the parent, and doFinish removes it.
 */
package yo.lib.gl.town.house.window;

import app.core.DebugLog;
import app.core.Range;
import app.core.script.Script;

import rs.lib.gl.display.DisplayUtil;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.util.RandomUtils;

/**
 * One shot script
 * come out (can be flipped),
 * wait, go back
 */
public class ComeOutScript extends Script {
	public static final int MAN = 1;
	public static final int WOMAN = 2;
	public static final int SKELETON = 3;
	
	private static String[] manTapSoundNames = {"man_gasp-01","man_gasp-02"};
	private static String[] womanTapSoundNames = {"woman_hmm-01","woman_hmm-02"};
	private DisplayObject myMc;
	public int subjectType;
	public Range DELAY_RANGE = new Range(2000, 60000);
	public float left = 0, right = 100;
	public boolean flip = false;
	public float inTime = 3000;
	public float outTime = 1000;
	private float delayTime = 0;
	public float symbolScale = 1;
	public float scale1 = 0.75f, scale2 = 1;
	public float y1 = 0, y2 = 0;
	
	private float myTime = 0;
	private float myX1 = 0, myX2 = 0;
	public String tapSoundName = null;
	private DisplayObjectContainer myParent;
	
	public ComeOutScript(DisplayObjectContainer parent) {
		myParent = parent;
	}
		
	protected void doPlay(boolean value){
		super.doPlay(value);
	}

	protected void doStart () {
		// Any type other than MAN, including SKELETON, gets the woman sounds.
		tapSoundName = RandomUtils.pickFromArray(subjectType == MAN ? manTapSoundNames:womanTapSoundNames);
		myTime = 0;
		delayTime = RandomUtils.randomFloat(DELAY_RANGE);
		float t = 0;
		float p1 = 0;
		float p2 = 0;
		
		t = symbolScale;
		myMc.setScaleX(t);
		if (flip) myMc.setScaleX(-myMc.getScaleX());
		myMc.setScaleY(t);
		
		// The width is measured at full symbolScale, so the x range keeps a quarter width inside
		// each edge. For example, left 0, right 100 and width 40 give x in 10..90.
		float realWidth = (float)(DisplayUtil.instance.getObjectWidth(myMc));
		p1 = left + realWidth/4;
		p2 = right - realWidth/4;
		t = symbolScale * scale1;
		myMc.setScaleX(flip ? -t : t);
		myMc.setScaleY(t);

		myX1 = RandomUtils.randomLerp(p1, p2);

		myX2 = RandomUtils.randomLerp(p1, p2);
		myMc.setX(myX1);
		myMc.setY(y1);
		myMc.setAlpha(0);
		myParent.addChild(myMc);
	}
	
	/**
	 * For example, with inTime 3000, a delay of 5000 and outTime 1000: at 1500 ms, k = 0.5 and the
	 * scale is symbolScale * 0.875. The script finishes once 9000 ms have passed.
	 */
	protected void doTick (long timeMs) {
		myTime += timeMs;
		float t = myTime - inTime;
		if (t < 0) {
			// coming out
			float k = t / inTime + 1;
			float w = symbolScale * (scale1 + (scale2 - scale1) * k);
			myMc.setScaleX(flip ? -w : w);
			myMc.setScaleY(w);
			myMc.setX(myX1 + (myX2 - myX1) * k);
			myMc.setAlpha(Math.min(1, k));
			return;
		}
		t -= delayTime;
		// During the wait the figure keeps the state from the last coming-out tick.
		if (t < 0) {
			return;
		}
		t -= outTime;
		if (t < 0) {
			// going back
			float k = t / outTime + 1;
			float w = symbolScale * (scale1 + (scale2 - scale1) * (1 - k));
			myMc.setScaleX(flip ? -w : w);
			myMc.setScaleY(w);
			myMc.setX(myX2 + (myX1 - myX2) * k);
			myMc.setAlpha(Math.min(1, 1 - k));
			return;
		}
		finish();
	}
	
	protected void doFinish() {
		// A disposed parent is left alone. A figure under a different parent is reported rather
		// than removed.
		if (myParent.isDisposed()) return;
		if (myMc.parent == myParent) {
			myParent.removeChild(myMc);
		} else {
			DebugLog.failWithStack("bad parent, myMc.parent="+myMc.parent);
		}
	}

	public DisplayObject getMc() {
		return myMc;
	}
	public void setMc(DisplayObject input) {
		myMc = input;
	}

}
