/*
 * Runs its own 66 ms Timer, started and stopped by setPlay. Each tick moves every bird, advances
 * its frame every second tick and removes birds beyond the margin. addBird picks a side, a start
 * frame, a height in the band and a speed between the two speed fields, signed by direction.
 * saturate fills the band at once at random x; after that only step adds birds, one at a time by
 * chance. Lowering the maximum removes birds at once, and the sound session and bird type are only
 * held for other code.
 */
package yo.lib.gl.effects.birds;

import java.util.ArrayList;

import app.audio.AudioSession;
import app.render.AnimatedTexture;
import app.render.TextureRegion;

import rs.lib.mp.color.ColorMath;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.time.Timer;
import rs.lib.util.RandomUtils;

/**
 * Birds crossing a band of the sky (init gives its width and height, and the margin beyond the
 * band where a bird turns up or leaves). Each bird flaps through the frames of the bird texture
 * and flies straight across at a speed between birdsMinSpeed and birdsMaxSpeed (units a second);
 * while fewer than the maximum number fly, new ones come in from the sides. ctv is the colour
 * transform of every bird, applied by ctvUpdated().
 */
public class BirdHost extends DisplayObjectContainer {
	/**
	 * Both speeds are 20 by default, so every bird flies equally fast until they are set; they are
	 * read only when a bird is added.
	 */
	public float birdsMinSpeed = 20;
	public float birdsMaxSpeed = 20;
	/**
	 * Read when a bird is added, so birds already flying keep their scale.
	 */
	public float birdsScale = 1;
	public final float[] ctv = ColorMath.createIdentity();

	private static final long TICK_MS = 66;
	private static final int FLAP_TICKS = 2;

	private final TextureRegion[] myTextures;
	private final AudioSession mySoundManager;
	private String myBirdType;
	private int myBirdsMaxNumber = 0;
	private float myWidth = 0;
	private float myHeight = 0;
	private float myMargin = 0;
	private final ArrayList<Bird> myBirds = new ArrayList<Bird>();
	private final Timer myTimer = new Timer(TICK_MS);
	private int myTickCount = 0;

	private final Listener<Event> tick = new Listener<Event>() {
		@Override
		public void onEvent(Event e) {
			// Each tick counts as a fixed 66 ms whatever time really passed: a bird at 20 units a
			// second moves 1.32 units per tick.
			step(TICK_MS / 1000f);
		}
	};

	private static class Bird {
		AnimatedTexture clip;
		float speed;
		int frame;
	}

	public BirdHost(TextureRegion[] textures, AudioSession soundManager) {
		myTextures = textures;
		mySoundManager = soundManager;
		myTimer.getTickEvent().add(tick);
	}

	public void setBirdType(String value) {
		myBirdType = value;
	}

	public String getBirdType() {
		return myBirdType;
	}

	public AudioSession getSoundManager() {
		return mySoundManager;
	}

	public void setBirdsMaxNumber(int value) {
		myBirdsMaxNumber = value;
		// Birds are removed from the end of the list, the most recently added first.
		while (myBirds.size() > value) {
			removeBird(myBirds.get(myBirds.size() - 1));
		}
	}

	public int getBirdCount() {
		return myBirds.size();
	}

	public void init(float width, float height, float margin) {
		myWidth = width;
		myHeight = height;
		myMargin = margin;
	}

	/**
	 * Fills the band at once, as if the birds had been flying for a while.
	 */
	public void saturate() {
		while (myBirds.size() < myBirdsMaxNumber) {
			Bird bird = addBird();
			if (bird == null) return;
			// The bird is spread over the whole width instead of starting at an edge; the side and
			// speed chosen by addBird stay.
			bird.clip.setX(RandomUtils.randomLerp(0, myWidth));
		}
	}

	public void setPlay(boolean value) {
		myTimer.setRunning(value);
	}

	public void ctvUpdated() {
		for (Bird bird : myBirds) {
			bird.clip.setColorTransform(ctv);
		}
	}

	private Bird addBird() {
		// With no frames there is nothing to draw, and the null ends saturate's loop.
		if (myTextures == null || myTextures.length == 0) return null;
		Bird bird = new Bird();
		bird.clip = new AnimatedTexture(myTextures);
		// A random start frame puts the birds' wing beats out of step with one another.
		bird.frame = RandomUtils.randomIntInRange(0, myTextures.length - 1);
		bird.clip.gotoFrame(bird.frame);
		boolean toLeft = Math.random() < 0.5;
		// Example: speeds 20 to 40 and toLeft give a speed between -40 and -20 and a mirrored
		// sprite that enters at width + margin.
		bird.speed = RandomUtils.randomLerp(birdsMinSpeed, birdsMaxSpeed) * (toLeft ? -1 : 1);
		bird.clip.setScaleX(toLeft ? -birdsScale : birdsScale);
		bird.clip.setScaleY(birdsScale);
		bird.clip.setX(toLeft ? myWidth + myMargin : -myMargin);
		bird.clip.setY(RandomUtils.randomLerp(0, myHeight));
		bird.clip.setColorTransform(ctv);
		myBirds.add(bird);
		addChild(bird.clip);
		return bird;
	}

	private void removeBird(Bird bird) {
		myBirds.remove(bird);
		bird.clip.dispose();
	}

	private void step(float dt) {
		myTickCount++;
		// Frames advance every FLAP_TICKS ticks, 2 × 66 = 132 ms per frame.
		boolean flap = myTickCount % FLAP_TICKS == 0;
		// The list is walked backwards so that removing a bird does not skip the next one.
		for (int i = myBirds.size() - 1; i >= 0; i--) {
			Bird bird = myBirds.get(i);
			float x = bird.clip.getX() + bird.speed * dt;
			bird.clip.setX(x);
			if (flap) {
				bird.frame = (bird.frame + 1) % myTextures.length;
				bird.clip.gotoFrame(bird.frame);
			}
			// The bound lies one unit past the margin on either side, so a bird entering at
			// exactly -margin or width + margin is not removed at once.
			if (x < -myMargin - 1 || x > myWidth + myMargin + 1) removeBird(bird);
		}
		// a new bird comes in now and then, not all at once
		if (myBirds.size() < myBirdsMaxNumber && Math.random() < 0.02) addBird();
	}

	@Override
	protected void doDispose() {
		myTimer.getTickEvent().remove(tick);
		myTimer.stop();
		myBirds.clear();
		super.doDispose();
	}
}
