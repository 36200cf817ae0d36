/*
 * Turns a scroll speed in pixels per second into a wrapped texture offset pair that a shader reads
 * from getConstantVector. Any change of size, speed or texture size calls update, which recomputes
 * the scroll periods and rebases the stored offsets so the phase does not jump at the moment of
 * change. updateConstantVector then writes the fractional phase for a given time. When the layer
 * is at least as wide as tall, the texture axes are swapped and the output pair is rotated.
 */
package yo.lib.gl.stage.sky.clouds;

import app.core.DebugLog;
import app.render.Vector2;

import rs.lib.mp.display.Point2;

public class BitmapCloudLayer {
	private int myWidth;
	private int myHeight;
	private Point2 myPixelPerSecond = new Point2(0, 0);

	private float myXPeriodMs;
	private float myYPeriodMs;

	private Point2 myPeriodMs = new Point2(0, 0);
	private double myX = 0;
	private double myY = 0;
	private Vector2 myTextureSize;
	private float[] myConstantVector = new float[] {0, 0, 0, 0};

	private void update() {
		if (myTextureSize == null) return;
		float speedX = myPixelPerSecond.getX(); // px/s
		float speedY = myPixelPerSecond.getY();

		boolean hori = myWidth >= myHeight;
		// In the wide case the texture's y extent is used as the horizontal length, and the x
		// extent as the vertical one.
		int textureWidth = (int)(hori ? myTextureSize.y : myTextureSize.x);
		int textureHeight = (int)(hori ? myTextureSize.x : myTextureSize.y);
		// The period is the time in ms to scroll one texture length; for example, 512 px at 64
		// px/s gives 8000 ms. A speed of zero gives a period of 0, which later steps treat as no
		// movement.
		myXPeriodMs = speedX == 0 ? 0 : textureWidth / speedX * 1000; // ms
		myYPeriodMs = speedY == 0 ? 0 : textureHeight / speedY * 1000;

		long t = (long)((double)System.currentTimeMillis() / (double)DebugLog.uiScale);
		double x = (myPeriodMs.getX() == 0 ? 0 : (t) / (double)myPeriodMs.getX()) + myX;
		double y = (myPeriodMs.getY() == 0 ? 0 : (t) / (double)myPeriodMs.getY()) + myY;

		// Rebases the offset. x is the phase at time t under the old period, and subtracting t
		// over the new period keeps the phase unchanged at t. Example: old period 1000, t 5000 and
		// offset 0 give phase 5; with a new period of 2000 the offset becomes 2.5, and 2.5 +
		// 5000/2000 = 5.
		myX = x - (myXPeriodMs == 0 ? 0 :(t - 0) / (double)myXPeriodMs);
		myY = y - (myYPeriodMs == 0 ? 0 :(t - 0) / (double)myYPeriodMs);
		myPeriodMs = new Point2(myXPeriodMs, myYPeriodMs);
		updateConstantVector(t);
	}

	public float[] getConstantVector() {
		return myConstantVector;
	}

	public void setPixelPerSecond(float x, float y) {
        if (myPixelPerSecond.getX() == x && myPixelPerSecond.getY() == y)return;
		myPixelPerSecond.setX(x);
		myPixelPerSecond.setY(y);
		update();
	}

	public void setSize(int width, int height) {
        if (myWidth == width && myHeight == height)return;
		myWidth = width;
		myHeight = height;
		update();
	}

	public void setTextureSize(Vector2 size) {
		setTextureSize((int)size.x, (int)size.y);
	}

	public void updateConstantVector(long t) {
		boolean hori = myWidth >= myHeight;
		double x = (myPeriodMs.getX() == 0 ? 0 : (t) / (double)myPeriodMs.getX()) + myX;
		double y = (myPeriodMs.getY() == 0 ? 0 : (t) / (double)myPeriodMs.getY()) + myY;

		// Keeps only the fractional part, so each offset stays in [0, 1) even for negative phases.
		x = x - Math.floor(x);
		y = y - Math.floor(y);
		float x2 = (float)x;
		float y2 = (float)y;
		myConstantVector[0] = hori ? -y2 : -x2;
		myConstantVector[1] = hori ? x2 : y2;
	}

	public void setTextureSize(int width, int height) {
		if (myTextureSize == null) {
			myTextureSize = new Vector2(width, height);
			update();
			return;
		}
		myTextureSize.x = width;
		myTextureSize.y = height;
		update();
	}
}
